/*
 * Prefixes "nickname · " whenever nickname is non-null, so an empty nickname still adds the
 * separator.
 */
package io.parking.core.ui.scenes.vehicle

import io.parking.core.data.vehicle.Vehicle

/**
 * A vehicle as the screens name it: its plate, after its nickname when it has one.
 */
object VehicleFormatter {

    fun format(vehicle: Vehicle): String =
            vehicle.nickname?.let { "$it · ${vehicle.licensePlateNumber}" } ?: vehicle.licensePlateNumber
}
