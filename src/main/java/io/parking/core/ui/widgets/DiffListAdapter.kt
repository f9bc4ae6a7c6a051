/*
 * Serializes list changes for a RecyclerView adapter. submitList and requestRefresh each enqueue a
 * PendingUpdate, and only the head of the queue is processed, so one change finishes before the
 * next starts. Refreshes, and lists that are null or empty, are applied at once and advance the
 * queue right away. A non-empty list starts a DiffTask, and the queue stays blocked until
 * onDiffComplete is called for this adapter.
 */
package io.parking.core.ui.widgets

import android.annotation.SuppressLint

import androidx.recyclerview.widget.RecyclerView

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.ArrayDeque
import java.util.Queue

abstract class DiffListAdapter<T, E> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private enum class UpdateType {
        DATA, REFRESH
    }

    private inner class PendingUpdate(val items: List<T>?, val type: UpdateType)

    var items: List<T>? = null
        private set

    protected val updateSubject: PublishSubject<E> = PublishSubject.create()
    val updates: Observable<E> = updateSubject

    /**
     * The head of the queue is the update in progress, and only advanceQueue removes it. A size
     * above one therefore means later updates are waiting.
     */
    private val pendingUpdates: Queue<PendingUpdate> = ArrayDeque()

    fun submitList(list: List<T>?) {
        // A null list becomes an empty one. From null items, submitList(null) therefore reaches
        // the last branch of processUpdate and sets items to an empty list.
        val actual = list ?: ArrayList()
        val update = PendingUpdate(actual, UpdateType.DATA)
        pendingUpdates.add(update)

        if (pendingUpdates.size > 1) return // there's an update being processed right now already so no nead to pass this on
        processUpdate(update)
    }

    fun requestRefresh() {
        val update = PendingUpdate(null, UpdateType.REFRESH)
        pendingUpdates.add(update)

        if (pendingUpdates.size > 1) return // there's an update being processed right now already so no nead to pass this on
        processUpdate(update)
    }

    final override fun getItemCount(): Int {
        return countItems(items)
    }

    open fun countItems(list: List<T>?): Int {
        return list?.size ?: 0
    }

    protected abstract fun areItemsTheSame(oldItem: T, newItem: T): Boolean
    protected abstract fun areContentsTheSame(oldItem: T, newItem: T): Boolean

    companion object {
        /**
         * Must be called once when a started diff ends. Without it the head stays queued and every
         * later update keeps waiting.
         */
        fun <T, E> onDiffComplete(adapter: DiffListAdapter<T, E>) {
            adapter.advanceQueue()
        }

        fun <T, E> setItems(adapter: DiffListAdapter<T, E>, newItems: List<T>?) {
            adapter.items = newItems
        }
    }

    private fun advanceQueue() {
        pendingUpdates.remove()
        if (pendingUpdates.size > 0) {
            processUpdate(pendingUpdates.peek())
        }
    }

    @SuppressLint("StaticFieldLeak")
    private fun processUpdate(update: PendingUpdate) {
        if (update.type == UpdateType.REFRESH) {
            notifyDataSetChanged()
            // Advancing right after a synchronous step may process the next queued update within
            // this same call.
            advanceQueue()
            return
        }

        val newItems = update.items
        if (items == null && newItems == null) {
            advanceQueue()
            return
        } else if (newItems != null && newItems.isNotEmpty()) {
            DiffTask(this, newItems, items).execute()
        } else {
            // if we have no items at all, just set the new list (should be empty) and return
            items = newItems
            notifyDataSetChanged()
            advanceQueue()
        }
    }

}
