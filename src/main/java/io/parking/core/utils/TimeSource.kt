package io.parking.core.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import org.threeten.bp.Clock
import org.threeten.bp.OffsetDateTime

/**
 * The app's clock. install() starts it on the device's time zone and follows the zone when the
 * user changes it, so countdowns and session times stay in local time.
 */
object TimeSource {

  private var clock: Clock = Clock.systemDefaultZone()

  fun install(context: Context) {
    clock = Clock.systemDefaultZone()
    context.registerReceiver(object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        clock = Clock.systemDefaultZone()
      }
    }, IntentFilter(Intent.ACTION_TIMEZONE_CHANGED))
  }

  fun now(): OffsetDateTime = OffsetDateTime.now(clock)
}
