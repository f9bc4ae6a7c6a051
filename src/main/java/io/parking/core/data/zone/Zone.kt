/*
 * Gson models for zone responses: a Zone with nested Location and Settings, the Notification
 * notices, and ZoneAvailability. @SerializedName maps the snake_case JSON keys. distance is a var
 * so ZoneRepository can overwrite it after parsing.
 */
package io.parking.core.data.zone

import com.google.gson.annotations.SerializedName

/**
 * A parking zone. type "single" parks by space, others by vehicle; distance is in metres from the
 * searched point.
 */
data class Zone(
    val id: Long,
    val number: String,
    val name: String?,
    val type: String?,
    @SerializedName("time_zone") val timeZone: String,
    val info: String?,
    var distance: Float,
    val location: Location,
    val settings: Settings
) {
    /**
     * lat and lng are in degrees; ZoneRepository passes them to Location.distanceBetween.
     */
    data class Location(val lat: Double, val lng: Double, val address: String?, val city: String?, val state: String?, val cc: String?)

    data class Settings(
        @SerializedName("show_in_map") val showInMap: Boolean,
        @SerializedName("extensions_enabled") val extensionsEnabled: Boolean,
        @SerializedName("alpha_numeric_spaces_enabled") val alphaNumericSpacesEnabled: Boolean
    )
}

/**
 * A notice shown with a zone or space; a required one must be read before parking.
 */
data class Notification(var message: String, val required: Boolean)

/**
 * Open state of a zone. Unlike SpaceAvailability, it is not a Room entity and holds a plain List.
 */
data class ZoneAvailability(@SerializedName("is_open") val isOpen: Boolean, val notifications: List<Notification>?)
