package io.parking.core.data.api

import g.b.l_2

import io.parking.core.data.auth.TokenRepository

import j.c0
import j.u

import m.a.a_2

class AddAuthorizationHeaderInterceptor(private val tokenRepository: TokenRepository) : u {
    override fun intercept(chain: u.a_2): c0 {
        var request = chain.r()
        // Uses the id token, not the access token. With no token the request is forwarded
        // unchanged.
        tokenRepository.load("id_token")
            .a(l_2.g())
            .b()
            ?.let {
                a_2.a(AddAuthorizationHeaderInterceptor::class.java.simpleName + ": adding bearer token")
                request = attachAuthorizationHeader(request, it)
                    .a()
            }
        return chain.a(request)
    }
}
