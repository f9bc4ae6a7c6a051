// Stand-in for Mapbox map SDK (a native renderer that cannot run here).
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {
  final float elevation;
  final int foregroundDrawable;

  private LocationComponentOptions(Builder builder) {
    elevation = builder.elevation;
    foregroundDrawable = builder.foregroundDrawable;
  }

  public static Builder builder(Context context) {
    return new Builder();
  }

  public static class Builder {
    private float elevation;
    private int foregroundDrawable;

    public Builder elevation(float elevation) {
      this.elevation = elevation;
      return this;
    }

    public Builder foregroundDrawable(int drawableRes) {
      this.foregroundDrawable = drawableRes;
      return this;
    }

    public LocationComponentOptions build() {
      return new LocationComponentOptions(this);
    }
  }
}
