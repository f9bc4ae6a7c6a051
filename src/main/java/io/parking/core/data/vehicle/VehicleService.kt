package io.parking.core.data.vehicle

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.GET

interface VehicleService {
    @GET("/v1/account/vehicles")
    fun getVehicles(): LiveData<ApiResponse<List<Vehicle>>>
}
