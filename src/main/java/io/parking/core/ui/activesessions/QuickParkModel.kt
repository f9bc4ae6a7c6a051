/*
 * Epoxy model for one quick-park card. Binding copies the zone, the space or plate, and the time
 * text into the holder's views. It also makes the park button push an event into the shared clicks
 * subject. The subject is left out of hashing, so giving a model a new subject does not by itself
 * mark the item changed.
 */
package io.parking.core.ui.activesessions

import android.view.View
import android.widget.TextView
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.data.session.Session
import io.reactivex.subjects.PublishSubject

/**
 * A recent session's card: its zone, space or vehicle and length; "park again" sends a QUICK_PARK event
 * carrying the session.
 */
@EpoxyModelClass
abstract class QuickParkModel : EpoxyModelWithHolder<QuickParkModel.Holder>() {

    /**
     * All five attributes must be set before bind; reading an unset one throws.
     */
    @EpoxyAttribute lateinit var zoneNumber: String
    @EpoxyAttribute lateinit var spaceOrLpn: String
    @EpoxyAttribute lateinit var time: String
    @EpoxyAttribute lateinit var session: Session
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) lateinit var clicks: PublishSubject<ActiveSessionsFragment.Event>

    override fun getDefaultLayout(): Int = R.layout.view_quick_park

    override fun bind(holder: Holder) {
        holder.zone.text = zoneNumber
        holder.spaceOrLpn.text = spaceOrLpn
        holder.time.text = time
        // The listener reads clicks and session at tap time from the model that was bound;
        // rebinding with another model sets a new listener.
        holder.park.setOnClickListener {
            clicks.onNext(ActiveSessionsFragment.Event(ActiveSessionsFragment.Event.EventType.QUICK_PARK, session))
        }
    }

    class Holder : EpoxyHolder() {
        lateinit var zone: TextView
        lateinit var spaceOrLpn: TextView
        lateinit var time: TextView
        lateinit var park: View

        override fun bindView(itemView: View) {
            zone = itemView.findViewById(R.id.quickParkZone)
            spaceOrLpn = itemView.findViewById(R.id.quickParkSpaceOrLpn)
            time = itemView.findViewById(R.id.quickParkTime)
            park = itemView.findViewById(R.id.quickParkButton)
        }
    }
}
