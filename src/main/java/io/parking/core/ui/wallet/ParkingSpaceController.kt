package io.parking.core.ui.wallet

import android.os.Bundle
import androidx.core.os.bundleOf
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.base.TitledController

class ParkingSpaceController(args: Bundle? = null) : TitledController(args, R.string.title_parking_space) {

    companion object {
        fun newInstance(zoneName: String, zoneNumber: String, spaceOrLPN: String, zoneId: Long, sessionId: Long?, loginLicensePlate: Boolean, requiresReservation: Boolean?, integrateZone: Boolean, reservationProviderType: Long?) = ParkingSpaceController(bundleOf("zoneName" to zoneName, "zoneNumber" to zoneNumber, "spaceOrLPN" to spaceOrLPN, "zoneId" to zoneId, "sessionId" to sessionId, "loginLicensePlate" to loginLicensePlate, "requiresReservation" to requiresReservation, "integrateZone" to integrateZone, "reservationProviderType" to reservationProviderType))
    }
}
