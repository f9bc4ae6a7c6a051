/*
 * Shows a fixed list of support menu entries and reports taps as MenuEvent values. Each bound row
 * pushes its event into a PublishSubject, and callers subscribe to throttledClicks, which passes
 * only the first tap in each one-second window.
 */
package io.parking.core.ui.support

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.passportparking.mobile.cincyezpark.R

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import io.parking.core.ViewIds

import java.util.concurrent.TimeUnit

class SupportMenuAdapter(context: Context) : RecyclerView.Adapter<SupportMenuAdapter.MenuViewHolder>() {

    private val clickSubject = PublishSubject.create<MenuEvent>()
    /**
     * With throttleFirst, taps at 0 ms, 400 ms and 1200 ms emit only the first and third; the 400
     * ms tap falls inside the first window.
     */
    val throttledClicks: Observable<MenuEvent> =
            clickSubject.throttleFirst(1000, TimeUnit.MILLISECONDS)

    /**
     * List order sets row positions; labels are read once from the constructor's context.
     */
    private val menuItems = listOf(
        SupportMenuItem(context.getString(R.string.faq), MenuEvent.FAQ),
        SupportMenuItem(context.getString(R.string.terms_and_conditions), MenuEvent.TERMS),
        SupportMenuItem(context.getString(R.string.privacy_policy), MenuEvent.PRIVACY)
    )

    enum class MenuEvent{
        FAQ, TERMS, PRIVACY
    }

    data class SupportMenuItem(val name: String, val event: MenuEvent)

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        holder.bind(menuItems[position])
    }

    override fun getItemCount(): Int = menuItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.view_menu_item,
                parent,
                false
            )

        return MenuViewHolder(view)
    }

    inner class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: SupportMenuItem) {
            val title = itemView.findViewById<TextView>(ViewIds.title)
            title.text = item.name

            // The listener is set again on every bind because recycled holders may show a
            // different item.
            itemView.setOnClickListener { clickSubject.onNext(item.event) }
        }
    }
}
