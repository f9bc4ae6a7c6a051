/*
 * Routes map feature clicks into NearbyZonesViewModel. A feature with an "id" property clears the
 * selection. Any other feature becomes the selection and opens the POI details sheet.
 */
package io.parking.core.ui.bottomsheet

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.geojson.Feature

class FeatureSelectionHandler(findParkingViewModel: NearbyZonesViewModel) : ZoneSelectionListener {
    private var viewModel: NearbyZonesViewModel = findParkingViewModel
    override fun onFeatureClicked(feature: Feature) {
        if (feature.hasProperty("id")) {
            viewModel.selectFeature(null)
        } else {
            // A hidden POI sheet is first raised to half height so the newly selected feature is
            // visible.
            if (viewModel.poiSheetState.value == BottomSheetBehavior.STATE_HIDDEN) {
                viewModel.setPoiSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
            }
            viewModel.selectFeature(feature)
            viewModel.setBottomSheetVisible(true)
            viewModel.setMode(NearbyZonesViewModel.ScreenState.SHOW_POI_DETAILS_BOTTOM_SHEET)
        }
    }
}
