package io.parking.core.data.auth

/** A stored token (access, id or refresh token) as sent in headers. */
data class Token(val value: String)
