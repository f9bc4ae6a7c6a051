/*
 * Two readings, both Long milliseconds, exposed as read-only properties that implementations
 * supply.
 */
package app.clock

/** Boot-relative time, in milliseconds. */
interface Clock {
    val bootTimeMillis: Long
    val elapsedRealtime: Long
}
