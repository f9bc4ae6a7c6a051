/*
 * Passes the home title string resource to TitledController and adds nothing else.
 */
package io.parking.core.ui.screens.home

import android.os.Bundle
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.base.TitledController

class HomeController(args: Bundle? = null) : TitledController(args, R.string.title_home)
