/*
 * Translates taps into NearbyZonesViewModel updates: the map calls onFeatureClicked and the list
 * calls showZone directly, so both select a zone in the same way.
 */
package io.parking.core.ui.bottomsheet

import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import io.parking.core.ui.bottomsheet.NearbyZonesViewModel.ScreenState

/**
 * The zone side of a tap, on the map or in the nearby zones list: the zone is selected, the map centres on it
 * (which highlights it) and its detail sheet opens. Any other feature clears the zone selection.
 */
class FindParkingMapDelegate(private val viewModel: NearbyZonesViewModel) : ZoneSelectionListener {

    override fun onFeatureClicked(feature: Feature) {
        val point = feature.geometry() as? Point
        // Only a feature with an id and a Point geometry counts as a zone; toLong truncates the
        // numeric id, so 12.0 and 12.9 both give 12.
        if (feature.hasProperty("id") && point != null) {
            showZone(feature.getNumberProperty("id").toLong(), LatLng(point.latitude(), point.longitude()))
        } else {
            viewModel.selectZone(0)
        }
    }

    fun showZone(zoneId: Long, location: LatLng) {
        viewModel.selectZone(zoneId)
        viewModel.mapCenter.value = location
        viewModel.setMode(ScreenState.SHOW_ZONE_DETAILS_BOTTOM_SHEET)
    }
}
