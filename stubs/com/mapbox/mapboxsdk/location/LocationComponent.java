// Stand-in for Mapbox map SDK (a native renderer that cannot run here): follows Android's LocationManager.
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * While enabled, holding a fix and in a camera mode of TRACKING or above, it moves the camera to
 * that fix and keeps zoom, tilt and bearing. Enabling needs activation first, for its context.
 * After a SecurityException it stays disabled. The render mode is only stored.
 */
public final class LocationComponent {
  private final MapboxMap map;
  private final LocationListener listener = location -> {
    last = location;
    follow();
  };
  private LocationComponentActivationOptions options;
  private Location last;
  private boolean enabled;
  private int cameraMode = CameraMode.NONE;
  private int renderMode = RenderMode.NORMAL;

  public LocationComponent(MapboxMap map) {
    this.map = map;
  }

  public void activateLocationComponent(LocationComponentActivationOptions options) {
    this.options = options;
  }

  public boolean isLocationComponentEnabled() {
    return enabled;
  }

  /** Enabling takes the newest last-known fix and listens to every enabled provider. */
  public void setLocationComponentEnabled(boolean enabled) {
    this.enabled = enabled;
    LocationManager manager = (LocationManager) options.context.getSystemService(Context.LOCATION_SERVICE);
    manager.removeUpdates(listener);
    if (!enabled) return;
    try {
      for (String provider : manager.getProviders(true)) {
        Location fix = manager.getLastKnownLocation(provider);
        if (fix != null && (last == null || fix.getTime() > last.getTime())) last = fix;
        if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) manager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
      }
    } catch (SecurityException noPermission) {
      this.enabled = false;
      return;
    }
    follow();
  }

  public int getCameraMode() {
    return cameraMode;
  }

  /** Modes from TRACKING up (TRACKING and its variants) keep the camera on the user's location. */
  public void setCameraMode(int cameraMode) {
    this.cameraMode = cameraMode;
    follow();
  }

  public int getRenderMode() {
    return renderMode;
  }

  public void setRenderMode(int renderMode) {
    this.renderMode = renderMode;
  }

  private void follow() {
    if (!enabled || last == null || cameraMode < CameraMode.TRACKING) return;
    CameraPosition c = map.getCameraPosition();
    map.setCameraPosition(new CameraPosition(new LatLng(last.getLatitude(), last.getLongitude()), c.zoom, c.tilt, c.bearing));
  }
}
