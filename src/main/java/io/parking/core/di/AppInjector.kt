/*
 * Registers activity lifecycle callbacks so that each new activity is looked up in the
 * application's injector and filled in when it is created. Only creation does any work.
 */
package io.parking.core.di

import android.app.Activity
import android.app.Application
import android.os.Bundle

import dagger.android.DispatchingAndroidInjector

import io.parking.core.ParkingApplication

/**
 * Injects each activity the component knows as it is created; activities it does not know are
 * left alone. Fragments and controllers inject themselves.
 */
object AppInjector {

  /**
   * Call this once: each call registers another callback, so a second call would inject every
   * activity twice.
   */
  fun init(app: ParkingApplication) {
    app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      // androidInjector() is read at each creation, so it must be set before the first activity
      // starts. The cast expects the DispatchingAndroidInjector that DaggerAppComponent.inject
      // installs, and maybeInject finds the activity by its class in that injector's map.
      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        (app.androidInjector() as DispatchingAndroidInjector<Any>).maybeInject(activity)
      }

      // The other lifecycle events need no injection.
      override fun onActivityStarted(activity: Activity) {}
      override fun onActivityResumed(activity: Activity) {}
      override fun onActivityPaused(activity: Activity) {}
      override fun onActivityStopped(activity: Activity) {}
      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
      override fun onActivityDestroyed(activity: Activity) {}
    })
  }
}
