// Stand-in for Google Maps (a renderer needing Play services on a device).
package com.google.android.gms.maps.model;

import android.content.Context;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds no style data, so applying it changes nothing.
 */
public final class MapStyleOptions {
  private MapStyleOptions() {
  }

  /** Reads the style resource (a missing or unreadable one fails); nothing is drawn with it. */
  public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
    try (InputStream in = context.getResources().openRawResource(resourceId)) {
      in.readAllBytes();
      return new MapStyleOptions();
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read map style " + resourceId, e);
    }
  }
}
