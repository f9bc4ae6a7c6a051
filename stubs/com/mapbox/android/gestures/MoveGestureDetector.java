// Stand-in for Mapbox map SDK (a native renderer that cannot run here): one-finger drags.
package com.mapbox.android.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Follows one pointer: a move begins past the touch slop from the down point, and each onMove gets
 * the last position minus the new one, so a 10px drag to the right gives distanceX -10. Up or
 * cancel ends the move.
 */
public class MoveGestureDetector {
  private final OnMoveGestureListener listener;
  private final int touchSlop;
  private float downX, downY, lastX, lastY;
  private boolean inProgress;

  public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
    this.listener = listener;
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  /** Returns true while the event belongs to a move, including the one that ends it. */
  public boolean onTouchEvent(MotionEvent event) {
    float x = event.getX(), y = event.getY();
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = lastX = x;
        downY = lastY = y;
        inProgress = false;
        return false;
      case MotionEvent.ACTION_MOVE:
        if (!inProgress && Math.hypot(x - downX, y - downY) > touchSlop) {
          inProgress = true;
          listener.onMoveBegin(this);
        }
        if (inProgress) {
          listener.onMove(this, lastX - x, lastY - y);
          lastX = x;
          lastY = y;
        }
        return inProgress;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        boolean moved = inProgress;
        inProgress = false;
        if (moved) listener.onMoveEnd(this);
        return moved;
      default:
        return inProgress;
    }
  }

  public interface OnMoveGestureListener {
    void onMoveBegin(MoveGestureDetector detector);

    void onMove(MoveGestureDetector detector, float distanceX, float distanceY);

    void onMoveEnd(MoveGestureDetector detector);
  }
}
