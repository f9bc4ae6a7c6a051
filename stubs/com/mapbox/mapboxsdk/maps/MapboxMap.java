// Stand-in for Mapbox map SDK (a native renderer that cannot run here): camera, style, feature queries, listeners.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MapboxMap {
  private static final Object CAMERA_MOVE = new Object();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final MapView view;
  private final Projection projection;
  private final LocationComponent locationComponent = new LocationComponent(this);
  private final List<Style.OnStyleLoaded> styleCallbacks = new ArrayList<>();
  private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
  private final List<OnMoveListener> moveListeners = new ArrayList<>();
  private final List<OnMapClickListener> clickListeners = new ArrayList<>();
  private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
  private Style style;

  MapboxMap(MapView view) {
    this.view = view;
    projection = new Projection(this, view);
  }

  public CameraPosition getCameraPosition() {
    return camera;
  }

  public void setCameraPosition(CameraPosition position) {
    handler.removeCallbacksAndMessages(CAMERA_MOVE);
    camera = position;
    for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) listener.onCameraIdle();
  }

  /** The camera lands on the update's position when the duration has passed, then reports idle; a newer move cancels it. */
  public void animateCamera(CameraUpdate update, int durationMs) {
    CameraPosition to = update.getCameraPosition(this);
    handler.removeCallbacksAndMessages(CAMERA_MOVE);
    handler.postAtTime(() -> setCameraPosition(to), CAMERA_MOVE, SystemClock.uptimeMillis() + Math.max(0, durationMs));
  }

  public Style getStyle() {
    return style;
  }

  public void getStyle(Style.OnStyleLoaded callback) {
    if (style != null) callback.onStyleLoaded(style);
    else styleCallbacks.add(callback);
  }

  /** Loads the style on the next main-loop turn: first the view's did-finish-loading-style listeners, then the callbacks. */
  public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
    style = null;
    styleCallbacks.add(callback);
    handler.post(() -> {
      style = new Style();
      view.onStyleLoaded();
      List<Style.OnStyleLoaded> callbacks = new ArrayList<>(styleCallbacks);
      styleCallbacks.clear();
      for (Style.OnStyleLoaded c : callbacks) c.onStyleLoaded(style);
    });
  }

  public Projection getProjection() {
    return projection;
  }

  public float getHeight() {
    return view.getHeight();
  }

  public LocationComponent getLocationComponent() {
    return locationComponent;
  }

  /** Features drawn at the screen point, top layer first: icons hit by their image box, text by its extent. */
  public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
    List<Feature> hits = new ArrayList<>();
    if (style == null) return hits;
    float density = view.getResources().getDisplayMetrics().density;
    // Only point features of GeoJSON sources are tested here, and every feature that passes the
    // layer filter counts, including symbols that the SDK hides by collision and leaves out.
    for (int i = style.layers.size() - 1; i >= 0; i--) {
      Layer layer = style.layers.get(i);
      Source source = style.getSource(layer.getSourceId());
      if ((layerIds.length > 0 && !Arrays.asList(layerIds).contains(layer.getId())) || !(source instanceof GeoJsonSource)) continue;
      for (Feature feature : ((GeoJsonSource) source).renderedFeatures(projection, camera.zoom, density)) {
        Point p = (Point) feature.geometry();
        PointF at = projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
        float[] half = layer.accepts(feature) ? halfSize(layer, feature, density) : null;
        if (half != null && Math.abs(at.x - point.x) <= half[0] && Math.abs(at.y - point.y) <= half[1]) hits.add(feature);
      }
    }
    return hits;
  }

  private float[] halfSize(Layer layer, Feature feature, float density) {
    Object name = layer.valueFor("icon-image", feature);
    Bitmap icon = name == null ? null : style.images.get(name.toString());
    if (icon != null) {
      Object size = layer.valueFor("icon-size", feature);
      float scale = size instanceof Number ? ((Number) size).floatValue() : 1f;
      return new float[] {icon.getWidth() * scale / 2, icon.getHeight() * scale / 2};
    }
    Object text = layer.valueFor("text-field", feature);
    if (text == null || text.toString().isEmpty()) return null;
    Object size = layer.valueFor("text-size", feature);
    float px = (size instanceof Number ? ((Number) size).floatValue() : 16f) * density;
    // Text extent is estimated at 0.3 of the text size per character wide and half the size high,
    // while the SDK measures the placed glyphs.
    return new float[] {px * 0.3f * text.toString().length(), px / 2};
  }

  public void addOnCameraIdleListener(OnCameraIdleListener listener) {
    idleListeners.add(listener);
  }

  public void addOnMoveListener(OnMoveListener listener) {
    moveListeners.add(listener);
  }

  public void addOnMapClickListener(OnMapClickListener listener) {
    clickListeners.add(listener);
  }

  void onMoveBegin(MoveGestureDetector detector) {
    handler.removeCallbacksAndMessages(CAMERA_MOVE);
    for (OnMoveListener listener : new ArrayList<>(moveListeners)) listener.onMoveBegin(detector);
  }

  void onMove(MoveGestureDetector detector, float distanceX, float distanceY) {
    LatLng target = projection.fromScreenLocation(new PointF(view.getWidth() / 2f + distanceX, view.getHeight() / 2f + distanceY));
    camera = new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
    for (OnMoveListener listener : new ArrayList<>(moveListeners)) listener.onMove(detector);
  }

  void onMoveEnd(MoveGestureDetector detector) {
    for (OnMoveListener listener : new ArrayList<>(moveListeners)) listener.onMoveEnd(detector);
    setCameraPosition(camera);
  }

  void onTap(PointF point) {
    LatLng latLng = projection.fromScreenLocation(point);
    for (OnMapClickListener listener : new ArrayList<>(clickListeners)) if (listener.onMapClick(latLng)) return;
  }

  public interface OnCameraIdleListener {
    void onCameraIdle();
  }

  public interface OnMoveListener {
    void onMoveBegin(MoveGestureDetector detector);

    void onMove(MoveGestureDetector detector);

    void onMoveEnd(MoveGestureDetector detector);
  }

  public interface OnMapClickListener {
    boolean onMapClick(LatLng point);
  }
}
