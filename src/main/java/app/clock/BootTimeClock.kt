/*
 * Supplies Clock readings: time since boot, and boot time as current wall-clock milliseconds minus
 * that elapsed time.
 */
package app.clock

import android.os.SystemClock

class BootTimeClock : Clock {
    override val bootTimeMillis: Long get() = System.currentTimeMillis() - elapsedRealtime
    override val elapsedRealtime: Long get() = SystemClock.elapsedRealtime()
}
