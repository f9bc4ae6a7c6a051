package io.parking.core.data.api

import android.annotation.SuppressLint

import io.parking.core.data.auth.BlockingTokenRefresher
import io.parking.core.data.auth.TokenClient

import j.a0
import j.c0
import j.u

import m.a.a_2

/** Evaluates API responses and attempts to refresh auth token when an unauthorized response is received.
 * Resubmits the request after refreshing the token and pushes an "unauthorized" event when that fails.
 */
class CheckAuthorizationInterceptor(
    private val tokenClient: TokenClient,
    private val authEvents: AuthorizationEventProvider,
    private val tokenRefresher: BlockingTokenRefresher
) : u {

    private val TAG = javaClass.name

    companion object {
        const val AUTHORIZATION = "Authorization"
    }

    @SuppressLint("CheckResult")
    override fun intercept(chain: u.a_2): c0 {
        // Read before sending, so the decision uses the state from when the request started.
        val event = authEvents.latestEvent()
        val response = chain.a(chain.r())

        // If we're presently in the process of refreshing tokens let the pending API request get their response
        if (event == AuthorizationEventProvider.Event.AUTHORIZATION_PENDING) {
            return response
        }
        // A failure to load the access token is treated as logged out, and the response is
        // returned untouched.
        val refreshToken = try {
            tokenClient.load("access_token").b()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        // User must be logged in
        refreshToken ?: return response

        if (response.C() in 401..403) { // If the auth by ID token failed, try to refresh tokens and resubmit request

            // A 401–403 right after a successful refresh means the new tokens were rejected too.
            // The session is cleared rather than refreshed again, so it cannot loop.
            if (event != AuthorizationEventProvider.Event.REFRESH_SUCCESSFUL) {
                try {
                    // The refresh gets the failed request's Authorization header and its URL.
                    tokenRefresher.refresh(
                        response.M().a(AUTHORIZATION),
                        response.M().g().toString()
                    )

                    a_2.a("$TAG Re-attempting request")

                    // Retry the failed request
                    val idToken = tokenClient.load("id_token").b()
                    val newRequest: a0 =
                        chain.r()
                            .f()
                            .apply {
                                // The old header is removed first so that only the refreshed id
                                // token is sent.
                                a(AUTHORIZATION)
                                a(AUTHORIZATION, "Bearer ${idToken.value}")
                            }
                            .a()
                    val newResponse: c0 = chain.a(newRequest)
                    if (newResponse.C() in 401..403) {
                        // Still rejected with fresh tokens: clear them and push UNAUTHORIZED to
                        // listeners.
                        tokenClient.clear().b()
                        authEvents.push(AuthorizationEventProvider.Event.UNAUTHORIZED)
                    }

                    return newResponse
                } catch (e: Exception) {
                    a_2.a(e, "$TAG Error refreshing tokens")
                    tokenClient.clear().b()
                    // Any refresh error also ends the session, and the original failed response is
                    // returned below.
                    authEvents.push(AuthorizationEventProvider.Event.UNAUTHORIZED)
                }
            } else {
                tokenClient.clear().b()
                authEvents.push(AuthorizationEventProvider.Event.UNAUTHORIZED)
            }
        }

        return response
    }
}
