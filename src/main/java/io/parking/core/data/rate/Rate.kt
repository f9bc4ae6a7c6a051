/*
 * Gson model of a zone's rate; hasShortcuts and hasValidRates decide from its fields whether any
 * parking can be bought.
 */
package io.parking.core.data.rate

import com.google.gson.annotations.SerializedName
import org.threeten.bp.OffsetDateTime

/**
 * A zone's price: per hour between min and max minutes, and shortcuts (fixed durations with
 * their own fee). A shortcuts-only rate offers the shortcuts alone. createdAt and timezone place
 * the start of parking.
 */
data class Rate(
    val currency: String,
    @SerializedName("per_hour") val perHour: Float,
    @SerializedName("min_minutes") val minMinutes: Long,
    @SerializedName("max_minutes") val maxMinutes: Long,
    @SerializedName("shortcuts_only") val isShortcutsOnly: Boolean,
    val shortcuts: List<Shortcut>?,
    @SerializedName("created_at") val createdAt: OffsetDateTime,
    val timezone: String
) {
    data class Shortcut(
        val name: String?,
        val label: String?,
        val description: String?,
        val duration: Long,
        @SerializedName("parking_fee") val parkingFee: Float
    )

    /**
     * False for both a null and an empty list. In hasValidRates && binds before ||, so any
     * shortcut is enough on its own. Without shortcuts, perHour 2.0 with minMinutes 30 and
     * maxMinutes 120 passes, while maxMinutes 20 with minMinutes 30 fails.
     */
    val hasShortcuts: Boolean get() = !shortcuts.isNullOrEmpty()

    /** Whether anything can be bought: a shortcut, or (unless shortcuts-only) a priced range of minutes. */
    val hasValidRates: Boolean
        get() = hasShortcuts || !isShortcutsOnly && perHour > 0 && maxMinutes > 0 && maxMinutes >= minMinutes
}
