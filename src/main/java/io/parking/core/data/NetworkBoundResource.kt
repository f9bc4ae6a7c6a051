/*
 * Drives one MediatorLiveData, result, in a fixed order: LOADING with no data, then the first
 * database value decides through shouldFetch. Without a fetch, database changes flow on as
 * SUCCESS. With one, cached values show as LOADING until createCall answers; then the body is
 * saved and a fresh loadFromDb feeds SUCCESS, or a failure keeps feeding the cached value as
 * ERROR.
 */
package io.parking.core.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.api.ApiResponse

/**
 * A resource cached in the database: the stored value first, then (when shouldFetch says so) the
 * network answer is saved and the database is read again. The load starts when asLiveData is
 * first read, so subclass properties are set by then.
 */
abstract class NetworkBoundResource<ResultType, RequestType>(
    val appExecutors: AppExecutors,
    val cachePolicy: CachePolicy = CachePolicy.WEEK
) {

    private val result = MediatorLiveData<Resource<ResultType>>()

    private var started = false

    protected abstract fun saveCallResult(item: RequestType)

    protected abstract fun shouldFetch(data: ResultType?): Boolean

    protected abstract fun loadFromDb(): LiveData<ResultType>

    protected abstract fun createCall(): LiveData<ApiResponse<RequestType>>

    private fun setValue(newValue: Resource<ResultType>) {
        // Data class equality skips a value equal to the current one, so a database re-emission of
        // identical rows does not notify observers again.
        if (result.value != newValue) result.value = newValue
    }

    fun asLiveData(): LiveData<Resource<ResultType>> {
        // started makes later calls return the same result without starting a second load.
        if (!started) {
            started = true
            result.value = Resource.loading(null)
            val dbSource = loadFromDb()
            result.addSource(dbSource) { data ->
                result.removeSource(dbSource)
                if (shouldFetch(data)) {
                    fetchFromNetwork(dbSource)
                } else {
                    result.addSource(dbSource) { setValue(Resource.success(it)) }
                }
            }
        }
        return result
    }

    private fun fetchFromNetwork(dbSource: LiveData<ResultType>) {
        val apiResponse = createCall()
        // While the call runs, cached rows are shown as LOADING.
        result.addSource(dbSource) { setValue(Resource.loading(it)) }
        result.addSource(apiResponse) { response ->
            result.removeSource(apiResponse)
            result.removeSource(dbSource)
            if (response.isSuccessful) {
                // saveCallResult runs off the main thread, and addSource is called back on the
                // main thread; a null body saves nothing, but the database is still read again.
                appExecutors.diskIO().execute {
                    response.body?.let { saveCallResult(it) }
                    appExecutors.mainThread().execute {
                        // Read again: the saved rows may sit under another key (a new id).
                        result.addSource(loadFromDb()) { setValue(Resource.success(it)) }
                    }
                }
            } else {
                // On failure the cached value is emitted again, with the error message and the
                // HTTP code.
                result.addSource(dbSource) {
                    setValue(Resource.error(response.errorMessage, it, Resource.Error(response.code)))
                }
            }
        }
    }
}
