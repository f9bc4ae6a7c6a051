package io.parking.core.data.api

import android.annotation.SuppressLint

import io.parking.core.data.auth.BlockingTokenRefresher
import io.parking.core.data.auth.TokenClient

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import timber.log.Timber

/** Evaluates API responses and attempts to refresh auth token when an unauthorized response is received.
 * Resubmits the request after refreshing the token and pushes an "unauthorized" event when that fails.
 */
class CheckAuthorizationInterceptor(
    private val tokenClient: TokenClient,
    private val authEvents: AuthorizationEventProvider,
    private val tokenRefresher: BlockingTokenRefresher
) : Interceptor {

    private val TAG = javaClass.name

    companion object {
        const val AUTHORIZATION = "Authorization"
    }

    @SuppressLint("CheckResult")
    override fun intercept(chain: Interceptor.Chain): Response {
        // Read before sending, so the decision uses the state from when the request started.
        val event = authEvents.latestEvent()
        val response = chain.proceed(chain.request())

        // If we're presently in the process of refreshing tokens let the pending API request get their response
        if (event == AuthorizationEventProvider.Event.AUTHORIZATION_PENDING) {
            return response
        }
        // A failure to load the access token is treated as logged out, and the response is
        // returned untouched.
        val accessToken = try {
            tokenClient.load("access_token").blockingGet()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        // User must be logged in
        accessToken ?: return response

        if (response.code() in 401..403) { // If the auth by ID token failed, try to refresh tokens and resubmit request

            // A 401–403 right after a successful refresh means the new tokens were rejected too.
            // The session is cleared rather than refreshed again, so it cannot loop.
            if (event != AuthorizationEventProvider.Event.REFRESH_SUCCESSFUL) {
                try {
                    // The refresh gets the failed request's Authorization header and its URL.
                    tokenRefresher.refresh(
                        response.request().header(AUTHORIZATION),
                        response.request().url().toString()
                    )

                    Timber.d("$TAG Re-attempting request")

                    // Retry the failed request
                    val idToken = tokenClient.load("id_token").blockingGet()
                    val newRequest: Request =
                        chain.request()
                            .newBuilder()
                            .apply {
                                // The old header is removed first so that only the refreshed id
                                // token is sent.
                                removeHeader(AUTHORIZATION)
                                header(AUTHORIZATION, "Bearer ${idToken.value}")
                            }
                            .build()
                    // OkHttp refuses a second call while the first response is open.
                    response.close()
                    val newResponse: Response = chain.proceed(newRequest)
                    if (newResponse.code() in 401..403) {
                        // Still rejected with fresh tokens: clear them and push UNAUTHORIZED to
                        // listeners.
                        tokenClient.clear().blockingAwait()
                        authEvents.push(AuthorizationEventProvider.Event.UNAUTHORIZED)
                    }

                    return newResponse
                } catch (e: Exception) {
                    Timber.e(e, "$TAG Error refreshing tokens")
                    tokenClient.clear().blockingAwait()
                    // Any refresh error also ends the session, and the original failed response is
                    // returned below.
                    authEvents.push(AuthorizationEventProvider.Event.UNAUTHORIZED)
                }
            } else {
                tokenClient.clear().blockingAwait()
                authEvents.push(AuthorizationEventProvider.Event.UNAUTHORIZED)
            }
        }

        return response
    }
}
