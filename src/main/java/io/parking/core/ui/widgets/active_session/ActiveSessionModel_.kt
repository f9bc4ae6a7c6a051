/*
 * Binds an ActiveSession view inside an Epoxy list. Builder calls store four props, and bind
 * pushes them into the view. handlePostBind then starts the view's subscriptions once all props
 * are set, and unbind stops them. equals and hashCode let Epoxy tell whether a model changed and
 * must be rebound.
 */
package io.parking.core.ui.widgets.active_session

import android.view.View
import android.view.ViewGroup
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyViewHolder
import com.airbnb.epoxy.GeneratedModel
import io.parking.core.data.session.Session
import io.parking.core.ui.activesessions.ActiveSessionsFragment
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.threeten.bp.OffsetDateTime

/**
 * Epoxy model of the ActiveSession card, written by hand in place of the one Epoxy generates from a
 * view: each prop calls the view's setter of the same name, subscribe() runs once the props are set
 * and unsubscribe() when the view is unbound.
 */
class ActiveSessionModel_ : EpoxyModel<ActiveSession>(), GeneratedModel<ActiveSession> {

    /**
     * All four are lateinit, so every prop must be set before the model is bound, hashed or
     * compared, or access throws.
     */
    private lateinit var locationPhrase_String: String
    private lateinit var session_Session: Session
    private lateinit var clockTicks_Observable: Observable<OffsetDateTime>
    private lateinit var clickSubject_PublishSubject: PublishSubject<ActiveSessionsFragment.Event>

    override fun buildView(parent: ViewGroup): View = ActiveSession(parent.context).apply {
        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * A fixed view type, since there is no layout resource to derive one from.
     */
    override fun getViewType(): Int = 0

    override fun getDefaultLayout(): Int =
        throw UnsupportedOperationException("Layout resources are unsupported with programmatic views.")

    override fun handlePreBind(holder: EpoxyViewHolder, view: ActiveSession, position: Int) {
        // Fails if a prop changed after the model was added to the controller, by comparing with
        // the state recorded at that time.
        validateStateHasNotChangedSinceAdded("The model was changed between being added to the controller and being bound.", position)
    }

    override fun bind(view: ActiveSession) {
        super.bind(view)
        view.setLocationPhrase(locationPhrase_String)
        view.setSession(session_Session)
        view.setClockTicks(clockTicks_Observable)
        view.setClickSubject(clickSubject_PublishSubject)
    }

    override fun handlePostBind(view: ActiveSession, position: Int) {
        view.subscribe()
    }

    override fun unbind(view: ActiveSession) {
        super.unbind(view)
        // Stops the view's subscriptions, so a recycled view stops reacting to this model's clock
        // ticks.
        view.unsubscribe()
    }

    /**
     * onMutation lets Epoxy reject changes made after the model was added, and each setter returns
     * this for chaining.
     */
    fun locationPhrase(locationPhrase: String): ActiveSessionModel_ = apply { onMutation(); locationPhrase_String = locationPhrase }

    fun session(session: Session): ActiveSessionModel_ = apply { onMutation(); session_Session = session }

    fun clockTicks(clockTicks: Observable<OffsetDateTime>): ActiveSessionModel_ = apply { onMutation(); clockTicks_Observable = clockTicks }

    fun clickSubject(clickSubject: PublishSubject<ActiveSessionsFragment.Event>): ActiveSessionModel_ =
        apply { onMutation(); clickSubject_PublishSubject = clickSubject }

    override fun id(id: Long): ActiveSessionModel_ = apply { super.id(id) }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ActiveSessionModel_ || !super.equals(other)) return false
        // The phrase and session are compared by equals and the streams by identity, so passing a
        // new Observable or subject marks the model as changed.
        return locationPhrase_String == other.locationPhrase_String && session_Session == other.session_Session &&
            clockTicks_Observable === other.clockTicks_Observable && clickSubject_PublishSubject === other.clickSubject_PublishSubject
    }

    /**
     * Only the phrase and session are hashed; equal models still get equal hashes because equals
     * compares those fields too.
     */
    override fun hashCode(): Int = 31 * (31 * super.hashCode() + locationPhrase_String.hashCode()) + session_Session.hashCode()

    override fun toString(): String = "ActiveSessionModel_{locationPhrase_String=$locationPhrase_String, session_Session=$session_Session}" + super.toString()
}
