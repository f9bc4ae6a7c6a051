// Stand-in for Google Maps (a renderer needing Play services on a device).
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Always returns 0 without initialising anything.
 */
public final class MapsInitializer {
  /** Returns 0, Play services' SUCCESS: the stand-in has nothing to initialise. */
  public static int initialize(Context context) {
    return 0;
  }
}
