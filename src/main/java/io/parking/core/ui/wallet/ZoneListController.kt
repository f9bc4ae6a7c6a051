/*
 * A titled screen built from a Bundle that holds a zone id, a session id, label, id and selection
 * lists, and a multi-select flag.
 */
package io.parking.core.ui.wallet

import android.os.Bundle
import androidx.core.os.bundleOf
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.base.TitledController

class ZoneListController(args: Bundle? = null) : TitledController(args, R.string.title_zone_list) {

    companion object {
        /**
         * Lists are copied into ArrayList so the Bundle always gets a Serializable value, whatever
         * List is passed in; null lists stay null.
         */
        fun newInstance(zoneId: Long, sessionId: Long, labels: List<String>?, ids: List<Long>?, selections: List<Boolean>?, multiSelect: Boolean) = ZoneListController(bundleOf("zoneId" to zoneId, "sessionId" to sessionId, "labels" to labels?.let { ArrayList(it) }, "ids" to ids?.let { ArrayList(it) }, "selections" to selections?.let { ArrayList(it) }, "multiSelect" to multiSelect))
    }
}
