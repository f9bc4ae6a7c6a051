// Stand-in for Mapbox map SDK (a native renderer that cannot run here).
package com.mapbox.mapboxsdk.style.sources;

import java.util.HashMap;

public class GeoJsonOptions extends HashMap<String, Object> {
  public GeoJsonOptions withCluster(boolean cluster) {
    put("cluster", cluster);
    return this;
  }

  public GeoJsonOptions withClusterMaxZoom(int clusterMaxZoom) {
    put("clusterMaxZoom", clusterMaxZoom);
    return this;
  }

  public GeoJsonOptions withClusterRadius(int clusterRadius) {
    put("clusterRadius", clusterRadius);
    return this;
  }

  public GeoJsonOptions withLineMetrics(boolean lineMetrics) {
    put("lineMetrics", lineMetrics);
    return this;
  }
}
