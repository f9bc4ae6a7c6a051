/*
 * Shows one parking zone's details and current availability on a BaseController screen with an
 * embedded map. newInstance stores the zone id under "ZONE_ID". onViewCreated sets up the MapView,
 * observes viewModel.zone and viewModel.availability, then calls loadZone with that id. Successful
 * zone data fills the labels and positions the map, successful availability sets the open/closed
 * status and notification card, and an error on either shows a toast and closes the screen. The
 * map arrives asynchronously, so moveMapToZone and onMapReady hand off through the googleMap field
 * and the zone LiveData's current value.
 */
package io.parking.core.ui.zone.detail

import android.content.Context
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneAvailability
import io.parking.core.di.injectors.cards.CardFragmentInjector
import io.parking.core.ui.base.BaseController
import javax.inject.Inject

class ZoneDetailFragment : BaseController, OnMapReadyCallback {

    constructor() : super()

    constructor(args: Bundle?) : super(args)

    /**
     * Filled by CardFragmentInjector.inject in injectDependencies; because it is lateinit,
     * onViewCreated throws if injection has not run first.
     */
    @Inject lateinit var viewModel: ZoneViewModel

    private var mapView: MapView? = null
    /**
     * Stays null until onMapReady runs; while it is null, the camera and marker calls in
     * moveMapToZone do nothing and a map is requested instead.
     */
    private var googleMap: GoogleMap? = null

    override fun getScreenName() = "zone_info"

    override fun injectDependencies() {
        super.injectDependencies()
        CardFragmentInjector.inject(this)
    }

