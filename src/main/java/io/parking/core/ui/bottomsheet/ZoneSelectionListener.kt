package io.parking.core.ui.bottomsheet

import com.mapbox.geojson.Feature

/**
 * Told of each feature tapped on the map: FindParkingMapDelegate acts on zones, FeatureSelectionHandler on
 * points of interest.
 */
interface ZoneSelectionListener {
    fun onFeatureClicked(feature: Feature)
}
