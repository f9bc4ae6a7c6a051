/*
 * A TitledFragment with the SMS preferences title. newInstance sets arguments that hold the quote
 * id under "quoteId".
 */
package io.parking.core.ui.screens.sms

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.base.TitledFragment

class SmsPreferencesFragment : TitledFragment(R.string.title_sms_preferences) {

    companion object {
        fun newInstance(quoteId: Long): Fragment = SmsPreferencesFragment().apply { arguments = bundleOf("quoteId" to quoteId) }
    }
}
