// Stand-in for Mapbox map SDK (a native renderer that cannot run here): FindParkingFragment only constructs it.
package com.mapbox.mapboxsdk.plugins.markerview;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class MarkerViewManager {
  /**
   * Empty here, while the plugin's manager keeps the marker views added to it positioned on the
   * map.
   */
  public MarkerViewManager(MapView mapView, MapboxMap mapboxMap) {
  }
}
