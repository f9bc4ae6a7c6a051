/*
 * Builder helpers for common request additions: one appends a locale query parameter from
 * DefaultStrings, and the other sets User-Agent.
 */
package io.parking.core.data.api

import io.parking.core.ui.util.DefaultStrings

import okhttp3.Request

fun attachLocaleParameter(request: Request): Request.Builder = request.newBuilder().apply {
    val urlWithLocale = request.url().newBuilder().apply {
        addQueryParameter("locale", DefaultStrings.getLocale())
    }.build()
    url(urlWithLocale)
}

fun attachUserAgent(request: Request): Request.Builder = request.newBuilder().apply {
    // Uses the JVM http.agent property, with a fixed fallback string when it is unset.
    val userAgent = System.getProperty("http.agent") ?: "PP Android V2"
    header("User-Agent", userAgent)
}
