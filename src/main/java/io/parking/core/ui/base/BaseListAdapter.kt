/*
 * Gives every list adapter one click stream; a PublishSubject replays nothing, so subscribers see
 * only later clicks.
 */
package io.parking.core.ui.base

import androidx.recyclerview.widget.RecyclerView
import io.reactivex.subjects.PublishSubject

/**
 * A list adapter whose rows report their clicked item through clickSubject.
 */
abstract class BaseListAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val clickSubject: PublishSubject<T> = PublishSubject.create()
}
