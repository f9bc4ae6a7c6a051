/*
 * Checks that ZoneListAdapter orders zones by ascending distance, fills each row's number, name
 * and distance text, and emits the bound zone on clickSubject when a row is clicked. Every
 * assertion inflates a fresh holder into a themed parent, sets the distance flag, then binds it at
 * a position.
 */
package io.parking.core.ui.bottomsheet

import android.app.Application
import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import android.widget.TextView
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.data.zone.Zone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "en-rUS")
class ZoneListAdapterTest {

    /**
     * Builds a zone whose number is "10" plus the id and whose name is "Zone " plus the id, so id
     * 3 gives "103" and "Zone 3"; only the distance differs between zones.
     */
    private fun zone(id: Long, distance: Float) = Zone(id, "10$id", "Zone $id", "multi", "America/New_York", null, distance,
        Zone.Location(39.1, -84.5, null, null, null, null), Zone.Settings(true, true, false))

    @Test
    fun rowsAreSortedByDistanceShowItAndReportTheirClicks() {
        val adapter = ZoneListAdapter("Zone")
        // Subscribes before any click so the observer records the emission.
        val clicked = adapter.clickSubject.test()
        // Distances 2000, 0 and 150 sort as 0, 150, 2000, which puts the ids in the order 2, 3, 1.
        adapter.updateZones(listOf(zone(1, 2000f), zone(2, 0f), zone(3, 150f)))
        // The theme wrapper lets the row layout resolve app theme attributes while it inflates.
        val parent = FrameLayout(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))

        // setShowDistance runs before binding because the bound distance text depends on it.
        fun row(position: Int, showDistance: Boolean) = adapter.onCreateViewHolder(parent, 0).also {
            adapter.setShowDistance(showDistance)
            adapter.onBindViewHolder(it, position)
        }.view
        fun text(position: Int, id: Int, showDistance: Boolean = true) = row(position, showDistance).findViewById<TextView>(id).text.toString()

        assertEquals(listOf(2L, 3L, 1L), adapter.zones.map { it.id })
        assertEquals("Zone 103", text(1, R.id.textZoneNumber))
        assertEquals("Zone 3", text(1, R.id.textZoneName))
        // Feet in the US, miles from a mile on; no distance when it is 0 or hidden.
        assertEquals("492 ft", text(1, R.id.textZoneDistance))
        // Position 2 is zone 1: 2000 / 1609.344 = 1.24, shown as "1.2 mi".
        assertEquals("1.2 mi", text(2, R.id.textZoneDistance))
        assertEquals("", text(0, R.id.textZoneDistance))
        assertEquals("", text(2, R.id.textZoneDistance, false))

        // Position 2 holds zone 1, the farthest, so that is the id the click must emit.
        row(2, true).performClick()
        clicked.assertValue { it.id == 1L }
    }
}
