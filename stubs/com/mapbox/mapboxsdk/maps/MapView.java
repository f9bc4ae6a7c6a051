// Stand-in for Mapbox map SDK (a native renderer that cannot run here): draws nothing; map lifecycle, drag and tap.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import java.util.ArrayList;
import java.util.List;

/**
 * Only drag and tap are handled here: pinch zoom, rotation and tilt do nothing, while the SDK's
 * map view answers those gestures too.
 */
public class MapView extends FrameLayout {
  private static final String CAMERA_KEY = "mapbox_camera";
  private final MapboxMap map;
  private final MoveGestureDetector moveDetector;
  private final List<OnMapReadyCallback> pending = new ArrayList<>();
  private final List<OnDidFinishLoadingStyleListener> styleListeners = new ArrayList<>();
  private boolean ready;
  private boolean destroyed;

  public MapView(Context context, AttributeSet attrs) {
    super(context, attrs);
    map = new MapboxMap(this);
    moveDetector = new MoveGestureDetector(context, new MoveGestureDetector.OnMoveGestureListener() {
      @Override
      public void onMoveBegin(MoveGestureDetector detector) {
        map.onMoveBegin(detector);
      }

      @Override
      public void onMove(MoveGestureDetector detector, float distanceX, float distanceY) {
        map.onMove(detector, distanceX, distanceY);
      }

      @Override
      public void onMoveEnd(MoveGestureDetector detector) {
        map.onMoveEnd(detector);
      }
    });
  }

  /** Runs the callback now when the map is ready, else once onCreate has made it ready. */
  public void getMapAsync(OnMapReadyCallback callback) {
    if (ready) callback.onMapReady(map);
    else pending.add(callback);
  }

  public void onCreate(Bundle savedInstanceState) {
    double[] c = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(CAMERA_KEY);
    if (c != null) map.setCameraPosition(new CameraPosition(new LatLng(c[0], c[1]), c[2], c[3], c[4]));
    new Handler(Looper.getMainLooper()).post(() -> {
      if (destroyed) return;
      ready = true;
      List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
      pending.clear();
      for (OnMapReadyCallback callback : callbacks) callback.onMapReady(map);
    });
  }

  public void onSaveInstanceState(Bundle outState) {
    CameraPosition c = map.getCameraPosition();
    outState.putDoubleArray(CAMERA_KEY, new double[] {c.target.getLatitude(), c.target.getLongitude(), c.zoom, c.tilt, c.bearing});
  }

  // Nothing renders, so starting, pausing and trimming have nothing to act on.
  public void onStart() {
  }

  public void onResume() {
  }

  public void onPause() {
  }

  public void onStop() {
  }

  public void onLowMemory() {
  }

  public void onDestroy() {
    destroyed = true;
    ready = false;
    pending.clear();
    styleListeners.clear();
  }

  public void addOnDidFinishLoadingStyleListener(OnDidFinishLoadingStyleListener listener) {
    styleListeners.add(listener);
  }

  void onStyleLoaded() {
    for (OnDidFinishLoadingStyleListener listener : new ArrayList<>(styleListeners)) listener.onDidFinishLoadingStyle();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // A touch that is not a drag becomes a tap on release, and every event is taken, so views
    // below the map never receive touches.
    boolean moved = moveDetector.onTouchEvent(event);
    if (event.getActionMasked() == MotionEvent.ACTION_UP && !moved) map.onTap(new PointF(event.getX(), event.getY()));
    return true;
  }

  public interface OnDidFinishLoadingStyleListener {
    void onDidFinishLoadingStyle();
  }
}
