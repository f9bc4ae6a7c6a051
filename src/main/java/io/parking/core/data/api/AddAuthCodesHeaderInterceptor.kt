package io.parking.core.data.api

import g.b.l_2

import io.parking.core.data.auth.TokenRepository

import j.c0
import j.u

import m.a.a_2

/**
 * Sends the access token. AddAuthorizationHeaderInterceptor sends the id token instead.
 */
class AddAuthCodesHeaderInterceptor(private val tokenRepository: TokenRepository) : u {
    override fun intercept(chain: u.a_2): c0 {
        var request = chain.r()
        // When the load yields null, the request goes out without an Authorization header.
        tokenRepository.load("access_token")
            .a(l_2.g())
            .b()
            ?.let {
                a_2.a(AddAuthCodesHeaderInterceptor::class.java.simpleName + ": adding bearer token")
                request = attachAuthorizationHeader(request, it)
                    .a()
            }

        return chain.a(request)
    }
}
