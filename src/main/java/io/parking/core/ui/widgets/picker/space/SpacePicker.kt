/*
 * Lists a zone's spaces as pills, narrowed by a typed prefix and with one number highlighted.
 * setText either sets that prefix or marks the chosen number, then redraws.
 */
package io.parking.core.ui.widgets.picker.space

import android.content.Context
import android.util.AttributeSet
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.data.space.Space
import io.parking.core.ui.widgets.pickerview.PickerView
import io.parking.core.ui.widgets.pickerview.SearchablePicker

/**
 * The zone's spaces whose number starts with the typed text. Without a filter the row ends in a
 * pill that closes it, for the next page of spaces.
 */
class SpacePicker(context: Context, attrs: AttributeSet?) : PickerView(context, attrs), SearchablePicker {

    private var items: List<Space> = emptyList()
    private var listener: PickerListener<Space>? = null
    private var filter = ""
    private var chosen: String? = null

    val hasFilter: Boolean
        get() = filter.isNotEmpty()

    fun setItems(items: List<Space>?) {
        this.items = items ?: emptyList()
        update()
    }

    fun setListener(listener: PickerListener<Space>) {
        this.listener = listener
    }

    override fun setText(text: String, highlight: Boolean) {
        // highlight decides which field the text goes to, and the other field keeps its value.
        if (highlight) chosen = text else filter = text
        update()
    }

    private fun update() {
        // A case-insensitive prefix match: filter "1" keeps "12" and "105" but not "A1", and an
        // empty filter keeps all. Highlighting needs an exact, case-sensitive match.
        val pills = items.filter { it.number.startsWith(filter, true) }
                .map { space -> Pill(space.number, space.number == chosen) { listener?.onItemSelected(space) } }
        showPills(if (hasFilter) pills else pills + Pill(resources.getString(R.string.picker_more)) { listener?.onDismiss() })
    }
}
