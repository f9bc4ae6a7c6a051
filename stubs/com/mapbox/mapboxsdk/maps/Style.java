// Stand-in for Mapbox map SDK (a native renderer that cannot run here).
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Style {
  final List<Layer> layers = new ArrayList<>();
  final Map<String, Bitmap> images = new HashMap<>();
  private final Map<String, Source> sources = new HashMap<>();

  Style() {
  }

  public void addSource(Source source) {
    // A duplicate id throws IllegalStateException here, for layers too, while the SDK throws
    // CannotAddSourceException or CannotAddLayerException.
    if (sources.containsKey(source.getId())) throw new IllegalStateException("Source " + source.getId() + " already exists");
    sources.put(source.getId(), source);
  }

  public Source getSource(String id) {
    return sources.get(id);
  }

  public void addLayer(Layer layer) {
    if (getLayer(layer.getId()) != null) throw new IllegalStateException("Layer " + layer.getId() + " already exists");
    layers.add(layer);
  }

  public Layer getLayer(String id) {
    for (Layer layer : layers) if (layer.getId().equals(id)) return layer;
    return null;
  }

  public void addImage(String name, Bitmap image) {
    images.put(name, image);
  }

  public interface OnStyleLoaded {
    void onStyleLoaded(Style style);
  }

  public static class Builder {
    public Builder fromUri(String uri) {
      return this;
    }
  }
}
