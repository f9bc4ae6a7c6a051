// Stand-in for Mapbox map SDK (a native renderer that cannot run here).
package com.mapbox.mapboxsdk.geometry;

/**
 * Keeps coordinates as given; distanceTo from 0,0 to 0,1 gives about 111,319 metres.
 */
public class LatLng {
  private final double latitude;
  private final double longitude;

  public LatLng(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  /** Great-circle distance in metres (haversine on the WGS84 equatorial radius). */
  public double distanceTo(LatLng other) {
    double la1 = Math.toRadians(latitude), la2 = Math.toRadians(other.latitude);
    double dLa = la2 - la1, dLo = Math.toRadians(other.longitude - longitude);
    double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
    return 2 * 6378137.0 * Math.asin(Math.min(1, Math.sqrt(h)));
  }
}
