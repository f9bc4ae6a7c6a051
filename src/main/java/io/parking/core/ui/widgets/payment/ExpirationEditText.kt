/*
 * Formats card expiry input as the user types: a watcher reduces the text to its first four digits
 * and puts a slash after the second.
 */
package io.parking.core.ui.widgets.payment

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText

/**
 * Card expiry entry: takes up to four digits and shows them as "MM/YY", the slash put in as the
 * third digit is typed.
 */
class ExpirationEditText : TextInputEditText {
    constructor(ctx: Context) : super(ctx)

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs)

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        keyListener = DigitsKeyListener.getInstance("0123456789/")
        // Five characters fit MM/YY exactly.
        filters = arrayOf(InputFilter.LengthFilter(5))
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // For example, typing 1, 2, 3 yields "12/3", and deleting back to "12/" yields
                // "12", since the slash only appears before a third digit.
                val digits = s.filter { it.isDigit() }.take(4)
                val formatted = if (digits.length > 2) "${digits.substring(0, 2)}/${digits.substring(2)}" else digits.toString()
                // replace fires this watcher again, and the equality check ends that second pass,
                // which finds the text already formatted.
                if (formatted != s.toString()) s.replace(0, s.length, formatted)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }
}
