package io.parking.core.data.api

import io.reactivex.Maybe

import io.parking.core.data.auth.TokenRepository

import okhttp3.Interceptor as u
import okhttp3.Response as c0

import timber.log.Timber

/**
 * Sends the access token. AddAuthorizationHeaderInterceptor sends the id token instead.
 */
class AddAuthCodesHeaderInterceptor(private val tokenRepository: TokenRepository) : u {
    override fun intercept(chain: u.Chain): c0 {
        var request = chain.request()
        // When the load yields null, the request goes out without an Authorization header.
        tokenRepository.load("access_token")
            .onErrorResumeNext(Maybe.empty())
            .blockingGet()
            ?.let {
                Timber.d(AddAuthCodesHeaderInterceptor::class.java.simpleName + ": adding bearer token")
                request = attachAuthorizationHeader(request, it)
                    .build()
            }

        return chain.proceed(request)
    }
}
