/*
 * Help screen: the titled layout with a back arrow.
 */
package io.parking.core.ui.screens.help

import android.os.Bundle
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.base.TitledController

class HelpController(args: Bundle? = null) : TitledController(args, R.string.title_help)
