// Stand-in for Mapbox map SDK (a native renderer that cannot run here).
package com.mapbox.mapboxsdk.location;

import android.content.Context;

/**
 * Carries no settings, and its builder calls are ignored.
 */
public class LocationComponentOptions {
  private LocationComponentOptions() {
  }

  public static Builder builder(Context context) {
    return new Builder();
  }

  public static class Builder {
    public Builder elevation(float elevation) {
      return this;
    }

    public Builder foregroundDrawable(int drawableRes) {
      return this;
    }

    public LocationComponentOptions build() {
      return new LocationComponentOptions();
    }
  }
}
