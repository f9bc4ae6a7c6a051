/*
 * Checks that RateMapper.toPickerRate turns a Rate into duration steps with prorated totals and
 * keeps its shortcuts, and that it refuses a shortcuts-only rate.
 */
package io.parking.core.ui.scenes.session

import io.parking.core.data.rate.Rate
import io.passportlabs.ui.ratepicker.PickerRate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset

class RateMapperTest {

    private fun rate(min: Long, max: Long, shortcutsOnly: Boolean = false) = Rate("USD", 2.5F, min, max, shortcutsOnly,
            listOf(Rate.Shortcut("1h", "1 hour", null, 60, 2.5F)), OffsetDateTime.of(2026, 1, 1, 8, 0, 0, 0, ZoneOffset.UTC), "UTC")

    @Test
    fun stepsRunFromTheMinimumToTheMaximumWithTheirFees() {
        val picker = RateMapper.toPickerRate(rate(20, 70))
        // Steps start at the 20-minute minimum, go up by 15, and the last one is capped at the
        // 70-minute maximum.
        assertEquals(listOf(20L, 35L, 50L, 65L, 70L), picker.steps.map { it.durationMinutes })
        // Totals prorate 2.5 per 60 minutes and round to cents: 20 minutes gives 0.833, shown as
        // 0.83, and 70 minutes gives 2.917, shown as 2.92.
        assertEquals(listOf(0.83F, 1.46F, 2.08F, 2.71F, 2.92F), picker.steps.map { it.total })
        // Each shortcut keeps only its duration and price.
        assertEquals(listOf(PickerRate.Shortcut(60, 2.5F)), picker.shortcuts)
    }

    /**
     * With shortcutsOnly true, toPickerRate throws IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException::class)
    fun aShortcutsOnlyRateHasNoSteps() {
        RateMapper.toPickerRate(rate(20, 70, shortcutsOnly = true))
    }
}
