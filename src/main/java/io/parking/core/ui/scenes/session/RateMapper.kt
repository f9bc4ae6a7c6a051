/*
 * Turns a rate into picker steps and shortcuts: toPickerRate checks the rate, lists the durations
 * and prices each one pro rata from the hourly price. For example, 2.00 per hour for 45 minutes
 * gives 1.50.
 */
package io.parking.core.ui.scenes.session

import io.parking.core.data.rate.Rate
import io.passportlabs.ui.ratepicker.PickerRate
import kotlin.math.roundToLong

/**
 * A rate as the rate picker takes it: a step every STEP_MINUTES from the rate's minimum to its
 * maximum, each with the fee for that time, and the rate's shortcuts.
 */
object RateMapper {

    const val STEP_MINUTES = 15L

    /**
     * Throws IllegalArgumentException for a rate with no priced range of minutes.
     */
    fun toPickerRate(rate: Rate): PickerRate {
        require(!rate.isShortcutsOnly && rate.perHour > 0 && rate.minMinutes > 0 && rate.maxMinutes >= rate.minMinutes) { "No priced range in $rate" }
        // For 30 to 75 minutes the steps are 30, 45 and 60, then 75 is appended, since until
        // leaves the maximum out; equal bounds give a single step.
        val durations = (rate.minMinutes until rate.maxMinutes step STEP_MINUTES) + rate.maxMinutes
        return PickerRate(durations.map { PickerRate.Step(it, fee(rate, it)) }, rate.shortcuts.orEmpty().map { toPickerShortcut(it) })
    }

    fun toPickerShortcut(shortcut: Rate.Shortcut) = PickerRate.Shortcut(shortcut.duration, shortcut.parkingFee)

    /**
     * The hourly price for the minutes, in whole cents.
     */
    private fun fee(rate: Rate, minutes: Long) = (rate.perHour * minutes / 60 * 100).roundToLong() / 100F
}
