// Stand-in for Google Maps (a renderer needing Play services on a device).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
  final LatLng target;

  CameraUpdate(LatLng target) {
    this.target = target;
  }
}
