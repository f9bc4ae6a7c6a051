/*
 * Copies the request into a builder with the Authorization header set to Bearer plus the token
 * value.
 */
package io.parking.core.data.api

import io.parking.core.data.auth.Token

import okhttp3.Request

fun attachAuthorizationHeader(request: Request, token: Token): Request.Builder =
    request.newBuilder().apply {
        header("Authorization", "Bearer ${token.value}")
    }
