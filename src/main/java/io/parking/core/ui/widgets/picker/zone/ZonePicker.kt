/*
 * Turns the zone options of a ZonePickerAdapter into pills. Each setter updates the adapter or a
 * flag and redraws, and every redraw also hands the listener the first option, or null when there
 * is none. Typed text goes to the adapter as entry text, while highlighted text only marks a pill.
 */
package io.parking.core.ui.widgets.picker.zone

import android.content.Context
import android.util.AttributeSet
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.pickerview.PickerView
import io.parking.core.ui.widgets.pickerview.SearchablePicker

/**
 * Nearby and recent zones as pills, following the typed zone number. Without location, the row
 * ends in a pill that asks for it. Each change tells the listener which option leads.
 */
class ZonePicker(context: Context, attrs: AttributeSet?) : PickerView(context, attrs), SearchablePicker {

    interface Listener {
        fun onZoneSelected(item: ZonePickerAdapter.ZoneOption)
        fun onAddZone()
        fun onAddZoneOption(item: ZonePickerAdapter.ZoneOption?)
        fun onDismiss()
    }

    private val adapter = ZonePickerAdapter()
    private var listener: Listener? = null
    private var locationEnabled = false
    private var chosen: String? = null

    fun setListener(listener: Listener) {
        this.listener = listener
        // Redrawing here gives the new listener the current leading option at once.
        update()
    }

    fun setLocationEnabled(enabled: Boolean) {
        locationEnabled = enabled
        update()
    }

    fun setNearbyZones(zones: List<Zone>) {
        adapter.nearbyZones = zones
        update()
    }

    fun setRecentZones(zones: List<Zone>) {
        adapter.recentZones = zones
        update()
    }

    fun setZoneEntryText(text: String?) {
        adapter.entryText = text ?: ""
        // Typing drops the highlight, so a stale chosen title cannot light a pill.
        chosen = null
        update()
    }

    override fun setText(text: String, highlight: Boolean) {
        if (highlight) {
            chosen = text
            update()
        } else {
            setZoneEntryText(text)
        }
    }

    private fun update() {
        val options = adapter.options()
        // Only options with a zone can be highlighted, and they are matched by title.
        val pills = options.map { option -> Pill(option.title, option.zone != null && option.title == chosen) { listener?.onZoneSelected(option) } }
        showPills(if (locationEnabled) pills else pills + Pill(resources.getString(R.string.picker_use_location)) { listener?.onAddZone() })
        // Runs after every redraw, even when the leading option is unchanged.
        listener?.onAddZoneOption(options.firstOrNull())
    }
}
