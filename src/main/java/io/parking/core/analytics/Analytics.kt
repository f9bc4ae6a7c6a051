/*
 * Events are written with Timber at info level, and a missing Bundle prints as an empty string.
 */
package io.parking.core.analytics

import android.os.Bundle
import timber.log.Timber

/**
 * The app's analytics service: every event, with its parameters, goes to the log.
 */
class Analytics {

    fun logEvent(name: String, params: Bundle? = null) {
        Timber.i("analytics event %s %s", name, params ?: "")
    }
}
