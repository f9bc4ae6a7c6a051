/*
 * A TitledController with the receipt detail title. newInstance stores the receipt id under
 * "receiptId", the only argument it sets.
 */
package io.parking.core.ui.screens.receiptdetail

import android.os.Bundle
import androidx.core.os.bundleOf
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.base.TitledController

class ReceiptDetailController(args: Bundle? = null) : TitledController(args, R.string.title_receipt_detail) {

    companion object {
        fun newInstance(receiptId: Long) = ReceiptDetailController(bundleOf("receiptId" to receiptId))
    }
}
