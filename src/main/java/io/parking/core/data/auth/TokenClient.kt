/*
 * load gives at most one Token per key, and clear gives a Completable that carries no value.
 */
package io.parking.core.data.auth

import io.reactivex.Completable
import io.reactivex.Maybe

/**
 * Reads and forgets the signed-in user's tokens by key ("access_token", "id_token", "refresh_token").
 */
interface TokenClient {
    fun load(key: String): Maybe<Token>

    fun clear(): Completable
}
