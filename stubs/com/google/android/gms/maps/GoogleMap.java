// Stand-in for Google Maps (a renderer needing Play services on a device).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps added markers for MapView; camera moves do nothing, and styling always reports success.
 */
public final class GoogleMap {
  final List<Marker> markers = new ArrayList<>();

  GoogleMap() {
  }

  public void moveCamera(CameraUpdate update) {
  }

  public Marker addMarker(MarkerOptions options) {
    Marker marker = new Marker(options);
    markers.add(marker);
    return marker;
  }

  public boolean setMapStyle(MapStyleOptions style) {
    return true;
  }
}
