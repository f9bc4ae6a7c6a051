/*
 * minValidTime reads the wall clock on each call and subtracts the window: at now = 1,000,000 ms,
 * MINUTE gives 940,000, and anything saved earlier counts as stale.
 */
package io.parking.core.data

import java.util.concurrent.TimeUnit

/**
 * How long a saved row stays fresh; rows saved before minValidTime() read as absent.
 */
enum class CachePolicy(private val validMillis: Long) {
    MINUTE(TimeUnit.MINUTES.toMillis(1)),
    WEEK(TimeUnit.DAYS.toMillis(7));

    fun minValidTime() = System.currentTimeMillis() - validMillis
}
