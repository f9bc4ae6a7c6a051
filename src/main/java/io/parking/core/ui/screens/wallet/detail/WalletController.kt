/*
 * A TitledController with the wallet title. newInstance stores the card id and the wallet currency
 * under "cardId" and "walletCurrency".
 */
package io.parking.core.ui.screens.wallet.detail

import android.os.Bundle
import androidx.core.os.bundleOf
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.base.TitledController

class WalletController(args: Bundle? = null) : TitledController(args, R.string.title_wallet) {

    companion object {
        fun newInstance(cardId: Long, walletCurrency: String) = WalletController(bundleOf("cardId" to cardId, "walletCurrency" to walletCurrency))
    }
}
