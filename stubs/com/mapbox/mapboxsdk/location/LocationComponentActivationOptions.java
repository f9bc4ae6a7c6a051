// Stand-in for Mapbox map SDK (a native renderer that cannot run here).
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import com.mapbox.mapboxsdk.maps.Style;

/**
 * Keeps only the context; the style and the component options are ignored.
 */
public class LocationComponentActivationOptions {
  final Context context;

  private LocationComponentActivationOptions(Builder builder) {
    context = builder.context;
  }

  public static Builder builder(Context context, Style style) {
    return new Builder(context);
  }

  public static class Builder {
    private final Context context;

    Builder(Context context) {
      this.context = context;
    }

    public Builder locationComponentOptions(LocationComponentOptions options) {
      return this;
    }

    public LocationComponentActivationOptions build() {
      return new LocationComponentActivationOptions(this);
    }
  }
}
