// Stand-in for Mapbox map SDK (a native renderer that cannot run here).
package com.mapbox.mapboxsdk.camera;

/**
 * Its updates return the given position whatever the map.
 */
public final class CameraUpdateFactory {
  private CameraUpdateFactory() {
  }

  public static CameraUpdate newCameraPosition(CameraPosition position) {
    return map -> position;
  }
}
