/*
 * Runs DiffUtil in the background over the old and new lists, comparing items through the adapter.
 * It then applies the result to the adapter on the main thread.
 */
package io.parking.core.ui.widgets;

import android.os.AsyncTask;

import androidx.recyclerview.widget.DiffUtil;

import java.util.Collections;
import java.util.List;

/**
 * Works out, off the main thread, how a DiffListAdapter's list changes into the new one; then, on
 * the main thread, gives the adapter the new list, the item changes and the end of this update.
 * Java, because it calls the adapter's protected item comparisons from the adapter's package.
 */
class DiffTask<T, E> extends AsyncTask<Void, Void, DiffUtil.DiffResult> {

    private final DiffListAdapter<T, E> adapter;
    private final List<T> newItems;
    private final List<T> oldItems;

    DiffTask(DiffListAdapter<T, E> adapter, List<T> newItems, List<T> oldItems) {
        this.adapter = adapter;
        this.newItems = newItems;
        // A null old list counts as empty, so the first update dispatches every new item as an
        // insert.
        this.oldItems = oldItems == null ? Collections.<T>emptyList() : oldItems;
    }

    @Override
    protected DiffUtil.DiffResult doInBackground(Void... voids) {
        // DiffUtil uses areItemsTheSame to match rows, including moved ones, and calls
        // areContentsTheSame only on matched pairs to decide whether a row needs rebinding.
        return DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldItems.size();
            }

            @Override
            public int getNewListSize() {
                return newItems.size();
            }

            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                return adapter.areItemsTheSame(oldItems.get(oldPosition), newItems.get(newPosition));
            }

            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                return adapter.areContentsTheSame(oldItems.get(oldPosition), newItems.get(newPosition));
            }
        });
    }

    @Override
    protected void onPostExecute(DiffUtil.DiffResult result) {
        // The new list goes in before dispatching, because the notifications make the RecyclerView
        // read the adapter's items and counts, which must already be the new ones.
        DiffListAdapter.Companion.setItems(adapter, newItems);
        result.dispatchUpdatesTo(adapter);
        DiffListAdapter.Companion.onDiffComplete(adapter);
    }
}
