/*
 * now() calls OffsetDateTime.now() directly, so its offset comes from the default zone at the
 * moment of each call, with nothing cached in between.
 */
package io.parking.core.utils

import android.content.Context

import org.threeten.bp.OffsetDateTime

/**
 * The app's clock: now() reads the device's time zone on each call, so countdowns and session
 * times stay in local time when the user changes the zone (Android resets the process's default
 * zone then). install() needs nothing set up.
 */
object TimeSource {

  fun install(context: Context) {
  }

  fun now(): OffsetDateTime = OffsetDateTime.now()
}
