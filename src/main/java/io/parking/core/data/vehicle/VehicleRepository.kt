/*
 * Passes the vehicle endpoints through NetworkUnboundResource, so callers observe Resource values.
 * Each call builds a new resource, and no local copy is kept.
 */
package io.parking.core.data.vehicle

import androidx.lifecycle.LiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource

/**
 * The signed-in user's vehicles, from the server each time.
 */
class VehicleRepository(private val service: VehicleService, private val appExecutors: AppExecutors) {

    fun getVehicles(): LiveData<Resource<List<Vehicle>>> = object : NetworkUnboundResource<List<Vehicle>>(appExecutors) {
        override fun createCall() = service.getVehicles()
    }.asLiveData()

    /** Adds a vehicle to the user's; the server answers the stored vehicle. */
    fun addVehicle(plate: String, state: String?, cc: String?, nickname: String?): LiveData<Resource<Vehicle>> =
        object : NetworkUnboundResource<Vehicle>(appExecutors) {
            // Arguments go in by position, so they must keep NewVehicle's constructor order:
            // plate, state, cc, nickname.
            override fun createCall() = service.addVehicle(VehicleService.NewVehicle(plate, state, cc, nickname))
        }.asLiveData()
}
