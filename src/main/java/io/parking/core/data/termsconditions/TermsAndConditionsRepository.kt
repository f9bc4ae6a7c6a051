/*
 * Turns the terms endpoint into observable Resource values through NetworkUnboundResource, with
 * nothing stored locally. appExecutors is passed on to the resource.
 */
package io.parking.core.data.termsconditions

import androidx.lifecycle.LiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource

class TermsAndConditionsRepository(private val service: TermsService, private val appExecutors: AppExecutors) {

    /** Each read loads the documents from the server again. */
    val documents: LiveData<Resource<List<TermsAndConditions>>>
        get() = object : NetworkUnboundResource<List<TermsAndConditions>>(appExecutors) {
            override fun createCall() = service.getDocuments()
        }.asLiveData()
}
