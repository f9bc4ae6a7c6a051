/*
 * Two locale lookups. One takes the first locale of a context's resource configuration and falls
 * back to the JVM default when that list is empty. The other returns the JVM default's string
 * form, which can differ from the first.
 */
package io.parking.core.ui.util

import android.content.Context
import androidx.core.os.ConfigurationCompat
import java.util.Locale

object DefaultStrings {

    /**
     * The locale the app's resources are shown in.
     */
    fun getLocale(context: Context): Locale = ConfigurationCompat.getLocales(context.resources.configuration)[0] ?: Locale.getDefault()

    /**
     * The device's locale as the API names locales: "en_US".
     */
    fun getLocale(): String = Locale.getDefault().toString()
}
