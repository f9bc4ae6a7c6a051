/*
 * Object wrappers over the top-level safeLet, for callers that reach these helpers through
 * AsyncHelper.
 */
package io.parking.core.utils

/**
 * Helpers for values that arrive at different times.
 */
object AsyncHelper {

    /**
     * Called by its full name because an unqualified safeLet here resolves to this member and
     * would call itself.
     */
    fun <A : Any, B : Any, R> safeLet(a: A?, b: B?, block: (A, B) -> R): R? = io.parking.core.utils.safeLet(a, b, block)

    /**
     * Runs the block once both values are loaded (non-null); otherwise gives null.
     */
    fun <A, B, R> whenLoaded(a: A?, b: B?, block: (A?, B?) -> R): R? = safeLet(a, b, block)
}
