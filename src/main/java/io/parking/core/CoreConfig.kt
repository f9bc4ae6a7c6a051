/*
 * Returns fixed settings: pool size 4, max retries 6, and a new DefaultVersionChecker on each
 * createStore call.
 */
package io.parking.core

import io.parking.core.settings.DefaultVersionChecker
import io.parking.core.settings.VersionChecker

class CoreConfig {
    fun getPoolSize() = 4
    fun getMaxRetries() = 6
    fun createStore(): VersionChecker = DefaultVersionChecker()
}
