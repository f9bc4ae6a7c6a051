/*
 * A TitledFragment with the app review title. newInstance sets a fresh arguments bundle holding
 * the quote id under "quoteId".
 */
package io.parking.core.ui.screens.review

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.base.TitledFragment

class AppReviewDialogFragment : TitledFragment(R.string.title_app_review) {

    companion object {
        fun newInstance(quoteId: Long): Fragment = AppReviewDialogFragment().apply { arguments = bundleOf("quoteId" to quoteId) }
    }
}
