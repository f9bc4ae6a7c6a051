/*
 * A TitledController with the parking space title. Its newInstance bundles the zone, the space or
 * plate, the session and the reservation details. It also holds two types the wallet screens use.
 * CardPaymentItem presents a saved card as a payment choice, takes its id from the card and always
 * reports the CARD type. WalletPurchase carries a WalletPurchaseData.
 */
package io.parking.core.ui.wallet

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.wallet.WalletPurchaseData
import io.parking.core.ui.base.TitledController
import io.parking.core.ui.wallet.payments.fromCard
import io.parking.core.ui.widgets.payment.PaymentItem
import io.parking.core.ui.widgets.payment.PaymentSelector

class ParkingSpaceController(args: Bundle? = null) : TitledController(args, R.string.title_parking_space) {

    companion object {
        /**
         * A null sessionId, requiresReservation or reservationProviderType is put in as a null
         * entry. A primitive getter then returns its default, so null reads the same as 0 or
         * false.
         */
        fun newInstance(zoneName: String, zoneNumber: String, spaceOrLPN: String, zoneId: Long, sessionId: Long?, loginLicensePlate: Boolean, requiresReservation: Boolean?, integrateZone: Boolean, reservationProviderType: Long?) = ParkingSpaceController(bundleOf("zoneName" to zoneName, "zoneNumber" to zoneNumber, "spaceOrLPN" to spaceOrLPN, "zoneId" to zoneId, "sessionId" to sessionId, "loginLicensePlate" to loginLicensePlate, "requiresReservation" to requiresReservation, "integrateZone" to integrateZone, "reservationProviderType" to reservationProviderType))
    }

    /**
     * A saved card as a payment choice: its brand and last four digits, with the brand's icon.
     */
    class CardPaymentItem(val card: Card) : PaymentItem() {
        override fun getId() = card.id

        override fun getPaymentType() = PaymentType.CARD

        /**
         * SHORT gives the masked last four, such as "•••• 4242". Other sizes fill card_title with
         * the brand name from fromCard and the last four.
         */
        override fun getTitle(size: PaymentSelector.SelectorSize, context: Context): String =
            if (size == PaymentSelector.SelectorSize.SHORT) "•••• ${card.lastFour}"
            else context.getString(R.string.card_title, context.getString(fromCard(card).displayName), card.lastFour)

        override fun getLabel(context: Context): String? = null

        /**
         * Takes the icon resource from the same fromCard lookup that gives the title's brand name.
         */
        override fun getIcon(context: Context): Drawable? = ContextCompat.getDrawable(context, fromCard(card).icon)
    }

    /**
     * A confirmed wallet purchase: which offer to buy and with which card.
     */
    class WalletPurchase(val data: WalletPurchaseData)
}
