/*
 * Shows the view model's nearby zones in a RecyclerView and sends taps back into the same view
 * model. The adapter is made in onViewCreated and its click stream feeds a FindParkingMapDelegate.
 * Only after that is nearbyZones observed, because the observer writes into the adapter. The view
 * model carries a tap on to the map centre and to the detail sheet mode.
 */
package io.parking.core.ui.bottomsheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.passportparking.mobile.cincyezpark.R
import dagger.android.support.AndroidSupportInjection
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.zone.Zone
import io.parking.core.ui.base.BaseFragment
import javax.inject.Inject

/**
 * The nearby zones list inside the nearby zones sheet: the zones the map shows, nearest first, with their
 * distance. A tapped row selects its zone as a tap on the map does.
 */
class NearbyZonesFragment : BaseFragment() {

    /**
     * How the list was last narrowed: the nearby zones filtered by number, or a search for a zone number.
     */
    enum class SearchMode { FILTER, SEARCH }

    @Inject
    lateinit var findParkingViewModel: NearbyZonesViewModel

    private lateinit var zoneListAdapter: ZoneListAdapter

    // A loading or failed load keeps the list as it was.
    private val zonesObserver = Observer<Resource<List<Zone>>?> { resource ->
        if (resource?.status == Status.SUCCESS) zoneListAdapter.updateZones(resource.data ?: emptyList())
    }

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, as dagger.android asks, so the view model is set
        // before any lifecycle code uses it.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.view_nearby_zones, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        zoneListAdapter = ZoneListAdapter(getString(R.string.nearby_zones_location_phrase))
        zoneListAdapter.setShowDistance(true)
        val mapDelegate = FindParkingMapDelegate(findParkingViewModel)
        // Kept in disposables, so the subscription ends in onDestroy along with the fragment.
        disposables.add(zoneListAdapter.clickSubject.subscribe { zone ->
            mapDelegate.showZone(zone.id, LatLng(zone.location.lat, zone.location.lng))
        })
        view.findViewById<RecyclerView>(R.id.nearbyZonesList).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = zoneListAdapter
        }
        // Tied to the view's lifecycle, so the observer stops with the view, and a recreated view
        // observes again without duplicates.
        findParkingViewModel.nearbyZones.observe(viewLifecycleOwner, zonesObserver)
    }
}
