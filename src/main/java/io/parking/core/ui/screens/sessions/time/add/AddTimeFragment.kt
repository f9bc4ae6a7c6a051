package io.parking.core.ui.screens.sessions.time.add

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.base.TitledFragment

class AddTimeFragment : TitledFragment(R.string.title_add_time) {

    companion object {
        fun newInstance(sessionId: Long): Fragment = AddTimeFragment().apply { arguments = bundleOf("sessionId" to sessionId) }
    }
}
