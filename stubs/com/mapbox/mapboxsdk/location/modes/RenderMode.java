// Stand-in for Mapbox map SDK (a native renderer that cannot run here): the location component's render modes.
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {
  public static final int COMPASS = 4;
  public static final int NORMAL = 18;

  private RenderMode() {}
}
