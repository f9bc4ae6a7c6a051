/*
 * Shows the current payment choice, or an add-payment prompt when there is none. The size of the
 * title comes from an XML attribute. Setting paymentItem switches the visible group of views: a
 * card shows one text line, while a wallet shows a name and a balance label.
 */
package io.parking.core.ui.widgets.payment

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.Styleables
import io.parking.core.ViewIds

class PaymentSelector : RelativeLayout {

    enum class SelectorSize {
        SHORT, NORMAL, LONG
    }

    /**
     * The backing field only records what was last set here. The paymentItem setter makes the
     * caret visible again without changing this field.
     */
    var caretVisibility: Int = View.VISIBLE
        set(value) {
            field = value
            findViewById<ImageView>(ViewIds.caret).visibility = value
        }

    /**
     * Only the XML constructor can change this value; a view built in code keeps NORMAL.
     */
    private var selectorSize  = SelectorSize.NORMAL

    constructor(ctx: Context) : super(ctx) {
        View.inflate(context, R.layout.view_payment_selector, this)
    }

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        View.inflate(context, R.layout.view_payment_selector, this)
        context.theme.obtainStyledAttributes(attrs, Styleables.PaymentSelector, 0, 0).apply {
            try {
                if(hasValue(Styleables.PaymentSelector_paymentSelectorSize)) {
                    // The attribute's integer is used as the enum's ordinal: 0 is SHORT, 1 is
                    // NORMAL and 2 is LONG.
                    selectorSize = SelectorSize.values()[getInt(Styleables.PaymentSelector_paymentSelectorSize, 0)]
                }
            } finally {
                recycle()
            }
        }
    }

    /**
     * The title is worked out only here, using the selectorSize in effect at that moment.
     */
    var paymentItem: PaymentItem? = null
        set(value) {
            field = value
            // With null, only the add-payment prompt shows; the card and wallet text views are
            // hidden.
            if(value == null) {
                findViewById<TextView>(ViewIds.addPayment).visibility = View.VISIBLE
                findViewById<ImageView>(ViewIds.walletIcon).visibility = View.GONE
                findViewById<TextView>(ViewIds.cardName).visibility = View.GONE
                findViewById<RelativeLayout>(ViewIds.walletText).visibility = View.GONE
            } else {
                findViewById<TextView>(ViewIds.addPayment).visibility = View.GONE
                findViewById<ImageView>(ViewIds.walletIcon).visibility = View.VISIBLE
            }
            value?.let { item ->
                findViewById<TextView>(ViewIds.cardName).setCompoundDrawablesWithIntrinsicBounds(item.getIcon(context), null, null, null)
                findViewById<TextView>(ViewIds.cardName).visibility = View.VISIBLE
                when (item.getPaymentType()) {
                    PaymentItem.PaymentType.CARD -> {
                        findViewById<RelativeLayout>(ViewIds.walletText).visibility = View.GONE
                        findViewById<TextView>(ViewIds.cardName).visibility = View.VISIBLE
                        findViewById<ImageView>(ViewIds.walletIcon).visibility = View.GONE
                        // For a card, only the title is shown; getLabel is not used.
                        findViewById<TextView>(ViewIds.cardName).text = item.getTitle(selectorSize, context)
                    }
                    PaymentItem.PaymentType.WALLET, PaymentItem.PaymentType.NEW_WALLET -> {
                        findViewById<TextView>(ViewIds.cardName).visibility = View.GONE
                        findViewById<RelativeLayout>(ViewIds.walletText).visibility = View.VISIBLE
                        findViewById<ImageView>(ViewIds.walletIcon).visibility = View.VISIBLE

                        findViewById<TextView>(ViewIds.walletName).text = item.getTitle(selectorSize, context)
                        // A null label leaves the balance view empty.
                        findViewById<TextView>(ViewIds.walletBalance).text = item.getLabel(context)
                    }
                }
            }
            // This forces the caret to show after every assignment, including null. To hide the
            // caret, set caretVisibility after setting paymentItem.
            findViewById<ImageView>(ViewIds.caret).visibility = View.VISIBLE
            invalidate()
        }

}
