/*
 * Implements GeneratedModel for QuickParkModel. It supplies the holder factory, checks at bind
 * time that the model is unchanged since it was added, and chainable setters that call onMutation
 * first. equals and hashCode cover the four display attributes. The clicks subject is left out of
 * both, as its DoNotHash option asks.
 */
package io.parking.core.ui.activesessions

import android.view.ViewParent
import com.airbnb.epoxy.EpoxyViewHolder
import com.airbnb.epoxy.GeneratedModel
import io.parking.core.data.session.Session
import io.reactivex.subjects.PublishSubject

/**
 * QuickParkModel's Epoxy model, written by hand in place of the generated one.
 */
class QuickParkModel_ : QuickParkModel(), GeneratedModel<QuickParkModel.Holder> {

    override fun createNewHolder(parent: ViewParent): Holder = Holder()

    override fun handlePreBind(holder: EpoxyViewHolder, objectToBind: Holder, position: Int) {
        validateStateHasNotChangedSinceAdded("The model was changed between being added to the controller and being bound.", position)
    }

    override fun handlePostBind(objectToBind: Holder, position: Int) {
        validateStateHasNotChangedSinceAdded("The model was changed during the bind call.", position)
    }

    fun zoneNumber(zoneNumber: String): QuickParkModel_ = apply { onMutation(); this.zoneNumber = zoneNumber }

    fun spaceOrLpn(spaceOrLpn: String): QuickParkModel_ = apply { onMutation(); this.spaceOrLpn = spaceOrLpn }

    fun time(time: String): QuickParkModel_ = apply { onMutation(); this.time = time }

    fun session(session: Session): QuickParkModel_ = apply { onMutation(); this.session = session }

    fun clicks(clicks: PublishSubject<ActiveSessionsFragment.Event>): QuickParkModel_ = apply { onMutation(); this.clicks = clicks }

    /**
     * Returns this type, so the setters above can follow id in a chain.
     */
    override fun id(id: Long): QuickParkModel_ = apply { super.id(id) }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is QuickParkModel_ || !super.equals(other)) return false
        // session is compared with its own equals, so a changed session also rebinds the card.
        return zoneNumber == other.zoneNumber && spaceOrLpn == other.spaceOrLpn && time == other.time && session == other.session
    }

    /**
     * Each field folds in as hash = 31 * hash + field.hashCode(), over the same fields that equals
     * compares.
     */
    override fun hashCode(): Int =
        31 * (31 * (31 * (31 * super.hashCode() + zoneNumber.hashCode()) + spaceOrLpn.hashCode()) + time.hashCode()) + session.hashCode()

    override fun toString(): String = "QuickParkModel_{zoneNumber=$zoneNumber, spaceOrLpn=$spaceOrLpn, time=$time, session=$session}" + super.toString()
}
