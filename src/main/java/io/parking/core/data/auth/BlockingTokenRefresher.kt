/*
 * refresh is synchronized, so requests that fail together refresh one at a time, and each later
 * caller takes the early return once the stored id token has changed.
 */
package io.parking.core.data.auth

import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.api.AuthorizationEventProvider.Event

/**
 * Trades the refresh token for new tokens on the calling thread, with AUTHORIZATION_PENDING
 * pushed meanwhile and REFRESH_SUCCESSFUL after. Throws when there is no refresh token or the
 * server refuses it.
 */
class BlockingTokenRefresher(
    private val service: AuthService,
    private val tokens: TokenRepository,
    private val authEvents: AuthorizationEventProvider
) {

    /**
     * A failed request whose Authorization header no longer carries the stored id token was sent
     * before another refresh: the tokens are new already.
     */
    @Synchronized
    fun refresh(authorizationHeader: String?, url: String) {
        val idToken = tokens.load("id_token").blockingGet()
        // Example: a request sent with Bearer A fails after another thread stored B. The header
        // differs, so nothing is refreshed and the caller can retry with B. A missing header or a
        // missing id token goes on to refresh.
        if (idToken != null && authorizationHeader != null && authorizationHeader != "Bearer ${idToken.value}") return
        authEvents.push(Event.AUTHORIZATION_PENDING)
        // If this line or a later one throws, AUTHORIZATION_PENDING stays the last event this
        // method pushed.
        val refreshToken = tokens.load("refresh_token").blockingGet() ?: throw IllegalStateException("No refresh token")
        val response = service.refresh(AuthService.Refresh(refreshToken.value)).execute()
        val body = response.body()
        if (!response.isSuccessful || body == null) throw IllegalStateException("Token refresh for $url failed: ${response.code()}")
        // The tokens are saved before REFRESH_SUCCESSFUL is pushed, so listeners that read them at
        // that point see the new ones.
        tokens.save(body).blockingAwait()
        authEvents.push(Event.REFRESH_SUCCESSFUL)
    }
}
