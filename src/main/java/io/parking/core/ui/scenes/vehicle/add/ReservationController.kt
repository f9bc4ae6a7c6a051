package io.parking.core.ui.scenes.vehicle.add

import android.os.Bundle
import androidx.core.os.bundleOf
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.base.TitledController

class ReservationController(args: Bundle? = null) : TitledController(args, R.string.title_reservation) {

    companion object {
        fun newInstance(cc: String?, state: String?) = ReservationController(bundleOf("cc" to cc, "state" to state))
    }
}
