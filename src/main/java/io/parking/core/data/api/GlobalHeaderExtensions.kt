@file:JvmName("GlobalHeaderInterceptorKt")

package io.parking.core.data.api

import io.parking.core.ui.util.DefaultStrings

import j.a0

fun attachLocaleParameter(request: a0): a0.a_2 = request.f().apply {
    val urlWithLocale = request.g().i().apply {
        // Every request URL gets the current locale as a query parameter.
        b("locale", DefaultStrings.locale())
    }.a()
    a(urlWithLocale)
}

fun attachUserAgent(request: a0): a0.a_2 = request.f().apply {
    // Falls back to a fixed agent string when the system property http.agent is unset.
    val userAgent = System.getProperty("http.agent") ?: "PP Android V2"
    a("User-Agent", userAgent)
}
