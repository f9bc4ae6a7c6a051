/*
 * Shows a rate's shortcuts as pills and keeps highlighted the pill whose duration equals the
 * current one. A tap or select() sets that duration, redraws, then tells the listener.
 */
package io.parking.core.ui.widgets.picker.shortcut

import android.content.Context
import android.util.AttributeSet
import io.parking.core.data.rate.Rate
import io.parking.core.ui.widgets.pickerview.PickerView

/**
 * The rate's preset durations; the one matching the chosen duration is highlighted.
 */
class ShortcutPicker(context: Context, attrs: AttributeSet?) : PickerView(context, attrs) {

    private var items: List<Rate.Shortcut> = emptyList()
    private var listener: PickerListener<Rate.Shortcut>? = null
    private var duration: Long? = null

    fun setItems(items: List<Rate.Shortcut>?) {
        this.items = items ?: emptyList()
        update()
    }

    fun setListener(listener: PickerListener<Rate.Shortcut>) {
        this.listener = listener
    }

    fun setDuration(duration: Long) {
        this.duration = duration
        update()
    }

    fun clearSelection() {
        duration = null
        update()
    }

    /**
     * Chooses the shortcut at index, as a tap on it does.
     */
    fun select(index: Int) {
        // An index outside the list does nothing.
        items.getOrNull(index)?.let { choose(it) }
    }

    private fun choose(shortcut: Rate.Shortcut) {
        setDuration(shortcut.duration)
        listener?.onItemSelected(shortcut)
    }

    private fun update() {
        // The pill text falls back from label to name to the raw duration, and with duration null
        // no pill is highlighted. The tap lambdas read listener when tapped, so setListener needs
        // no redraw.
        showPills(items.map { Pill(it.label ?: it.name ?: it.duration.toString(), it.duration == duration) { choose(it) } })
    }
}
