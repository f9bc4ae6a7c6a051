/*
 * Each call reads or writes the shared preferences when subscribed, not when called. Writes use
 * commit, so they finish before the Completable completes.
 */
package io.parking.core.data.auth

import android.content.SharedPreferences
import io.reactivex.Completable
import io.reactivex.Maybe

/**
 * The tokens in shared preferences; a key never saved loads as empty.
 */
class TokenRepository(private val preferences: SharedPreferences) : TokenClient {

    /**
     * A null from the callable makes the Maybe complete empty, so blockingGet answers null.
     */
    override fun load(key: String): Maybe<Token> = Maybe.fromCallable { preferences.getString(key, null)?.let { Token(it) } }

    fun save(tokens: AuthService.Tokens): Completable = Completable.fromAction {
        preferences.edit()
            .putString("access_token", tokens.accessToken)
            .putString("id_token", tokens.idToken)
            .putString("refresh_token", tokens.refreshToken)
            .commit()
    }

    /**
     * clear removes every key in these preferences, not only the three tokens.
     */
    override fun clear(): Completable = Completable.fromAction { preferences.edit().clear().commit() }
}
