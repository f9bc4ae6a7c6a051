package io.parking.core.ui.locale

import io.parking.core.ui.util.DefaultStrings

/**
 * The device's locale as the settings name locales: "en_US".
 */
fun defaultLocaleIdentifier(): String = DefaultStrings.getLocale()
