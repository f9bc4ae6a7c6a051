/*
 * Binds zones to a RecyclerView of list items, each showing the zone number prefixed with
 * locationPhrase, the zone name and an optional distance. Tapping a row pushes that Zone into the
 * clickSubject inherited from BaseListAdapter. updateZones sorts the zones by distance before
 * storing them, while setZones keeps the order it is given. The showDistance flag decides whether
 * distances are shown; changing it refreshes nothing by itself and takes effect when rows are next
 * bound.
 */
package io.parking.core.ui.bottomsheet

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.data.zone.Zone
import io.parking.core.ui.base.BaseListAdapter
import io.parking.core.ui.util.DefaultStrings
import io.parking.core.ui.util.DistanceFormatter
import java.util.Locale

class ZoneListAdapter(private val locationPhrase: String) : BaseListAdapter<Zone>() {

    private var showDistance: Boolean = false
    var zones = emptyList<Zone>()
        private set

    fun setZones(zones: List<Zone>) {
        this.zones = zones
        notifyDataSetChanged()
    }

    fun setShowDistance(showDistance: Boolean) {
        // No notify call follows, so rows already on screen keep their old distance text until
        // they are bound again.
        this.showDistance = showDistance
    }

    override fun getItemCount(): Int = zones.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders of any other type are left unbound.
        when (holder) {
            is ZoneViewHolder -> {
                val textZoneNumber = holder.view.findViewById<TextView>(R.id.textZoneNumber)
                textZoneNumber.text = formatZoneNumber(zones[position].number)
                val textZoneName = holder.view.findViewById<TextView>(R.id.textZoneName)
                textZoneName.text = zones[position].name
                val textZoneDistance = holder.view.findViewById<TextView>(R.id.textZoneDistance)
                textZoneDistance.text = formatDistance(holder.view.context, zones[position].distance)
                // The listener captures the bind-time position and looks up the zone in the
                // current list when the row is tapped.
                holder.itemView.setOnClickListener {
                    clickSubject.onNext(zones[position])
                }
            }
        }
    }

    private fun formatDistance(context: Context, distance: Float): String {
        // A distance of exactly 0 or a false showDistance leaves the distance field empty;
        // otherwise a US locale country gets imperial units and every other country gets metric.
        return if (distance == 0.0f || !showDistance) {
            ""
        } else {
            val defaultCountry = DefaultStrings.getLocale(context).country
            if (defaultCountry == Locale.US.country) {
                DistanceFormatter.formatImperial(distance)
            } else {
                DistanceFormatter.formatMetric(distance)
            }
        }
    }

    private fun formatZoneNumber(zoneNumber: String): String {
        // With a phrase of "Zone" and number "12", this gives "Zone 12".
        return "$locationPhrase $zoneNumber"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ZoneViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.view_nearby_zones_list_item, parent, false)
        return ZoneViewHolder(view)
    }

    class ZoneViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    fun updateZones(zones: List<Zone>) {
        /**
         * Orders the zones by ascending distance; sortedWith is stable, so zones at equal
         * distances keep their input order.
         */
        val sortedItems = zones.sortedWith(DistanceComparator<Zone>())
        setZones(sortedItems)
        notifyDataSetChanged()
    }

    class DistanceComparator<T> : Comparator<T> {
        /**
         * Casts both items to Zone, so using this comparator on any other type throws
         * ClassCastException.
         */
        override fun compare(a: T, b: T) = compareValues((a as Zone).distance, (b as Zone).distance)
    }
}
