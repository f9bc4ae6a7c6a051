/*
 * The component contract: it injects ParkingApplication, and its Builder takes the application as
 * a bound instance before build. DaggerAppComponent implements both interfaces.
 */
package io.parking.core.di

import dagger.BindsInstance
import dagger.android.AndroidInjector

import io.parking.core.ParkingApplication

/**
 * The application's object graph. DaggerAppComponent builds it and injects the application, its
 * activities, fragments, controllers and services.
 */
interface AppComponent : AndroidInjector<ParkingApplication> {

  interface Builder {
    @BindsInstance
    fun application(application: ParkingApplication): Builder

    fun build(): AppComponent
  }
}
