/*
 * A TitledController with the session detail title. newInstance puts the session id in its
 * arguments under "sessionId".
 */
package io.parking.core.ui.screens.sessions.detail

import android.os.Bundle
import androidx.core.os.bundleOf
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.base.TitledController

class SessionDetailController(args: Bundle? = null) : TitledController(args, R.string.title_session_detail) {

    companion object {
        fun newInstance(sessionId: Long) = SessionDetailController(bundleOf("sessionId" to sessionId))
    }
}
