package io.parking.core.ui.screens.checkout.payment

import android.os.Bundle
import androidx.core.os.bundleOf
import com.bluelinelabs.conductor.Controller
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.base.TitledController

class PaymentController(args: Bundle? = null) : TitledController(args, R.string.title_payment) {

    companion object {
        fun newInstance(quoteId: Long, target: Controller?, zoneName: String = "", description: String = "", zoneNumber: String = "", cardId: Long? = null) = PaymentController(bundleOf("quoteId" to quoteId, "zoneName" to zoneName, "description" to description, "zoneNumber" to zoneNumber, "cardId" to cardId)).apply { targetController = target }
    }
}
