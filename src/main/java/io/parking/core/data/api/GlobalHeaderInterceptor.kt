package io.parking.core.data.api

import j.c0
import j.u

class GlobalHeaderInterceptor : u {

    override fun intercept(chain: u.a_2): c0 {
        val request = chain.r()

        // The locale parameter is added first, then User-Agent is set on that rebuilt request.
        val newRequest = attachUserAgent(attachLocaleParameter(request).a()).a()

        return chain.a(newRequest)
    }
}
