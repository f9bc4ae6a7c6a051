package io.parking.core.data.api

import j.c0
import j.u

import m.a.a_2

class AddErrorLoggingInterceptor : u {
    override fun intercept(chain: u.a_2): c0 {
        val request = chain.r()
        // try the request
        val response = chain.a(request)

        val code = response.C()
        // Only 4xx and 5xx responses are reported. The response is returned unchanged either way.
        if (code in 400..599) {
            val body = "MESSAGE: ${request.e()}  ${request.g().c()}\n " +
                    "Response code: ${response.C()}\n " +
                    response.E()
            // Look for numbers in the error route to ungroup and make useful. For example, we don't want /tenants/5326/facility and /tenants/6346/facility to be two different error groups.
            val errorRoute = request.g().c().replace("[0-9]".toRegex(), "")
            val exception = Exception(errorRoute)
            // A synthetic frame keyed by route and method makes reports group per route. For
            // example, /tenants/5326/facility becomes /tenants//facility.
            exception.stackTrace = arrayOf(StackTraceElement(errorRoute, "${request.e()} ${response.C()}", "", 0))

            a_2.a(exception, body)
        }
        return response
    }
}
