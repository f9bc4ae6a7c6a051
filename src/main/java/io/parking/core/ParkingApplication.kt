/*
 * Application class that builds the Dagger component and runs app-wide setup at launch.
 * DaggerApplication asks applicationInjector for the component and injects the fields during
 * super.onCreate. The rest of onCreate then sets up leak detection, date-time and time sources,
 * logging, ids, Helpshift and AppInjector, in that order. Conductor controllers get their injector
 * through controllerInjector.
 */
package io.parking.core

import android.annotation.SuppressLint

import com.bluelinelabs.conductor.Controller
import com.helpshift.All
import com.helpshift.Core
import com.helpshift.InstallConfig
import com.jakewharton.threetenabp.AndroidThreeTen
import com.passportparking.mobile.cincyezpark.R
import com.squareup.leakcanary.LeakCanary

import dagger.android.DaggerApplication
import dagger.android.DispatchingAndroidInjector

import io.parking.core.di.AppComponent
import io.parking.core.di.AppInjector
import io.parking.core.di.DaggerAppComponent
import io.parking.core.di.ui.controller.HasControllerInjector
import io.parking.core.utils.TimeSource
import io.parking.core.utils.logging.IdSetter
import io.parking.core.utils.logging.LoggingTree

import javax.inject.Inject
import timber.log.Timber

@SuppressLint("Registered")
open class ParkingApplication : DaggerApplication(), HasControllerInjector {

  @Inject lateinit var idSetter: IdSetter

  @Inject lateinit var controllerInjector: DispatchingAndroidInjector<Controller>
  private val tagName = javaClass.simpleName
  @Inject lateinit var tree: LoggingTree

  override fun controllerInjector(): DispatchingAndroidInjector<Controller> = controllerInjector

  override fun onCreate() {
    // Must stay first: the lateinit fields used below are filled during DaggerApplication's
    // onCreate, and reading them earlier throws.
    super.onCreate()

    // The LeakCanary analysis process returns here, so it skips all of the app setup.
    if (LeakCanary.isInAnalyzerProcess(this)) {
      return
    }
    LeakCanary.install(this)
    AndroidThreeTen.init(this)
    TimeSource.install(this)
    // Planted before Helpshift setup, so an install failure logged there reaches this tree.
    Timber.plant(tree)
    idSetter.setIds()
    initHelpshift()
    AppInjector.init(this)
  }

  /**
   * DaggerApplication calls this to get the component, with this application bound into it.
   */
  override fun applicationInjector(): AppComponent {
    val builder = DaggerAppComponent.builder()
    builder.application(this)
    return builder.build()
  }

  @Suppress("ConstantConditionIf")
  fun initHelpshift() {
    // Initialize Helpshift; invalid credentials are only logged
    val config = InstallConfig.Builder().build()
    Core.init(All.getInstance())
    try {
      Core.install(this, getString(R.string.helpshiftApiKey), getString(R.string.helpshiftDomain),
        getString(R.string.helpshiftAppId), config)
    } catch (e: Exception) {
      Timber.e(e, tagName, "Invalid Helpshift credentials")
    }
  }
}
