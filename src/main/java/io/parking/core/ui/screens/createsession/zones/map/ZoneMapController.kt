/*
 * Zone map screen using the titled layout; newInstance stores the caller's request code in the
 * arguments and records the caller as the target controller.
 */
package io.parking.core.ui.screens.createsession.zones.map

import android.os.Bundle
import androidx.core.os.bundleOf
import com.bluelinelabs.conductor.Controller
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.base.TitledController

class ZoneMapController(args: Bundle? = null) : TitledController(args, R.string.title_zone_map) {

    companion object {
        fun newInstance(requestCode: Long, target: Controller) = ZoneMapController(bundleOf("requestCode" to requestCode)).apply { targetController = target }
    }
}
