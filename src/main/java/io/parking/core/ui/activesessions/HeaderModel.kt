/*
 * Epoxy model for a carousel's sub-header; its holder keeps the whole item view, and binding fills
 * it with the title.
 */
package io.parking.core.ui.activesessions

import android.view.View
import android.widget.TextView
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.passportparking.mobile.cincyezpark.R

/**
 * A sub-header above one carousel of the sessions screen.
 */
@EpoxyModelClass
abstract class HeaderModel : EpoxyModelWithHolder<HeaderModel.HeaderHolder>() {

    @EpoxyAttribute
    lateinit var subHeaderTitle: String

    override fun getDefaultLayout(): Int = R.layout.view_sessions_header

    /**
     * The layout's root view must be a TextView, or the cast throws.
     */
    override fun bind(holder: HeaderHolder) {
        (holder.containerView as TextView).text = subHeaderTitle
    }

    class HeaderHolder : EpoxyHolder() {
        lateinit var containerView: View

        override fun bindView(itemView: View) {
            // No lookup is needed: the item view itself is the title.
            containerView = itemView
        }
    }
}
