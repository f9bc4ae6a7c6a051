// Stand-in for Play services location (a device service).
package com.google.android.gms.location;

/**
 * Its result callback does nothing unless overridden.
 */
public abstract class LocationCallback {
  public void onLocationResult(LocationResult result) {
  }
}
