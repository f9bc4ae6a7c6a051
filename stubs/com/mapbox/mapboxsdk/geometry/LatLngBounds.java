// Stand-in for Mapbox map SDK (a native renderer that cannot run here).
package com.mapbox.mapboxsdk.geometry;

/**
 * Keeps the four edges unchecked; the corner getters build a new LatLng on each call.
 */
public class LatLngBounds {
  private final double latNorth, lonEast, latSouth, lonWest;

  private LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
    this.latNorth = latNorth;
    this.lonEast = lonEast;
    this.latSouth = latSouth;
    this.lonWest = lonWest;
  }

  public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
    return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
  }

  public double getLatNorth() {
    return latNorth;
  }

  public double getLatSouth() {
    return latSouth;
  }

  public LatLng getNorthEast() {
    return new LatLng(latNorth, lonEast);
  }

  public LatLng getSouthWest() {
    return new LatLng(latSouth, lonWest);
  }
}
