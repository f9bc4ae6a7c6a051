// Stand-in for Mapbox map SDK (a native renderer that cannot run here).
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class SymbolLayer extends Layer {
  public SymbolLayer(String id, String sourceId) {
    super(id, sourceId);
  }

  public SymbolLayer withProperties(PropertyValue<?>... values) {
    setProperties(values);
    return this;
  }

  public void setFilter(Expression filter) {
    this.filter = filter;
  }
}
