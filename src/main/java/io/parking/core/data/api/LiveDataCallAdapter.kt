/*
 * Retrofit calls adapt once per service call, and the LiveData it returns enqueues that Call when
 * it first gets an active observer. The response, or the failure, becomes an ApiResponse posted as
 * its value.
 */
package io.parking.core.data.api

import androidx.lifecycle.LiveData
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs the call once, when the LiveData first gets an active observer, and posts its ApiResponse.
 */
class LiveDataCallAdapter<R>(
    private val responseType: Type,
    private val errorParser: ErrorParser = ErrorParser()
) : CallAdapter<R, LiveData<ApiResponse<R>>> {

    /**
     * Retrofit converts the body to this type, the R inside ApiResponse.
     */
    override fun responseType() = responseType

    override fun adapt(call: Call<R>): LiveData<ApiResponse<R>> = object : LiveData<ApiResponse<R>>() {
        private val started = AtomicBoolean(false)

        override fun onActive() {
            // compareAndSet keeps the request from being sent again when observers leave and come
            // back; later observers get the last posted value.
            if (started.compareAndSet(false, true)) {
                call.enqueue(object : Callback<R> {
                    override fun onResponse(call: Call<R>, response: Response<R>) {
                        postValue(ApiResponse(response, errorParser))
                    }

                    override fun onFailure(call: Call<R>, throwable: Throwable) {
                        postValue(ApiResponse(throwable))
                    }
                })
            }
        }
    }
}
