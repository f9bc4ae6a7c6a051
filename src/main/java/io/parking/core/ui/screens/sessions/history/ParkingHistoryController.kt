/*
 * A TitledController with the parking history title. newInstance puts the account id in its
 * arguments under "accountId" and nothing else.
 */
package io.parking.core.ui.screens.sessions.history

import android.os.Bundle
import androidx.core.os.bundleOf
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.base.TitledController

class ParkingHistoryController(args: Bundle? = null) : TitledController(args, R.string.title_parking_history) {

    companion object {
        fun newInstance(accountId: Long) = ParkingHistoryController(bundleOf("accountId" to accountId))
    }
}
