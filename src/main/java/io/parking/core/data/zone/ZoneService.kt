/*
 * Retrofit interface for zone lookups. Each call returns LiveData wrapping an ApiResponse, so the
 * Retrofit instance needs a call adapter that produces that type.
 */
package io.parking.core.data.zone

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

internal interface ZoneService {

    /**
     * Retrofit leaves null query values out of the request. mapOnly defaults to true, so
     * map_only=true is sent unless the caller passes false or null.
     */
    @GET("/v1/parking/zones")
    fun getNearbyZones(
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
        @Query("distance") distance: Int? = null,
        @Query("offset") offset: Int? = null,
        @Query("limit") limit: Int? = null,
        @Query("map_only") mapOnly: Boolean? = true
    ): LiveData<ApiResponse<List<Zone>>>

    @GET("/v1/parking/zones/{id}")
    fun getZoneById(
        @Path("id") id: Long
    ): LiveData<ApiResponse<Zone>>

    /**
     * Uses the nearby-zones path with a number filter, so the result is a list that may be empty.
     */
    @GET("/v1/parking/zones")
    fun getZoneByNumber(
        @Query("number") number: String
    ): LiveData<ApiResponse<List<Zone>>>

    /**
     * Same endpoint as getZoneById, but the response is decoded into ZoneAvailability instead of
     * Zone.
     */
    @GET("/v1/parking/zones/{id}")
    fun getZoneAvailability(
        @Path("id") id: Long
    ): LiveData<ApiResponse<ZoneAvailability>>

}
