/*
 * Both functions have empty bodies; calling them has no effect.
 */
package io.parking.core.utils

/**
 * Named no-ops for the branches that deliberately do nothing.
 */
object ParkingUtils {

    fun ignore() {}

    fun onSheetStateChanged() {}
}
