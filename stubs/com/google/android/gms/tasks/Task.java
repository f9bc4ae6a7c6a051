// Stand-in for Play services tasks (a device service).
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Always settled; listeners are posted to the main looper, and success listeners run only when
 * there is no exception.
 */
public class Task<TResult> {
  private final TResult result;
  private final Exception exception;

  Task(TResult result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  public boolean isSuccessful() {
    return exception == null;
  }

  public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
    if (exception == null) new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
    return this;
  }

  public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
    new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    return this;
  }
}
