// Stand-in for Google Maps (a renderer needing Play services on a device).
package com.google.android.gms.maps;

/**
 * Carries no camera data, so it moves nothing.
 */
public final class CameraUpdate {
  CameraUpdate() {
  }
}
