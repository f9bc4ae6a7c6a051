// Stand-in for Play services tasks (a device service).
package com.google.android.gms.tasks;

/**
 * Called once a task has finished.
 */
public interface OnCompleteListener<TResult> {
  void onComplete(Task<TResult> task);
}
