/*
 * Retrofit interface for a zone's spaces. Every method except getSpacesCall returns LiveData of
 * ApiResponse for the repository's NetworkBoundResource objects, while getSpacesCall returns a
 * Call that the paging task executes synchronously. Offset and limit default to 0 and 20, and
 * locale defaults to en_US.
 */
package io.parking.core.data.space

import androidx.lifecycle.LiveData

import io.parking.core.data.api.ApiResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * getSpace and getSpaceAvailability share the same path and query, so the same response body is
 * parsed either as Space or as SpaceAvailability.
 */
interface SpaceService {

    /**
     * Parking lots.
     */
    @GET("/v1/parking/zones/{id}/spaces")
    fun getSpaces(
        @Path("id") zoneId: Long,
        @Query("offset") offset: Int = 0,
        @Query("limit") limit: Int = 20
    ): LiveData<ApiResponse<List<Space>>>

    /**
     * Uses the same endpoint and parameters as getSpaces and differs only in its return type.
     */
    @GET("/v1/parking/zones/{id}/spaces")
    fun getSpacesCall(
        @Path("id") zoneId: Long,
        @Query("offset") offset: Int = 0,
        @Query("limit") limit: Int = 20
    ): Call<List<Space>>

    /**
     * Parking lots.
     */
    @GET("/v1/parking/zones/{zoneId}/spaces")
    fun getSpaceByNumber(
        @Path("zoneId") zoneId: Long,
        @Query("number") number: String,
        @Query("locale") locale: String = "en_US"
    ): LiveData<ApiResponse<List<Space>>>

    /**
     * Parking lot.
     */
    @GET("/v1/parking/zones/{zoneId}/spaces/{spaceId}")
    fun getSpace(
        @Path("zoneId") zoneId: Long,
        @Path("spaceId") spaceId: Long,
        @Query("locale") locale: String = "en_US"
    ): LiveData<ApiResponse<Space>>

    /**
     * Parking lot.
     */
    @GET("/v1/parking/zones/{zoneId}/spaces/{spaceId}")
    fun getSpaceAvailability(
        @Path("zoneId") zoneId: Long,
        @Path("spaceId") spaceId: Long,
        @Query("locale") locale: String = "en_US"
    ): LiveData<ApiResponse<SpaceAvailability>>
}
