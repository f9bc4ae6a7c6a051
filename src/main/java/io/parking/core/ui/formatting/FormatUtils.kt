/*
 * Formats money, durations and clock times for display, all in the locale DefaultStrings gives;
 * formatDuration combines formatMinutes and formatClockTime into a length and its end time.
 */
package io.parking.core.ui.formatting

import android.content.Context
import android.text.format.DateFormat
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.util.DefaultStrings
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import java.text.NumberFormat
import java.util.Currency

object FormatUtils {

    /**
     * A parking duration and its end: for 90 minutes from 16:00 in the rate's time zone,
     * ("1 h 30 min", "17:30").
     */
    fun formatDuration(context: Context, duration: Long, createdAt: OffsetDateTime, timezone: String): Pair<CharSequence?, CharSequence?> =
        Pair(formatMinutes(context, duration), formatClockTime(context, createdAt.plusMinutes(duration), ZoneId.of(timezone)))

    /**
     * The amount in the given ISO 4217 currency, written for the device's locale: 2.5, "USD" → "$2.50".
     */
    fun formatCurrency(amount: Float, currency: String, context: Context): String {
        val format = NumberFormat.getCurrencyInstance(DefaultStrings.getLocale(context))
        // Currency.getInstance throws IllegalArgumentException for an unknown code, and setting
        // the currency also sets the fraction digits, for example two for USD.
        format.currency = Currency.getInstance(currency)
        return format.format(amount)
    }

    /**
     * 90 gives duration_hours_minutes with 1 and 30, 60 gives it with 1 and 0, and 45 gives
     * duration_minutes with 45.
     */
    internal fun formatMinutes(context: Context, minutes: Long): String =
        if (minutes >= 60) context.getString(R.string.duration_hours_minutes, minutes / 60, minutes % 60)
        else context.getString(R.string.duration_minutes, minutes)

    /**
     * The time of day of the instant in the zone, in the device's 12 or 24 hour style.
     */
    internal fun formatClockTime(context: Context, time: OffsetDateTime, zone: ZoneId): String =
        time.atZoneSameInstant(zone).format(DateTimeFormatter.ofPattern(if (DateFormat.is24HourFormat(context)) "H:mm" else "h:mm a", DefaultStrings.getLocale(context)))
}
