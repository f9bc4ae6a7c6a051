/*
 * Turns two timestamps into display strings: a clock-style countdown and a session length in
 * minutes.
 */
package io.parking.core.ui

import android.content.Context
import io.parking.core.ui.formatting.FormatUtils
import io.parking.core.ui.util.DefaultStrings
import org.threeten.bp.Duration
import org.threeten.bp.OffsetDateTime

/**
 * The time left until the end, as hours, minutes and seconds: "1:05:09"; "0:00:00" once it has passed.
 */
fun formatTimeUntil(now: OffsetDateTime, context: Context, endTime: OffsetDateTime): String {
    // Negative durations are clamped to zero. Example: 3909 s gives 3909/3600 = 1, 3909/60 % 60 =
    // 5 and 3909 % 60 = 9, so the result is 1:05:09.
    val seconds = Duration.between(now, endTime).seconds.coerceAtLeast(0)
    // Hours do not wrap, so 27 hours show as 27:00:00.
    return String.format(DefaultStrings.getLocale(context), "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
}

/**
 * How long a session lasted: "2 h 0 min", "45 min".
 */
fun formatSessionTime(start: OffsetDateTime, context: Context, end: OffsetDateTime): String =
    FormatUtils.formatMinutes(context, Duration.between(start, end).toMinutes())
