/*
 * Declares what the application must implement for Controller injection to work.
 */
package io.parking.core.di.ui.controller

import com.bluelinelabs.conductor.Controller

import dagger.android.DispatchingAndroidInjector

/**
 * The Conductor counterpart of dagger-android's HasAndroidInjector: the application hands out the
 * injector that fills a Controller's fields.
 */
interface HasControllerInjector {
  /**
   * CardFragmentInjector casts the application to this type and calls here for every Controller it
   * injects.
   */
  fun controllerInjector(): DispatchingAndroidInjector<Controller>
}
