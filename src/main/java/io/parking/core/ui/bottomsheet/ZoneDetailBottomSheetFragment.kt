/*
 * Drives the zone detail bottom sheet from the view model and reports the sheet's state back to
 * it. The BottomSheetBehavior state and the view model's filterCount mirror each other: drags
 * reach the view model through sheetCallback, and values set elsewhere reach the sheet through
 * stateObserver. Hiding the sheet, by a swipe or the close button, switches the mode back to
 * nearby zones and removes this fragment.
 */
package io.parking.core.ui.bottomsheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.passportparking.mobile.cincyezpark.R
import dagger.android.support.AndroidSupportInjection
import io.parking.core.data.zone.Zone
import io.parking.core.ui.base.BaseFragment
import io.parking.core.ui.bottomsheet.NearbyZonesViewModel.ScreenState
import javax.inject.Inject

/**
 * The selected zone's sheet on the map page: its number, name, address and distance. filterCount carries
 * this sheet's state, as poiSheetState carries the POI sheet's: a second tap on the zone expands it.
 */
class ZoneDetailBottomSheetFragment : BaseFragment() {

    @Inject
    lateinit var findParkingViewModel: NearbyZonesViewModel

    /**
     * Set in onViewCreated; the callback, the close button and the observers all rely on it, so
     * they are attached after it.
     */
    private lateinit var behavior: BottomSheetBehavior<*>

    private val zoneObserver = Observer<Zone?> { zone -> zone?.let { bindZone(it) } }

    /**
     * Only a state different from the sheet's current one is applied, so the echo of the sheet's
     * own change, written to filterCount by onStateChanged, is not set again.
     */
    private val stateObserver = Observer<Int?> { state ->
        if (state != null && state != behavior.state) behavior.state = state
    }

    private val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // Every state change, dragging and settling included, is stored in filterCount.
            findParkingViewModel.setFilterCount(newState)
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                // Hidden, the nearby zones sheet comes back and this sheet leaves.
                findParkingViewModel.setMode(ScreenState.SHOW_NEARBY_ZONES_BOTTOM_SHEET)
                // The fragment removes itself from the manager that holds it; its view-bound
                // observers stop with the view.
                parentFragmentManager.beginTransaction().remove(this@ZoneDetailBottomSheetFragment).commit()
            }
        }
    }

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.view_zone_detail_bottom_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // from throws IllegalArgumentException unless this view sits in a CoordinatorLayout and
        // carries a BottomSheetBehavior.
        behavior = BottomSheetBehavior.from(view.findViewById<View>(R.id.zoneDetailsBottomSheetContent))
        // Hideable is needed because the close button and a swipe down both end in STATE_HIDDEN,
        // which is the only way this sheet leaves.
        behavior.isHideable = true
        behavior.addBottomSheetCallback(sheetCallback)
        view.findViewById<View>(R.id.zoneDetailBottomSheetCloseButton).setOnClickListener {
            findParkingViewModel.setZoomLevel(BottomSheetBehavior.STATE_HALF_EXPANDED)
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
        // Written before observing, so the first state the new view applies is expanded.
        findParkingViewModel.setFilterCount(BottomSheetBehavior.STATE_EXPANDED)
        findParkingViewModel.filterCount.observe(viewLifecycleOwner, stateObserver)
        findParkingViewModel.selectedZone.observe(viewLifecycleOwner, zoneObserver)
    }

    private fun bindZone(zone: Zone) {
        view?.run {
            findViewById<TextView>(R.id.zoneDetailBottomSheetNumber).text =
                "${getString(R.string.nearby_zones_location_phrase)} ${zone.number}"
            findViewById<TextView>(R.id.zoneDetailBottomSheetName).text = zone.name
            findViewById<TextView>(R.id.zoneDetailBottomSheetAddress).text = zone.location.address
            findViewById<TextView>(R.id.zoneDetailBottomSheetDistance).text =
                if (zone.distance > 0) findParkingViewModel.formatDistance(context, zone.distance) else ""
        }
    }
}
