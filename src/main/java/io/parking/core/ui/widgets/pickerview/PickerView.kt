/*
 * Subclasses turn their options into Pill objects and call showPills whenever the options or the
 * choice change. Each call rebuilds the row from nothing, so the buttons keep no state between
 * calls and a moved highlight needs a new showPills call. The title sits above a
 * HorizontalScrollView that wraps the row, and it stays hidden until setTitle gets non-empty text.
 * PickerListener gives callers one callback for a chosen item and one for a dismissal.
 */
package io.parking.core.ui.widgets.pickerview

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.setVisible

/**
 * A title over a row of pills that scrolls sideways. A picker fills the row with one pill per
 * option; a tap on a pill runs its action, and a highlighted pill shows the current choice.
 */
abstract class PickerView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface PickerListener<T> {
        fun onItemSelected(item: T)
        fun onDismiss()
    }

    class Pill(val label: String, val highlighted: Boolean = false, val action: () -> Unit)

    private val titleView = TextView(context)
    private val row = LinearLayout(context)

    /**
     * Child order is fixed here: the title first, then the scroll view holding the row; later code
     * reaches both only through the fields.
     */
    init {
        orientation = VERTICAL
        /**
         * Hidden from the start, so a picker that never gets a title shows no blank line above its
         * pills.
         */
        titleView.visibility = GONE
        addView(titleView)
        addView(HorizontalScrollView(context).apply { addView(row) })
    }

    fun setTitle(title: String?) {
        titleView.text = title
        titleView.setVisible(!title.isNullOrEmpty())
    }

    protected fun showPills(pills: List<Pill>) {
        // Dropping the old buttons also drops their click listeners, so actions from an earlier
        // option list can't run.
        row.removeAllViews()
        pills.forEach { pill ->
            val button = Button(context)
            button.text = pill.label
            button.isSelected = pill.highlighted
            button.setTextColor(ContextCompat.getColor(context, if (pill.highlighted) R.color.onAccent else R.color.textColor))
            button.setBackgroundColor(ContextCompat.getColor(context, if (pill.highlighted) R.color.colorAccent else R.color.unselectedRadioButton))
            // Each button runs the action captured for its own pill; showPills never changes the
            // highlight, so the action must lead to another showPills call for the highlight to
            // move.
            button.setOnClickListener { pill.action() }
            row.addView(button, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                // A gap of 8dp converted to pixels and truncated; e.g. at density 2.0 it is 16px,
                // at 1.5 it is 12px.
                marginEnd = (8 * resources.displayMetrics.density).toInt()
            })
        }
    }
}
