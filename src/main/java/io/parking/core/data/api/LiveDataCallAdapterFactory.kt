/*
 * Plugs into Retrofit so that service methods declared as returning LiveData<ApiResponse<T>> are
 * served by a LiveDataCallAdapter for T. Other return types are declined, and a LiveData whose
 * parameter is not a parametrized ApiResponse fails with IllegalArgumentException.
 */
package io.parking.core.data.api

import androidx.lifecycle.LiveData
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import retrofit2.CallAdapter
import retrofit2.Retrofit

class LiveDataCallAdapterFactory : CallAdapter.Factory() {

    override fun get(
        returnType: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): CallAdapter<*, *>? {
        // check first that the return type is `LiveData`
        if (getRawType(returnType) != LiveData::class.java) {
            // Returning null tells Retrofit this factory does not handle the type, so Retrofit
            // tries its other registered factories.
            return null
        }

        // For LiveData<ApiResponse<Quote>> this yields ApiResponse<Quote>, and the lookup below
        // then yields Quote as the response type.
        val observableType = getParameterUpperBound(0, returnType as ParameterizedType)
        val rawObservableType = getRawType(observableType)
        if (rawObservableType != ApiResponse::class.java) {
            throw IllegalArgumentException("type must be a resource")
        }

        if(observableType !is ParameterizedType){
            throw IllegalArgumentException("resource must be parametrized")
        }
        val responseType = getParameterUpperBound(0, observableType)
        return LiveDataCallAdapter<Any>(responseType)
    }
}
