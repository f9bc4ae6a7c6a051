package io.parking.core.data.api

import okhttp3.Interceptor as u
import okhttp3.Response as c0

class GlobalHeaderInterceptor : u {

    override fun intercept(chain: u.Chain): c0 {
        val request = chain.request()

        // The locale parameter is added first, then User-Agent is set on that rebuilt request.
        val newRequest = attachUserAgent(attachLocaleParameter(request).build()).build()

        return chain.proceed(newRequest)
    }
}
