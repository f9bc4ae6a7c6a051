// Stand-in for Play services location (a device service).
package com.google.android.gms.location;

import android.app.Activity;

/**
 * Builds a new client from the activity on every call.
 */
public class LocationServices {
  public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
    return new FusedLocationProviderClient(activity);
  }
}
