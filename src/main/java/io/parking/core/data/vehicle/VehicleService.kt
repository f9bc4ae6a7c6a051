/*
 * Retrofit declarations for the account's vehicles. Listing and adding share one path and differ
 * only by GET or POST. NewVehicle is the JSON body of the POST.
 */
package io.parking.core.data.vehicle

import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.ApiResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface VehicleService {

    /**
     * The request body for addVehicle; the plate is serialized under license_plate_number.
     */
    class NewVehicle(
        @SerializedName("license_plate_number") val licensePlateNumber: String,
        val state: String?,
        val cc: String?,
        val nickname: String?
    )

    @GET("/v1/account/vehicles")
    fun getVehicles(): LiveData<ApiResponse<List<Vehicle>>>

    @POST("/v1/account/vehicles")
    fun addVehicle(@Body vehicle: NewVehicle): LiveData<ApiResponse<Vehicle>>
}
