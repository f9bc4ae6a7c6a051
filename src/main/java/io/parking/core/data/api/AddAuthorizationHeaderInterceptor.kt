/*
 * OkHttp interceptor that reads the id_token from TokenRepository and sets an Authorization Bearer
 * header from it before proceeding. Without a token, the request goes on untouched.
 */
package io.parking.core.data.api

import io.reactivex.Maybe

import io.parking.core.data.auth.TokenRepository

import okhttp3.Interceptor
import okhttp3.Response

import timber.log.Timber

class AddAuthorizationHeaderInterceptor(private val tokenRepository: TokenRepository) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        // A load failure becomes an empty Maybe, so no header is added and the call still
        // proceeds.
        tokenRepository.load("id_token")
            .onErrorResumeNext(Maybe.empty())
            .blockingGet()
            ?.let {
                Timber.d(AddAuthorizationHeaderInterceptor::class.java.simpleName + ": adding bearer token")
                request = attachAuthorizationHeader(request, it)
                    .build()
            }
        return chain.proceed(request)
    }
}
