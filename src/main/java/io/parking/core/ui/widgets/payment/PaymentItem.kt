/*
 * Describes one payment choice that PaymentSelector can show. The type chooses which layout is
 * used, the title depends on the selector size, and the label and icon may be null.
 */
package io.parking.core.ui.widgets.payment

import android.content.Context
import android.graphics.drawable.Drawable

abstract class PaymentItem {
    enum class PaymentType {
        WALLET, CARD, NEW_WALLET
    }
    abstract fun getId(): Long
    abstract fun getPaymentType(): PaymentType
    abstract fun getTitle(size: PaymentSelector.SelectorSize, context: Context): String
    abstract fun getLabel(context: Context): String?
    abstract fun getIcon(context: Context): Drawable?
}
