// Stand-in for Google Maps (a renderer needing Play services on a device).
package com.google.android.gms.maps.model;

/**
 * The position is ignored; only the title is kept.
 */
public final class MarkerOptions {
  private String title;

  public MarkerOptions position(LatLng position) {
    return this;
  }

  public MarkerOptions title(String title) {
    this.title = title;
    return this;
  }

  public String getTitle() {
    return title;
  }
}
