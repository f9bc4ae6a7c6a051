// Stand-in for Play services location (a device service): fixes from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;

/**
 * Fixes come from LocationManager's enabled providers, unlike Play services' fused provider;
 * updates skip the passive provider, and a SecurityException is returned as a failed task.
 */
public class FusedLocationProviderClient {
  private final LocationManager manager;

  FusedLocationProviderClient(Context context) {
    manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  /** The newest last-known fix of the enabled providers, or null when none has one. */
  public Task<Location> getLastLocation() {
    try {
      Location newest = null;
      for (String provider : manager.getProviders(true)) {
        Location fix = manager.getLastKnownLocation(provider);
        if (fix != null && (newest == null || fix.getTime() > newest.getTime())) newest = fix;
      }
      return Tasks.forResult(newest);
    } catch (SecurityException e) {
      return Tasks.forException(e);
    }
  }

  /** Delivers each provider fix to the callback on the looper, until the request's expiration duration has passed. */
  public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
    LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
    try {
      for (String provider : manager.getProviders(true)) {
        if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) manager.requestLocationUpdates(provider, request.interval, 0f, listener, looper);
      }
    } catch (SecurityException e) {
      return Tasks.forException(e);
    }
    new Handler(looper).postDelayed(() -> manager.removeUpdates(listener), request.expirationDuration);
    return Tasks.forResult(null);
  }
}
