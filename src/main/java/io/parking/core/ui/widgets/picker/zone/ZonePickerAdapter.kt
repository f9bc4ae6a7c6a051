/*
 * Keeps the zone lists and the typed text as mutable fields and builds a new option list from them
 * on every options() call, so callers set nearbyZones, recentZones and entryText first and then
 * read options(); nothing is cached between calls.
 */
package io.parking.core.ui.widgets.picker.zone

import io.parking.core.data.zone.Zone

/**
 * Turns the nearby and recent zones into the picker's options: those whose number starts with the
 * typed text, nearby ones first. A typed number that matches none is offered as a search.
 */
class ZonePickerAdapter {

    enum class ZoneType {
        TYPE_NEARBY, TYPE_RECENT, TYPE_NO_NEARBY
    }

    class ZoneOption(val type: ZoneType, val zone: Zone?, val title: String)

    var nearbyZones: List<Zone> = emptyList()
    var recentZones: List<Zone> = emptyList()
    var entryText = ""

    fun options(): List<ZoneOption> {
        val nearby = nearbyZones.filter { it.number.startsWith(entryText) }
        // A zone that is both nearby and recent is kept only once, as nearby, matched by id rather
        // than by number.
        val recent = recentZones.filter { zone -> zone.number.startsWith(entryText) && nearby.none { it.id == zone.id } }
        val options = nearby.map { ZoneOption(ZoneType.TYPE_NEARBY, it, it.number) } +
                recent.map { ZoneOption(ZoneType.TYPE_RECENT, it, it.number) }
        // Empty text matches every zone, so the search option appears only when something is
        // typed; e.g. nearby "101", no recent zones and text "9" give one TYPE_NO_NEARBY option
        // titled "9" with a null zone.
        return if (options.isEmpty() && entryText.isNotEmpty()) listOf(ZoneOption(ZoneType.TYPE_NO_NEARBY, null, entryText)) else options
    }
}
