// Stand-in for Play services tasks (a device service).
package com.google.android.gms.tasks;

/**
 * Called with a successful task's result.
 */
public interface OnSuccessListener<TResult> {
  void onSuccess(TResult result);
}
