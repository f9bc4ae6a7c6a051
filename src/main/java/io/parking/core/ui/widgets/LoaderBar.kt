/*
 * A horizontal progress bar that runs indeterminately until done() switches it to a full bar and
 * fades it out.
 */
package io.parking.core.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar

/**
 * A thin running bar shown while a screen loads its next step.
 */
class LoaderBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs, 0, android.R.style.Widget_ProgressBar_Horizontal) {

    init {
        isIndeterminate = true
    }

    fun hide() {
        visibility = View.GONE
    }

    /**
     * The step has loaded: the bar fills, then fades away.
     */
    fun done() {
        isIndeterminate = false
        progress = max
        animate().alpha(0f).withEndAction {
            hide()
            // Restores full opacity after hiding, so the bar is not left at alpha 0 the next time
            // it is made visible.
            alpha = 1f
        }
    }
}
