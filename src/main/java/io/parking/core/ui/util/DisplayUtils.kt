/*
 * Reads the display height in pixels from a context's resources.
 */
package io.parking.core.ui.util

import android.content.Context

object DisplayUtils {

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
