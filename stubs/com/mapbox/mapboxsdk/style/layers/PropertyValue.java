// Stand-in for Mapbox map SDK (a native renderer that cannot run here).
package com.mapbox.mapboxsdk.style.layers;

public class PropertyValue<T> {
  public final String name;
  public final T value;

  public PropertyValue(String name, T value) {
    this.name = name;
    this.value = value;
  }
}
