/*
 * Reads build-specific map settings from resources on each call, so nothing is cached; numbers are
 * stored as strings and parsed here.
 */
package io.parking.core.ui.map.preferences

import android.content.Context
import com.passportparking.mobile.cincyezpark.R
import javax.inject.Inject

/**
 * The app's map and region settings, from its resources: where the map starts, the region cards are added
 * in, the citation page, and whether the nearby zones sheet is shown.
 */
class MapPreferences @Inject constructor(private val context: Context) {

    val region: String
        get() = context.getString(R.string.map_region)

    fun showNearbyZones(): Boolean = context.resources.getBoolean(R.bool.map_use_metric)

    fun distanceUnit(): String = context.getString(R.string.map_distance_unit)

    /**
     * (latitude, longitude) the map and the nearby zones start from before a location is known.
     */
    fun getDefaultCenter(): Pair<Double, Double> =
        Pair(context.getString(R.string.map_default_latitude).toDouble(), context.getString(R.string.map_default_longitude).toDouble())

    fun getDefaultZoom(): Double = context.getString(R.string.map_default_zoom).toDouble()

    /**
     * An empty resource means the build has no citation page, and the result is null.
     */
    fun getCitationUrl(): String? = context.getString(R.string.citation_url).ifEmpty { null }
}
