@file:JvmName("AddAuthorizationHeaderInterceptorKt")

package io.parking.core.data.api

import io.parking.core.data.auth.Token

import j.a0

/**
 * Returns a builder carrying "Bearer <token>"; the caller must still build it.
 */
fun attachAuthorizationHeader(request: a0, accessToken: Token): a0.a_2 =
    request.f().apply {
        a("Authorization", "Bearer ${accessToken.value}")
    }
