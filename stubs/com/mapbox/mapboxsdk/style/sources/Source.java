// Stand-in for Mapbox map SDK (a native renderer that cannot run here).
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {
  private final String id;

  protected Source(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
