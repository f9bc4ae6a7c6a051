/*
 * A TitledController with the receipt title. newInstance puts the receipt id in its arguments
 * under the key "receiptId".
 */
package io.parking.core.ui.screens.receipt

import android.os.Bundle
import androidx.core.os.bundleOf
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.base.TitledController

class ReceiptController(args: Bundle? = null) : TitledController(args, R.string.title_receipt) {

    companion object {
        fun newInstance(receiptId: Long) = ReceiptController(bundleOf("receiptId" to receiptId))
    }
}
