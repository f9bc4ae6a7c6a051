/*
 * Before IdSetter has run, lines go out without a prefix. A null tag becomes "Parking", and a
 * throwable's stack trace is added after a newline.
 */
package io.parking.core.utils.logging

import android.util.Log

import timber.log.Timber

/**
 * The Timber tree the app plants: every line goes to logcat, prefixed with the installation id
 * once IdSetter has set it.
 */
class LoggingTree : Timber.Tree() {

  var installationId: String? = null

  override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
    // e.g. installation id "abc" and message "hi" give "[abc] hi".
    val line = installationId?.let { "[$it] $message" } ?: message
    Log.println(priority, tag ?: "Parking", if (t == null) line else line + "\n" + Log.getStackTraceString(t))
  }
}
