@file:JvmName("AddAuthorizationHeaderInterceptorKt")

package io.parking.core.data.api

import io.parking.core.data.auth.Token

import okhttp3.Request as a0

/**
 * Returns a builder carrying "Bearer <token>"; the caller must still build it.
 */
fun attachAuthorizationHeader(request: a0, accessToken: Token): a0.Builder =
    request.newBuilder().apply {
        header("Authorization", "Bearer ${accessToken.value}")
    }
