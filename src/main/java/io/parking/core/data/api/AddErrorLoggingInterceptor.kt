package io.parking.core.data.api

import okhttp3.Interceptor
import okhttp3.Response

import timber.log.Timber

class AddErrorLoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // try the request
        val response = chain.proceed(request)

        val code = response.code()
        // Only 4xx and 5xx responses are reported. The response is returned unchanged either way.
        if (code in 400..599) {
            val body = "MESSAGE: ${request.method()}  ${request.url().encodedPath()}\n " +
                    "Response code: ${response.code()}\n " +
                    response.message()
            // Look for numbers in the error route to ungroup and make useful. For example, we don't want /tenants/5326/facility and /tenants/6346/facility to be two different error groups.
            val errorRoute = request.url().encodedPath().replace("[0-9]".toRegex(), "")
            val exception = Exception(errorRoute)
            // A synthetic frame keyed by route and method makes reports group per route. For
            // example, /tenants/5326/facility becomes /tenants//facility.
            exception.stackTrace = arrayOf(StackTraceElement(errorRoute, "${request.method()} ${response.code()}", "", 0))

            Timber.e(exception, body)
        }
        return response
    }
}
