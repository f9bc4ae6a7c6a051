/*
 * Hosts the nearby zones bottom sheet and keeps its BottomSheetBehavior in two-way sync with
 * NearbyZonesViewModel. Observers registered in onCreate copy zoomLevel into the sheet state,
 * peekHeight into the peek height and bottomSheetVisible into hideability. The sheet callback
 * writes state changes from dragging back into zoomLevel. LiveData delivers to these
 * fragment-lifecycle observers only once the fragment is started, which is after onViewCreated has
 * assigned behavior. When showNearbyZones is set, onViewCreated also opens the zone list content
 * through Navigator and raises the sheet to half height.
 */
package io.parking.core.ui.bottomsheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.passportparking.mobile.cincyezpark.R
import dagger.android.support.AndroidSupportInjection
import io.parking.core.ViewIds
import io.parking.core.ui.base.BaseFragment
import io.parking.core.ui.bottomsheet.NearbyZonesViewModel.ScreenState
import io.parking.core.ui.navigation.Navigator
import io.parking.core.utils.ParkingUtils
import javax.inject.Inject

class NearbyZonesBottomSheet : BaseFragment() {

    companion object

    @Inject
    lateinit var findParkingViewModel: NearbyZonesViewModel
    @Inject
    lateinit var mainNavigationEventHandler: Navigator

    lateinit var behavior: BottomSheetBehavior<*>
    private val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // The value is written only when it differs. The echo through stateObserver then finds
            // the state equal to behavior.state and leaves the sheet alone.
            if (findParkingViewModel.zoomLevel.value != newState) findParkingViewModel.zoomLevel.value = newState

            // Every state other than half-expanded goes to ParkingUtils, including expanded,
            // collapsed, hidden, dragging and settling. Reaching half height switches the screen
            // mode back to the nearby zones sheet.
            if (newState != BottomSheetBehavior.STATE_HALF_EXPANDED) {
                ParkingUtils.onSheetStateChanged()
            } else {
                showNearbyZonesSheet()
            }
        }
    }
    private val stateObserver = object : Observer<Int?> {
        override fun onChanged(newState: Int?) {
            newState?.let {
                // Null values are ignored. A state equal to the current one is not reassigned, so
                // a settled sheet is not restarted.
                if (it != behavior.state) behavior.state = it
            }
        }
    }

    private val hideableObserver = object : Observer<Boolean?> {
        override fun onChanged(hideable: Boolean?) {
            // Visibility maps directly onto hideability: the sheet can be swiped away only while
            // bottomSheetVisible is true. The value must never be null here, or !! throws.
            behavior.isHideable = hideable!!
        }
    }

    private val peekHeightObserver = object : Observer<Int?> {
        override fun onChanged(peekHeight: Int?) {
            // Same non-null precondition as hideableObserver: a null peekHeight throws.
            behavior.peekHeight = peekHeight!!
        }
    }

    /**
     * The sheet at half height is the nearby zones sheet again: the map page keeps it from hiding.
     */
    private fun showNearbyZonesSheet() {
        findParkingViewModel.setMode(ScreenState.SHOW_NEARBY_ZONES_BOTTOM_SHEET)
    }

    override fun onAttach(context: Context) {
        // Injecting before super.onAttach means the view model and navigator exist before onCreate
        // registers observers on them.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findParkingViewModel.zoomLevel.observe(this, stateObserver)
        findParkingViewModel.peekHeight.observe(this, peekHeightObserver)
        findParkingViewModel.bottomSheetVisible.observe(this, hideableObserver)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.view_nearby_zones_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The mode is announced before the behavior is built, so listeners learn that the
        // container view exists.
        findParkingViewModel.setMode(ScreenState.NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED)

        val bottomSheetContainer =
            view.findViewById<RelativeLayout>(ViewIds.nearbyZonesBottomSheetContainer)
        // BottomSheetBehavior.from requires the container to be a CoordinatorLayout child that
        // carries a BottomSheetBehavior; otherwise it throws.
        behavior = BottomSheetBehavior.from(bottomSheetContainer)
        behavior.apply {
            isHideable = true
            // Disabling fit-to-contents enables the separate half-expanded state that
            // setHalfExpandedRatio positions.
            isFitToContents = false
            // The ratio is a fraction of the parent height. For example, 0.4 leaves 40% of the
            // parent covered by the sheet at half height.
            setHalfExpandedRatio(NearbyZonesViewModel.getScaleFactor())
            state = BottomSheetBehavior.STATE_HIDDEN
            addBottomSheetCallback(sheetCallback)
        }

        // Nearby zones content is opened only with an attached activity and showNearbyZones true;
        // otherwise the sheet stays as configured above.
        activity?.supportFragmentManager
            ?.takeIf { findParkingViewModel.showNearbyZones }
            ?.let { fragmentManager ->
                val contentView =
                    view.findViewById<RelativeLayout>(ViewIds.nearbyZonesBottomSheetContent)

                mainNavigationEventHandler.showNearbyZones(fragmentManager, contentView)
                // Once the sheet reports half height, sheetCallback stores it in zoomLevel and
                // switches the mode to the nearby zones sheet.
                behavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
            }
    }
}
