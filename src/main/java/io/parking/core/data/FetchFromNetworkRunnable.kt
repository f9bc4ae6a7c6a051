/*
 * Runnable that saves a network body through the resource and then posts a Resource on the
 * resource's main-thread executor. It posts success with the body, or an error if saving throws. A
 * null body skips saving but still posts success with null.
 */
package io.parking.core.data

import io.parking.core.data.api.ApiResponse

import timber.log.Timber

internal class FetchFromNetworkRunnable<ResultType>(
        private val body: ResultType?,
        private val response: ApiResponse<ResultType>,
        private val resource: NetworkUnboundResource<ResultType>) : Runnable {

    override fun run() {
        try {
            body?.let { resource.saveCallResult(it) }
        } catch (e: Exception) {
            Timber.e("NetworkUnboundResource error in fetchFromNetwork.\n " +
                    "Code: ${response.code} \n " +
                    "ErrorMessage: ${e.message} \n " +
                    "Body: ${response.body}")
            // The error keeps the unsaved body and the exception message and uses 500, not
            // response.code; the return stops success from also being posted.
            val errorValue = Resource.error(e.message, body, Resource.Error(500))
            resource.appExecutors.mainThread().execute { resource.setValue(errorValue) }
            return
        }

        resource.appExecutors.mainThread().execute {
            resource.setValue(Resource.success(body))
        }
    }
}