    /**
     * Inflated without a parent, so container is not used.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View = View.inflate(activity, R.layout.view_zone_detail, null)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        mapView = view.findViewById(R.id.mapView)
        MapsInitializer.initialize(activity)
        // The MapView's lifecycle calls are forwarded by hand: it is created from args and resumed
        // here, before any zone data arrives.
        mapView?.onCreate(args)
        mapView?.onResume()

        // Any status other than SUCCESS or ERROR, including a null resource, is ignored. A failed
        // zone load takes the same toast-and-close path as a failed availability load.
        viewModel.zone.observe(this, Observer { resource ->
            when (resource?.status) {
                Status.SUCCESS -> showZone(resource.data)
                Status.ERROR -> showAvailabilityError()
                else -> Unit
            }
        })

        viewModel.availability.observe(this, Observer { resource ->
            when (resource?.status) {
                Status.SUCCESS -> showAvailability(resource.data)
                Status.ERROR -> showAvailabilityError()
                else -> Unit
            }
        })

        view.findViewById<ImageButton>(R.id.closeButton).setOnClickListener { close() }

        // Read with the same "ZONE_ID" key that newInstance writes; Bundle.getLong gives 0 if the
        // key is missing. loadZone runs only after both observers are registered.
        val zoneId = args.getLong("ZONE_ID")
        viewModel.loadZone(zoneId)
    }

    private fun showAvailabilityError() {
        // The toast is shown and then the screen closes, so no partly filled view stays on screen.
        Toast.makeText(activity, resources?.getString(R.string.zone_availability_error), Toast.LENGTH_LONG).show()
        close()
    }

    private fun showZone(zone: Zone?) {
        zone?.let {
            // Each section label is formatted with the zone type name from the view model, so the
            // address, number and information headings all name that type.
            view?.findViewById<TextView>(R.id.zoneAddressLabel)?.text = activity?.getString(R.string.location_type_address, viewModel.zoneTypeName(activity as Context)) ?: activity?.getString(R.string.address)
            view?.findViewById<TextView>(R.id.zoneNumberLabel)?.text = activity?.getString(R.string.location_type_number, viewModel.zoneTypeName(activity as Context)) ?: activity?.getString(R.string.number)
            view?.findViewById<TextView>(R.id.zoneInformationTitle)?.text = activity?.getString(R.string.location_type_information, viewModel.zoneTypeName(activity as Context)) ?: activity?.getString(R.string.information)
            view?.findViewById<TextView>(R.id.zoneName)?.text = zone.name
            view?.findViewById<TextView>(R.id.zoneAddress)?.text = zone.location.address
            view?.findViewById<TextView>(R.id.zoneNumber)?.text = zone.number

            val info = zone.info
            if (info != null) {
                // zone.info is rendered as HTML, and LinkMovementMethod makes any links inside it
                // clickable.
                view?.findViewById<TextView>(R.id.zoneInformationDetail)?.movementMethod = LinkMovementMethod.getInstance()
                view?.findViewById<TextView>(R.id.zoneInformationDetail)?.text = HtmlCompat.fromHtml(info, HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else {
                // Without info, a fixed no-info string is shown.
                view?.findViewById<TextView>(R.id.zoneInformationDetail)?.text = resources?.getString(R.string.no_zone_info)
            }

            moveMapToZone(zone)
        }
    }

    private fun moveMapToZone(zone: Zone) {
        // The first call without a map only requests one, and the camera and marker calls below
        // are then no-ops. Once the map exists, onMapReady calls this method again with the
        // current zone.
        if (googleMap == null) {
            mapView?.getMapAsync(this)
        }
        // Coordinates of exactly 0.0, 0.0 are treated as having no location: the map is hidden and
        // the placeholder image stays visible.
        if (zone.location.lat == 0.0 && zone.location.lng == 0.0) {
            view?.findViewById<MapView>(R.id.mapView)?.visibility = View.INVISIBLE
        } else {
            // Otherwise the placeholder is hidden and the camera is centred on the zone with a
            // marker titled by its name; for example, lat 10.0 and lng 20.0 give LatLng(10.0,
            // 20.0).
            view?.findViewById<ImageView>(R.id.mapPlaceHolder)?.visibility = View.INVISIBLE
            val position = LatLng(zone.location.lat, zone.location.lng)
            googleMap?.moveCamera(CameraUpdateFactory.newLatLng(position))
            googleMap?.addMarker(MarkerOptions().position(position).title(zone.name))
            mapView?.onResume()
            mapView?.onPause()
        }
    }

    private fun showAvailability(availability: ZoneAvailability?) {
        availability?.let {
            val status: String?
            @ColorRes val color: Int
            // isOpen picks both the label and its colour: open uses the success colour and closed
            // uses the error colour.
            if (it.isOpen) {
                status = resources?.getString(R.string.open)
                color = R.color.success
            } else {
                status = resources?.getString(R.string.closed)
                color = R.color.error
            }
            // The card is shown whenever the list has a first element, so a non-empty list shows
            // it even if every message is empty. A null or empty list hides it.
            val notificationsVisibility = if (availability.notifications?.firstOrNull() != null) View.VISIBLE else View.GONE
            // Non-empty notification messages, one per HTML line
            val message = availability.notifications?.filter { it.message.isNotEmpty() }?.joinToString("<br>") { it.message } ?: ""

            // For messages "A", "" and "B", the text is "A<br>B", rendered as two lines; a null
            // list gives an empty string and so a blank label.
            view?.findViewById<TextView>(R.id.message)?.text = HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY)
            view?.findViewById<TextView>(R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
            view?.findViewById<TextView>(R.id.statusState)?.text = status
            view?.findViewById<CardView>(R.id.notification)?.visibility = notificationsVisibility
            // getColor needs a Context, and activity!! throws if the controller has no activity at
            // this point.
            view?.findViewById<TextView>(R.id.statusState)?.setTextColor(ContextCompat.getColor(activity!!, color))
        }
    }

    /**
     * Called back from getMapAsync. It stores the map, applies the raw map_style resource, then
     * replays the zone already held in viewModel.zone, if any, so a zone that loaded before the
     * map is still placed.
     */
    override fun onMapReady(map: GoogleMap?) {
        googleMap = map
        googleMap?.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_style))
        viewModel.zone.value?.data?.let(this::moveMapToZone)
    }

    companion object Factory {
        /**
         * The zone id travels in the args Bundle under "ZONE_ID", which onViewCreated reads back.
         */
        fun newInstance(zoneId: Long): ZoneDetailFragment {
            val args = Bundle()
            args.putLong("ZONE_ID", zoneId)
            return ZoneDetailFragment(args)
        }
    }
}
