/*
 * Gives pressed and disabled feedback by changing the whole view's alpha.
 */
package io.parking.core.ui.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * A button drawn at half opacity while pressed or disabled.
 */
class AlphaButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {

    /**
     * The view system calls this whenever drawable state such as pressed or enabled changes, so
     * alpha follows every change.
     */
    override fun drawableStateChanged() {
        super.drawableStateChanged()
        alpha = if (isPressed || !isEnabled) 0.5f else 1f
    }
}
