/*
 * Vehicle entry screen within session creation: the state field comes pre-filled from the
 * arguments, and the country goes unchanged to the repository. A save click shows loading, asks
 * VehicleRepository to add the vehicle and observes the result. Success hands the vehicle to
 * CreateSessionViewModel before closing, and an error restores the button.
 */
package io.parking.core.ui.scenes.vehicle.add

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ViewIds
import io.parking.core.data.Status
import io.parking.core.data.vehicle.VehicleRepository
import io.parking.core.di.injectors.cards.CardFragmentInjector
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.safeAdd
import io.parking.core.ui.session.create.CreateSessionViewModel
import io.parking.core.ui.throttledClicks
import io.parking.core.ui.widgets.LoadingButton
import javax.inject.Inject

/**
 * Adds a vehicle, its state and country starting from the zone's. The new vehicle becomes the
 * session's vehicle, and the screen closes.
 */
class ReservationController(args: Bundle? = null) : BaseController(args) {

    @Inject
    lateinit var vehicleRepository: VehicleRepository

    @Inject
    lateinit var createSessionViewModel: CreateSessionViewModel

    override fun injectDependencies() {
        CardFragmentInjector.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
            inflater.inflate(R.layout.view_add_vehicle, container, false)

    override fun onViewCreated(view: View) {
        setupToolbar(view.findViewById<Toolbar>(ViewIds.toolbar), true, view.resources.getString(R.string.title_reservation))
        // A missing or null state argument gives null, which leaves the field empty.
        view.findViewById<EditText>(R.id.vehicleState).setText(args.getString(State))
        val saveButton = view.findViewById<LoadingButton>(R.id.vehicleSave)
        disposables.safeAdd(saveButton.button.throttledClicks().subscribe {
            // Loading stays on while the request runs and is turned off only on error; on success
            // the screen closes instead.
            saveButton.setLoading(true)
            // Each field is read at click time, so the latest text is saved; a blank nickname is
            // sent as null.
            vehicleRepository.addVehicle(
                    view.findViewById<EditText>(R.id.vehiclePlate).text.toString(),
                    view.findViewById<EditText>(R.id.vehicleState).text.toString(),
                    args.getString(Country),
                    view.findViewById<EditText>(R.id.vehicleNickname).text.toString().ifEmpty { null }
            ).observe(this, Observer { resource ->
                val vehicle = resource?.data
                // A success without data, and any loading update, changes nothing and keeps
                // waiting.
                if (resource?.status == Status.SUCCESS && vehicle != null) {
                    createSessionViewModel.setVehicle(vehicle)
                    close()
                } else if (resource?.status == Status.ERROR) {
                    saveButton.setLoading(false)
                    showError(R.string.error_add_vehicle)
                }
            })
        })
    }

    companion object {
        /**
         * Bundle keys; newInstance and the reads in onViewCreated must use the same ones.
         */
        private const val Country = "cc"
        private const val State = "state"

        fun newInstance(cc: String?, state: String?) = ReservationController(bundleOf(Country to cc, State to state))
    }
}
