// Stand-in for Play services location (a device service).
package com.google.android.gms.location;

/**
 * Keeps only the interval, one hour by default, and the expiry, none by default.
 */
public class LocationRequest {
  long interval = 3600000;
  long expirationDuration = Long.MAX_VALUE;

  public static LocationRequest create() {
    return new LocationRequest();
  }

  public LocationRequest setInterval(long millis) {
    interval = millis;
    return this;
  }

  public LocationRequest setExpirationDuration(long millis) {
    expirationDuration = millis;
    return this;
  }
}
