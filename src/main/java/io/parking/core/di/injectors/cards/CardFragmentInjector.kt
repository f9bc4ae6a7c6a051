/*
 * Finds the application behind a Controller's activity and hands the Controller to the injector
 * that application provides, failing loudly when the application offers none.
 */
package io.parking.core.di.injectors.cards

import com.bluelinelabs.conductor.Controller

import io.parking.core.di.ui.controller.HasControllerInjector

/**
 * Injects a Conductor Controller through the application's controller injector, as
 * AndroidSupportInjection does for fragments. The controller must be attached to an activity.
 */
object CardFragmentInjector {

  fun inject(controller: Controller) {
    // The activity must be non-null, so the call only works while the controller is attached;
    // otherwise it throws a NullPointerException.
    val application = controller.activity!!.application
    if (application !is HasControllerInjector) {
      throw RuntimeException("${application.javaClass.canonicalName} does not implement HasControllerInjector")
    }
    application.controllerInjector().inject(controller)
  }
}
