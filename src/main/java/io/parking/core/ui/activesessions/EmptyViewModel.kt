/*
 * Epoxy model for the empty sessions list: binding fills in its message and wires the find-parking
 * button, and its Holder looks up the two views once per item view.
 */
package io.parking.core.ui.activesessions

import android.view.View
import android.widget.TextView
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.scenes.pager.PagerActivity

/**
 * The sessions screen with nothing to show: its message and a way to find parking.
 */
@EpoxyModelClass
abstract class EmptyViewModel : EpoxyModelWithHolder<EmptyViewModel.Holder>() {

    /**
     * Must be set before the model is bound, or reading it throws.
     */
    @EpoxyAttribute
    lateinit var emptyMessageText: String

    override fun getDefaultLayout(): Int = R.layout.view_sessions_empty

    override fun bind(holder: Holder) {
        holder.message.text = emptyMessageText
        // Navigates only when the view's context is a PagerActivity; anywhere else the tap does
        // nothing.
        holder.findParking.setOnClickListener {
            (it.context as? PagerActivity)?.navigateTo(PagerActivity.Destination.FIND_PARKING)
        }
    }

    class Holder : EpoxyHolder() {
        lateinit var message: TextView
        lateinit var findParking: View

        override fun bindView(itemView: View) {
            message = itemView.findViewById(R.id.emptyMessage)
            findParking = itemView.findViewById(R.id.emptyFindParking)
        }
    }
}
