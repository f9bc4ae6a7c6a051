/*
 * Implements GeneratedModel for EmptyViewModel. It supplies the holder factory, checks at bind
 * time that the model was not changed after being added, a chainable setter, and equals and
 * hashCode over the message. Epoxy uses these to tell when the item must rebind.
 */
package io.parking.core.ui.activesessions

import android.view.ViewParent
import com.airbnb.epoxy.EpoxyViewHolder
import com.airbnb.epoxy.GeneratedModel

/**
 * EmptyViewModel's Epoxy model, written by hand in place of the generated one.
 */
class EmptyViewModel_ : EmptyViewModel(), GeneratedModel<EmptyViewModel.Holder> {

    override fun createNewHolder(parent: ViewParent): Holder = Holder()

    override fun handlePreBind(holder: EpoxyViewHolder, objectToBind: Holder, position: Int) {
        validateStateHasNotChangedSinceAdded("The model was changed between being added to the controller and being bound.", position)
    }

    override fun handlePostBind(objectToBind: Holder, position: Int) {
        validateStateHasNotChangedSinceAdded("The model was changed during the bind call.", position)
    }

    /**
     * onMutation runs first, so Epoxy can report a change made after the model was added to a
     * controller.
     */
    fun emptyMessageText(emptyMessageText: String): EmptyViewModel_ = apply { onMutation(); this.emptyMessageText = emptyMessageText }

    /**
     * Returns this type, so setters can be chained after id.
     */
    override fun id(id: CharSequence?): EmptyViewModel_ = apply { super.id(id) }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return other is EmptyViewModel_ && super.equals(other) && emptyMessageText == other.emptyMessageText
    }

    override fun hashCode(): Int = 31 * super.hashCode() + emptyMessageText.hashCode()

    override fun toString(): String = "EmptyViewModel_{emptyMessageText=$emptyMessageText}" + super.toString()
}
