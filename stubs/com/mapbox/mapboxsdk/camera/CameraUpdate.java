// Stand-in for Mapbox map SDK (a native renderer that cannot run here).
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * Yields the position to move a map to.
 */
public interface CameraUpdate {
  CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
