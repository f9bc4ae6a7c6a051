/*
 * Switches between itself and an empty view by the adapter's item count, each time the adapter
 * reports a full change, an insert or a removal.
 */
package io.parking.core.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.parking.core.ui.setVisible

/**
 * A list that gives its place to an empty view while its adapter has no items.
 */
class EmptyViewRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    private var emptyView: View? = null

    private val observer = object : AdapterDataObserver() {
        override fun onChanged() = checkIfEmpty()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = checkIfEmpty()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = checkIfEmpty()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        // Unregisters from the outgoing adapter first, so its later changes no longer toggle
        // visibility.
        this.adapter?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
    }

    fun setEmptyView(view: View) {
        emptyView = view
    }

    /**
     * Not run by setAdapter or setEmptyView. With a null adapter the count is 0, so the empty view
     * shows.
     */
    fun checkIfEmpty() {
        val empty = (adapter?.itemCount ?: 0) == 0
        emptyView?.setVisible(empty)
        setVisible(!empty)
    }
}
