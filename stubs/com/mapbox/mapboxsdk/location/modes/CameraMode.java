// Stand-in for Mapbox map SDK (a native renderer that cannot run here): the location component's camera modes.
package com.mapbox.mapboxsdk.location.modes;

public final class CameraMode {
  public static final int NONE = 8;
  public static final int TRACKING = 24;

  private CameraMode() {}
}
