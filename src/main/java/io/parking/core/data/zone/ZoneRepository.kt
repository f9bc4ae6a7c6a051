/*
 * Every public method sends a ZoneService call through load, which wraps it in
 * NetworkUnboundResource and returns LiveData of Resource. The three-argument getNearbyZones also
 * maps each emission and rewrites the zones' distance fields in place.
 */
package io.parking.core.data.zone

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse

/**
 * Zones straight from the server (nothing is cached).
 */
class ZoneRepository internal constructor(private val service: ZoneService, private val appExecutors: AppExecutors) {

    fun getZoneByNumber(number: String) = load { service.getZoneByNumber(number) }

    /** Map zones near the location, nearest first. */
    fun getNearbyZones(location: Location) = load { service.getNearbyZones(location.latitude, location.longitude) }

    /**
     * Map zones within searchRadius metres of searchLocation; each zone's distance is then
     * measured from userLocation, where the user is.
     */
    fun getNearbyZones(searchLocation: Location, userLocation: Location, searchRadius: Int): LiveData<Resource<List<Zone>>> =
        load { service.getNearbyZones(searchLocation.latitude, searchLocation.longitude, searchRadius) }.map { resource ->
            resource.data?.forEach { zone ->
                val result = FloatArray(1)
                // distanceBetween writes the result in metres into result[0]. For example, two
                // points 0.01 degrees of latitude apart give about 1112 metres.
                Location.distanceBetween(userLocation.latitude, userLocation.longitude, zone.location.lat, zone.location.lng, result)
                // The zones are changed in place and the same resource is passed on. Emissions
                // that carry no data skip this through ?., such as a loading or failed state with
                // null data.
                zone.distance = result[0]
            }
            resource
        }

    fun getZoneAvailability(id: Long) = load { service.getZoneAvailability(id) }

    fun getZoneById(id: Long) = load { service.getZoneById(id) }

    /**
     * Shared wrapper: the call lambda runs only when the resource invokes createCall.
     */
    private fun <T> load(call: () -> LiveData<ApiResponse<T>>): LiveData<Resource<T>> =
        object : NetworkUnboundResource<T>(appExecutors) {
            override fun createCall() = call()
        }.asLiveData()
}
