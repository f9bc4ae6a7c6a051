/*
 * A TitledController with the session title. newInstance stores sessionId and isActive, which is
 * false unless the caller passes true.
 */
package io.parking.core.ui.screens.session

import android.os.Bundle
import androidx.core.os.bundleOf
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.base.TitledController

class SessionController(args: Bundle? = null) : TitledController(args, R.string.title_session) {

    companion object {
        fun newInstance(sessionId: Long, isActive: Boolean = false) = SessionController(bundleOf("sessionId" to sessionId, "isActive" to isActive))
    }
}
