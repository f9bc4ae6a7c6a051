/*
 * Activity that shows one Conductor screen chosen by its intent, then lets that screen's router
 * handle back. The router lives in the layout's controller container and is restored from the
 * saved state, so the root is built from the intent only on a fresh start.
 */
package io.parking.core.ui.activities.controller

import android.os.Bundle
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity

import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.passportparking.mobile.cincyezpark.R

import io.parking.core.ui.screens.checkout.payment.PaymentController
import io.parking.core.ui.screens.sessions.detail.SessionDetailController
import io.parking.core.ui.session.create.CreateSessionController

/**
 * Hosts one Conductor router; the intent's CONTROLLER_KEY extra names the screen it starts with.
 */
class ControllerActivity : AppCompatActivity() {

  /**
   * The values the CONTROLLER_KEY extra can carry.
   */
  object ControllerExtras {
    enum class ControllerType { CONFIRM_PAYMENT_CONTROLLER, CREATE_SESSION_CONTROLLER, SESSION_DETAIL_CONTROLLER }
  }

  private lateinit var router: Router

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_controller)
    router = Conductor.attachRouter(this, findViewById<ViewGroup>(R.id.controllerContainer), savedInstanceState)
    // After recreation the restored backstack is kept, instead of a new root being pushed on top.
    if (!router.hasRootController()) {
      router.setRoot(RouterTransaction.with(rootController()))
    }
  }

  /**
   * CONTROLLER_KEY must be present; if the extra is missing, the cast fails.
   */
  private fun rootController(): Controller =
      when (intent.getSerializableExtra("CONTROLLER_KEY") as ControllerExtras.ControllerType) {
        ControllerExtras.ControllerType.CREATE_SESSION_CONTROLLER -> CreateSessionController.newInstance(showMenu = true, zoneId = null)
        // A missing SESSION_ID gives 0.
        ControllerExtras.ControllerType.SESSION_DETAIL_CONTROLLER -> SessionDetailController.newInstance(intent.getLongExtra("SESSION_ID", 0))
        // Needs the QUICK_PARK_BUNDLE_KEY bundle. Missing strings become empty, and a missing SMS
        // flag becomes false.
        ControllerExtras.ControllerType.CONFIRM_PAYMENT_CONTROLLER -> intent.getBundleExtra("QUICK_PARK_BUNDLE_KEY")!!.let {
          PaymentController.newInstance(it.getLong("QUOTE_ID"), null, it.getString("ZONE_NAME", ""),
              it.getString("SPACE_OR_LPN", ""), it.getString("ZONE_NUMBER", ""), smsEnabled = it.getBoolean("ZONE_SMS_ENABLED"))
        }
      }

  @Deprecated("Back goes through the router first")
  override fun onBackPressed() {
    // Back pops the router's top screen first; only when the router has nothing to pop does the
    // activity handle it.
    if (!router.handleBack()) super.onBackPressed()
  }
}
