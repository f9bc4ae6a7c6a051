/*
 * A card-number field that accepts only digits, up to 20 of them. After each edit, it detects the
 * card type and shows that type's icon. It groups the digits by adding extra drawn width after
 * some characters, so the text holds no separator characters.
 */
package io.parking.core.ui.widgets.payment

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText
import io.parking.core.ui.wallet.payments.CardType
import io.parking.core.ui.wallet.payments.fromCardNumber

class CreditCardEditText : TextInputEditText {
    constructor(ctx: Context) : super(ctx) {
        inputType = InputType.TYPE_CLASS_NUMBER
        addTextChangedListener(DigitGroupingWatcher(this))
        filters = arrayOf(
                InputFilter.LengthFilter(20)
        )
        keyListener = DigitsKeyListener.getInstance("0123456789")
    }

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        inputType = InputType.TYPE_CLASS_NUMBER
        addTextChangedListener(DigitGroupingWatcher(this))
        filters = arrayOf(
                InputFilter.LengthFilter(20)
        )
        keyListener = DigitsKeyListener.getInstance("0123456789")
    }

    /**
     * The initial value does not run the setter, so no icon is shown until the first detected type
     * differs from OTHER.
     */
    var cardType: CardType = CardType.OTHER
        set(value) {
            field = value
            setCompoundDrawablesWithIntrinsicBounds(0, 0, field.icon, 0)
        }

    /**
     * The gap width is the width of one "x" in this field's paint, truncated to an int.
     */
    val cardPaddingSize: Int = paint.measureText("x").toInt()

    private class DigitGroupingWatcher(private val editText: CreditCardEditText) : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val cardType: CardType = fromCardNumber(editText.text.toString())
            // The type is reassigned only when it changes, which avoids resetting the drawable on
            // every keystroke.
            if (cardType != editText.cardType) {
                editText.cardType = cardType
            }
            // Types without a pattern get no spacing at all, and any old spans are left in place.
            cardType.formatPattern?.let { pattern -> applySpacing(s, editText.cardPaddingSize, pattern) }
        }

        // In the pattern, '#' marks a digit and any other character marks a gap. spaceCount counts
        // the gaps used so far, so index + spaceCount is the position in the pattern. For example,
        // with pattern "##-##" and text "1234", index 2 meets '-', so a span goes on character 1
        // and 12 34 is drawn.
        fun applySpacing(ccNumber: Editable, paddingSize: Int, pattern: String) {
            // Old spans are cleared first, so spacing is rebuilt from scratch after each edit.
            ccNumber.getSpans(0, ccNumber.length, SpacingSpan::class.java).forEach {
                ccNumber.removeSpan(it)
            }
            var spaceCount = 0
            ccNumber.forEachIndexed { index, c ->
                if((index + spaceCount) < pattern.length && pattern[index + spaceCount] != '#'){
                    ccNumber.setSpan(SpacingSpan(paddingSize), index - 1, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spaceCount++
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }
}
