// Stand-in for RxPermissions (not served): the platform's permission check; no dialog.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;
import androidx.core.content.ContextCompat;
import io.reactivex.Observable;

public class RxPermissions {
  private final Activity activity;

  public RxPermissions(Activity activity) {
    this.activity = activity;
  }

  /** Emits true only when every permission is granted. */
  public Observable<Boolean> request(String... permissions) {
    return Observable.fromCallable(() -> {
      for (String permission : permissions) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) return false;
      }
      return true;
    });
  }
}
