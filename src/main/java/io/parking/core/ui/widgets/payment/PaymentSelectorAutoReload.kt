/*
 * Provides a RelativeLayout that shows the auto-reload state of one payment method and inflates
 * its own layout when created. The constructor reads an optional enum attribute into
 * displayLength, which later decides how long the method label is. Assigning paymentItem restyles
 * the child views: an info icon for a valid item, or a warning icon for a null or invalid one.
 * Tapping that icon opens a dialog through showDialog. Because displayLength is only read in the
 * constructor, it stays fixed for the life of each instance.
 */
package io.parking.core.ui.widgets.payment

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import dialog.DialogBuilder
import display.DisplayLength
import io.parking.core.R
import model.PaymentItem
import styles.Styleables
import util.ResourceUtils

class PaymentSelectorAutoReload : RelativeLayout {
    /**
     * Read only when labelling the payment method, and stays SHORT unless the XML attribute is
     * present.
     */
    private var displayLength: DisplayLength = DisplayLength.SHORT

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.payment_selector_auto_reload, this)
        // Index 0 is the first entry of Styleables.paymentSelectorAutoReload. Only this
        // two-argument constructor exists, so the view has to be created with an AttributeSet.
        context.theme.obtainStyledAttributes(
            attrs,
            Styleables.paymentSelectorAutoReload,
            0, 0
        ).apply {
            try {
                if (hasValue(0)) {
                    val enumIndex = getInt(0, 0)
                    // Throws if the attribute holds an index outside DisplayLength.
                    displayLength = DisplayLength.entries[enumIndex]
                }
            } finally {
                // Runs in finally so the TypedArray is recycled even when the enum lookup throws.
                recycle()
            }
        }
    }

    /**
     * Each assignment rebuilds the icons and the label from the new value alone, so assigning the
     * same item again just repeats the same styling.
     */
    var paymentItem: PaymentItem? = null
        set(value) {
            field = value

            // The auto-reload icon is shown and tinted primary for every value, including null.
            findViewById<View>(R.id.autoreload).visibility = VISIBLE

            findViewById<ImageView>(R.id.autoreload).apply {
                imageTintList =
                    ColorStateList.valueOf(ResourceUtils.getColor(resources, R.color.primary))
            }

            // A null item and an item whose isValid() does not return true both take this branch,
            // which also hides payment_method.
            if (paymentItem == null || paymentItem?.isValid() != true) {
                // Show warning.
                findViewById<ImageView>(R.id.autoreload_info).apply {
                    imageTintList =
                        ColorStateList.valueOf(
                            ResourceUtils.getColor(
                                resources,
                                R.color.secondary
                            )
                        )
                    setImageResource(R.drawable.ic_alert_warn)
                    // The listener captures only the selector and this icon, not the item, so the
                    // dialog text does not depend on which item was set.
                    setOnClickListener { v -> showWarningDialog(this@PaymentSelectorAutoReload, this, v) }
                }

                findViewById<View>(R.id.payment_method).visibility = GONE
            } else {
                // The icon is put on the start side of payment_method before the type check, so it
                // is set even for types whose view is then hidden.
                paymentItem?.let { item: PaymentItem ->
                    // Show info.
                    findViewById<ImageView>(R.id.autoreload_info).apply {
                        imageTintList =
                            ColorStateList.valueOf(
                                ResourceUtils.getColor(
                                    resources,
                                    R.color.neutral_darkest
                                )
                            )
                        setImageResource(R.drawable.ic_alert_info)
                        setOnClickListener { v -> showInfoDialog(this@PaymentSelectorAutoReload, this, v) }
                    }

                    findViewById<TextView>(R.id.payment_method).apply {
                        setCompoundDrawablesWithIntrinsicBounds(
                            item.getIcon(this@PaymentSelectorAutoReload.context),
                            null,
                            null,
                            null
                        )
                    }
                    // Only CARD, GOOGLEPAY and PAYPAL show the view with their label; other types
                    // hide it.
                    findViewById<View>(R.id.payment_method).visibility = VISIBLE
                    // For example, a CARD item with displayLength LONG gets its text from
                    // getLabel(LONG, context), while any type outside the three listed leaves
                    // payment_method GONE.
                    when (item.methodType) {
                        PaymentItem.PaymentMethodType.CARD, PaymentItem.PaymentMethodType.GOOGLEPAY, PaymentItem.PaymentMethodType.PAYPAL -> {
                            findViewById<View>(R.id.payment_method).visibility = VISIBLE
                            findViewById<TextView>(R.id.payment_method).text =
                                item.getLabel(displayLength, context)
                        }

                        else -> {
                            findViewById<View>(R.id.payment_method).visibility = GONE
                        }
                    }
                }
            }

            // Requests a redraw once every child view has been updated.
            invalidate()
        }

    /**
     * Both dialog helpers use the same title string and differ only in the message. The ImageView
     * supplies the resources, and v is not read.
     */
    private fun showWarningDialog(selector: PaymentSelectorAutoReload, view: ImageView, v: View) {
        selector.showDialog(
            view.resources?.getString(R.string.payment_selector_warning_title),
            view.resources?.getString(R.string.payment_selector_warning_message)
        )
    }

    private fun showInfoDialog(selector: PaymentSelectorAutoReload, view: ImageView, v: View) {
        selector.showDialog(
            view.resources?.getString(R.string.payment_selector_warning_title),
            view.resources?.getString(R.string.payment_selector_payment_message)
        )
    }

    /**
     * Does nothing if context is null. Otherwise it shows a dialog with a single OK button that
     * closes it.
     */
    private fun PaymentSelectorAutoReload.showDialog(title: String?, message: String?) {
        context?.let { context ->
            DialogBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, ::dismissDialog)
                .show()
        }
    }

    /**
     * Matches the (DialogInterface, Int) button-listener shape so it can be passed as a function
     * reference, and which is ignored.
     */
    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
