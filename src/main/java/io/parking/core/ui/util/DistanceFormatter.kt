/*
 * Formats a distance in metres as feet and miles, or as metres and kilometres, using the default
 * locale. It also passes end times on to FormatUtils.
 */
package io.parking.core.ui.util

import android.content.Context
import io.parking.core.ui.formatting.FormatUtils
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import java.util.Locale

object DistanceFormatter {

    /**
     * 1 metre is 3.28084 feet, so at 5280 feet per mile the switch falls near 1609 m: 1609 m gives
     * "5279 ft" and 1610 m gives "1.0 mi".
     */
    private const val FEET_PER_METRE = 3.28084f
    private const val FEET_PER_MILE = 5280f

    /**
     * Metres as feet, or as miles from a mile on: 150 → "492 ft", 2000 → "1.2 mi".
     */
    fun formatImperial(distance: Float): String {
        val feet = distance * FEET_PER_METRE
        // The default locale picks the decimal separator, so with a German default this shows "1,2
        // mi".
        return if (feet < FEET_PER_MILE) String.format(Locale.getDefault(), "%.0f ft", feet)
        else String.format(Locale.getDefault(), "%.1f mi", feet / FEET_PER_MILE)
    }

    /**
     * Metres as metres, or as kilometres from a kilometre on: 150 → "150 m", 2000 → "2.0 km".
     */
    fun formatMetric(distance: Float): String =
        if (distance < 1000) String.format(Locale.getDefault(), "%.0f m", distance)
        else String.format(Locale.getDefault(), "%.1f km", distance / 1000)

    /**
     * The time of day a session ends, in its zone's time zone.
     */
    fun formatEndTime(endTime: OffsetDateTime, context: Context, zoneId: ZoneId): String =
        FormatUtils.formatClockTime(context, endTime, zoneId)
}
