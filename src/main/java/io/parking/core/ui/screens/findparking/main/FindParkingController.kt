/*
 * Find parking screen for Conductor routers, showing only the titled layout.
 */
package io.parking.core.ui.screens.findparking.main

import android.os.Bundle
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.base.TitledController

class FindParkingController(args: Bundle? = null) : TitledController(args, R.string.title_find_parking)
