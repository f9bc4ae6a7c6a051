/*
 * Fetches a zone's rate through RateService, wrapped in a Resource.
 */
package io.parking.core.data.rate

import androidx.lifecycle.LiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import javax.inject.Inject

class RateRepository @Inject constructor(private val rateService: RateService, private val appExecutors: AppExecutors) {

    /** The zone's current rate, from the server each time. */
    fun getRate(zoneId: Long): LiveData<Resource<Rate>> = object : NetworkUnboundResource<Rate>(appExecutors) {
        // Only createCall is overridden here, so each getRate builds a fresh request and no stored
        // copy is involved.
        override fun createCall() = rateService.getRate(zoneId)
    }.asLiveData()
}
