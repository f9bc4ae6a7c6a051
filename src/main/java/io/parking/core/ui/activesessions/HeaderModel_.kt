/*
 * Implements GeneratedModel for HeaderModel. It supplies a holder factory, checks that the model
 * stays unchanged once added and during bind, chainable setters, and an optional listener called
 * after each bind. equals and hashCode decide whether Epoxy rebinds the item.
 */
package io.parking.core.ui.activesessions

import android.view.ViewParent
import com.airbnb.epoxy.EpoxyViewHolder
import com.airbnb.epoxy.GeneratedModel
import com.airbnb.epoxy.OnModelBoundListener

/**
 * HeaderModel's Epoxy model, written by hand in place of the generated one.
 */
class HeaderModel_ : HeaderModel(), GeneratedModel<HeaderModel.HeaderHolder> {

    /**
     * Stays null unless onBind is called; it then runs after each bind with the model, holder and
     * position.
     */
    private var onModelBoundListener_epoxyGeneratedModel: OnModelBoundListener<HeaderModel_, HeaderHolder>? = null

    override fun createNewHolder(parent: ViewParent): HeaderHolder = HeaderHolder()

    override fun handlePreBind(holder: EpoxyViewHolder, objectToBind: HeaderHolder, position: Int) {
        validateStateHasNotChangedSinceAdded("The model was changed between being added to the controller and being bound.", position)
    }

    override fun handlePostBind(objectToBind: HeaderHolder, position: Int) {
        // The listener runs before the post-bind check, so a listener that changes this model is
        // reported.
        onModelBoundListener_epoxyGeneratedModel?.onModelBound(this, objectToBind, position)
        validateStateHasNotChangedSinceAdded("The model was changed during the bind call.", position)
    }

    fun onBind(listener: OnModelBoundListener<HeaderModel_, HeaderHolder>): HeaderModel_ =
        apply { onMutation(); onModelBoundListener_epoxyGeneratedModel = listener }

    fun subHeaderTitle(subHeaderTitle: String): HeaderModel_ = apply { onMutation(); this.subHeaderTitle = subHeaderTitle }

    override fun id(id: CharSequence?): HeaderModel_ = apply { super.id(id) }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is HeaderModel_ || !super.equals(other)) return false
        // Only whether a listener is set counts, not which one, so a new lambda on each build does
        // not force a rebind.
        return (onModelBoundListener_epoxyGeneratedModel == null) == (other.onModelBoundListener_epoxyGeneratedModel == null) &&
            subHeaderTitle == other.subHeaderTitle
    }

    /**
     * The listener adds 1 or 0 to the hash, which matches equals.
     */
    override fun hashCode(): Int = 31 * (31 * super.hashCode() + (if (onModelBoundListener_epoxyGeneratedModel != null) 1 else 0)) +
        subHeaderTitle.hashCode()

    override fun toString(): String = "HeaderModel_{subHeaderTitle=$subHeaderTitle}" + super.toString()
}
