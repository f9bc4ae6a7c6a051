// Stand-in for Mapbox map SDK (a native renderer that cannot run here).
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import java.util.HashMap;
import java.util.Map;

public abstract class Layer {
  private final String id;
  private final String sourceId;
  private final Map<String, Object> properties = new HashMap<>();
  Expression filter;

  protected Layer(String id, String sourceId) {
    this.id = id;
    this.sourceId = sourceId;
  }

  public String getId() {
    return id;
  }

  public String getSourceId() {
    return sourceId;
  }

  public void setProperties(PropertyValue<?>... values) {
    for (PropertyValue<?> value : values) properties.put(value.name, value.value);
  }

  /** Stand-in hook: true when the filter lets the feature through. */
  public boolean accepts(Feature feature) {
    return filter == null || Boolean.TRUE.equals(filter.evaluate(feature));
  }

  /** Stand-in hook: a property's value for one feature, expressions evaluated. */
  public Object valueFor(String name, Feature feature) {
    Object value = properties.get(name);
    return value instanceof Expression ? ((Expression) value).evaluate(feature) : value;
  }
}
