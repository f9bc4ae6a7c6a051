/*
 * One MediatorLiveData, result, is fed by the single call from createCall; that source is removed
 * after its first answer, so the call's LiveData is heard only once.
 */
package io.parking.core.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.api.ApiResponse

/**
 * A network-only resource: LOADING, then the response body as SUCCESS (after saveCallResult on
 * the disk executor) or the error as ERROR. The call starts when asLiveData is first read, so
 * subclass properties are set by then.
 */
abstract class NetworkUnboundResource<ResultType>(val appExecutors: AppExecutors) {

    private val result = MediatorLiveData<Resource<ResultType>>()

    private var started = false

    /** Called on the disk executor with a successful body; nothing is saved by default. */
    open fun saveCallResult(item: ResultType) {}

    abstract fun createCall(): LiveData<ApiResponse<ResultType>>

    fun setValue(newValue: Resource<ResultType>) {
        // Equal values are skipped by data class equality; unlike in NetworkBoundResource, this is
        // public, so code holding the resource can set its value.
        if (result.value != newValue) result.value = newValue
    }

    fun asLiveData(): LiveData<Resource<ResultType>> {
        // started keeps repeat calls from issuing a second request.
        if (!started) {
            started = true
            result.value = Resource.loading(null)
            val apiResponse = createCall()
            result.addSource(apiResponse) { response ->
                result.removeSource(apiResponse)
                if (response.isSuccessful) {
                    // The success path leaves the main thread here: FetchFromNetworkRunnable gets
                    // the body, the response and this resource on the disk executor.
                    appExecutors.diskIO().execute(FetchFromNetworkRunnable(response.body, response, this))
                } else {
                    // Errors carry no data, since nothing is cached, and take their code from the
                    // response.
                    setValue(Resource.error(response.errorMessage, null, Resource.Error(response.code)))
                }
            }
        }
        return result
    }
}
