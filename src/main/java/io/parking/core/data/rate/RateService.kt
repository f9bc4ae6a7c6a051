/*
 * Retrofit GET of a zone's rate; zoneId fills the {id} path segment.
 */
package io.parking.core.data.rate

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Path

interface RateService {
    @GET("/v1/parking/zones/{id}/rates")
    fun getRate(@Path("id") zoneId: Long): LiveData<ApiResponse<Rate>>
}
