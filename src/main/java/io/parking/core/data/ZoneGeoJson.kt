/*
 * Builds a Mapbox Feature whose Point takes longitude first, as GeoJSON orders it: lat 1.0 and lng
 * 2.0 become coordinates [2.0, 1.0]. The feature is returned as JSON text.
 */
package io.parking.core.data

import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import io.parking.core.data.zone.Zone

/**
 * The zone as one GeoJSON Feature at its location, with properties id, number, name and selected.
 */
fun Zone.toGeoJsonItem(selected: Boolean): String =
    Feature.fromGeometry(Point.fromLngLat(location.lng, location.lat)).apply {
        addNumberProperty("id", id)
        addStringProperty("number", number)
        addStringProperty("name", name)
        addBooleanProperty("selected", selected)
    }.toJson()
