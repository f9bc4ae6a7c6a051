// Stand-in for Google Maps (a renderer needing Play services on a device): its markers' titles become its description.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.google.android.gms.maps.model.Marker;

/**
 * Draws nothing: onResume joins the marker titles with commas into the content description, and
 * getMapAsync posts the map to the main looper.
 */
public class MapView extends FrameLayout {
  private final GoogleMap map = new GoogleMap();

  public MapView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void onCreate(Bundle savedInstanceState) {
  }

  /** Resuming draws the map: here, its markers' titles become the view's content description. */
  public void onResume() {
    StringBuilder text = new StringBuilder();
    for (Marker marker : map.markers) text.append(text.length() == 0 ? "" : ", ").append(marker.getTitle());
    setContentDescription(text);
  }

  public void onPause() {
  }

  /** The map comes on the next main-loop turn, as it does from Play services. */
  public void getMapAsync(OnMapReadyCallback callback) {
    new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
  }
}
