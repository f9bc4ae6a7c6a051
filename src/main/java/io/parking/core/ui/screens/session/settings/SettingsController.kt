/*
 * Passes the settings title to TitledController and sets no arguments of its own.
 */
package io.parking.core.ui.screens.session.settings

import android.os.Bundle
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.base.TitledController

class SettingsController(args: Bundle? = null) : TitledController(args, R.string.title_settings)
