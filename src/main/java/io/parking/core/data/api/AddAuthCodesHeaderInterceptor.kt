/*
 * OkHttp interceptor that reads the stored access_token and adds it as an Authorization Bearer
 * header before passing the request on. When no token loads, the request proceeds unchanged.
 */
package io.parking.core.data.api

import io.reactivex.Maybe

import io.parking.core.data.auth.TokenRepository

import okhttp3.Interceptor
import okhttp3.Response

import timber.log.Timber

class AddAuthCodesHeaderInterceptor(private val tokenRepository: TokenRepository) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        // Errors become an empty Maybe, and blockingGet waits on the OkHttp thread and returns
        // null then, which skips the let.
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
