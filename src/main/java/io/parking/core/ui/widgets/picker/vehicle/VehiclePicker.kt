/*
 * Shows the user's vehicles as plate pills, narrowed by a typed prefix, with one plate highlighted
 * and an add pill always last. Taps go to the Listener, either as a VehicleOption or through
 * onAddVehicle.
 */
package io.parking.core.ui.widgets.picker.vehicle

import android.content.Context
import android.util.AttributeSet
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.ui.widgets.pickerview.PickerView
import io.parking.core.ui.widgets.pickerview.SearchablePicker

/**
 * The user's vehicles by plate, then a pill to add one.
 */
class VehiclePicker(context: Context, attrs: AttributeSet?) : PickerView(context, attrs), SearchablePicker {

    interface Listener {
        fun onAddVehicle()
        fun onVehicleSelected(item: VehicleOption)
        fun onDismiss()
    }

    class VehicleOption(val vehicle: Vehicle?)

    private var vehicles: List<Vehicle> = emptyList()
    private var listener: Listener? = null
    private var filter = ""
    private var chosen: String? = null

    fun setVehicles(vehicles: List<Vehicle>) {
        this.vehicles = vehicles
        update()
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun setText(text: String, highlight: Boolean) {
        // Highlighted text marks the chosen plate and leaves the filter alone; plain text replaces
        // the filter and leaves the choice alone.
        if (highlight) chosen = text else filter = text
        update()
    }

    private fun update() {
        // Plates match by case-insensitive prefix, but the highlight needs an exact match, so a
        // chosen "abc1" would not light "ABC1".
        val pills = vehicles.filter { it.licensePlateNumber.startsWith(filter, true) }.map { vehicle ->
            Pill(vehicle.licensePlateNumber, vehicle.licensePlateNumber == chosen) { listener?.onVehicleSelected(VehicleOption(vehicle)) }
        }
        showPills(pills + Pill(resources.getString(R.string.picker_add_vehicle)) { listener?.onAddVehicle() })
    }
}
