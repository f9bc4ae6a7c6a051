// Stand-in for Google Maps (a renderer needing Play services on a device).
package com.google.android.gms.maps.model;

/**
 * Keeps only its options, so only the title can be read.
 */
public final class Marker {
  private final MarkerOptions options;

  public Marker(MarkerOptions options) {
    this.options = options;
  }

  public String getTitle() {
    return options.getTitle();
  }
}
