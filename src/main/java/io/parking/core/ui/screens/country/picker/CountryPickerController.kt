/*
 * Country picker screen using the titled layout; newInstance stores the current ISO code under
 * "currentCountryISO" and records the calling controller as its target.
 */
package io.parking.core.ui.screens.country.picker

import android.os.Bundle
import androidx.core.os.bundleOf
import com.bluelinelabs.conductor.Controller
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.base.TitledController

class CountryPickerController(args: Bundle? = null) : TitledController(args, R.string.title_country_picker) {

    companion object {
        fun newInstance(currentCountryISO: String, targetController: Controller) = CountryPickerController(bundleOf("currentCountryISO" to currentCountryISO)).also { it.targetController = targetController }
    }
}
