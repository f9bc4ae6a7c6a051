/*
 * Interceptor that adds the locale query parameter and then the User-Agent header to each request
 * before proceeding.
 */
package io.parking.core.data.api

import okhttp3.Interceptor
import okhttp3.Response

class GlobalHeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val newRequest = attachUserAgent(attachLocaleParameter(request).build()).build()

        return chain.proceed(newRequest)
    }
}
