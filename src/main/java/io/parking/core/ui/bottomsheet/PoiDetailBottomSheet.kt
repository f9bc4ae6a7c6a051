/*
 * Shows details of the feature selected in NearbyZonesViewModel in a second bottom sheet, and
 * removes its own fragment once that sheet is hidden. poiSheetState drives the sheet position
 * through stateObserver. selectedFeature drives the content through poiObserver, which binds name,
 * address, space count, an optional localized visit link and a directions button, and recenters
 * the map on point features. Whenever the content or state changes, the content view's height
 * minus its top offset is reported to the view model as peekHeight. Closing hides this sheet and
 * asks, through zoomLevel, for the nearby zones sheet at half height.
 */
package io.parking.core.ui.bottomsheet

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.passportparking.mobile.cincyezpark.R
import dagger.android.support.AndroidSupportInjection
import io.parking.core.ViewIds
import io.parking.core.data.reObserve
import io.parking.core.ui.base.BaseFragment
import io.parking.core.ui.bottomsheet.NearbyZonesViewModel.ScreenState
import io.parking.core.ui.navigation.Navigator
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.utils.AsyncHelper
import java.util.Locale
import javax.inject.Inject

/**
 * Detail sheet for the selected map feature. poiSheetState carries BottomSheetBehavior state
 * constants (STATE_HALF_EXPANDED, STATE_HIDDEN).
 */
class PoiDetailBottomSheet : BaseFragment() {

    companion object

    @Inject
    lateinit var findParkingViewModel: NearbyZonesViewModel
    @Inject
    lateinit var mainNavigationEventHandler: Navigator
    lateinit var behavior: BottomSheetBehavior<*>

    private val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }

        // Only STATE_HIDDEN is handled. Other states leave the mode and the fragment untouched.
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                BottomSheetBehavior.STATE_HIDDEN -> {
                    // Once hidden, it hands back to the nearby zones sheet where that is shown.
                    if (findParkingViewModel.showNearbyZones) {
                        findParkingViewModel.setMode(ScreenState.SHOW_NEARBY_ZONES_BOTTOM_SHEET)
                    }
                    // The tag lookup finds this fragment as the caller added it. If no fragment
                    // has that tag, an empty transaction is committed.
                    activity?.supportFragmentManager?.let { fragmentManager ->
                        fragmentManager.beginTransaction().also { transaction ->
                            fragmentManager.findFragmentByTag("POI_DETAIL_BOTTOM_SHEET_FRAGMENT")
                                ?.let {
                                    transaction.remove(it)
                                }
                        }.commit()
                    }
                }
            }
        }
    }

    private val stateObserver = object : Observer<Int?> {
        override fun onChanged(state: Int?) {
            state?.let {
                // The state is applied only when it differs, so observer and sheet do not bounce
                // the same value back and forth.
                if (it != behavior.state) {
                    behavior.state = it

                    view?.let { poiView ->
                        val constraint =
                            poiView.findViewById<ConstraintLayout>(ViewIds.poiDetailsBottomSheetContent)

                        // The peek height is content height minus its top. For example, a 600px
                        // tall view whose top sits at 200px reports 400. It is measured when the
                        // new state is requested, before the sheet has moved.
                        findParkingViewModel.setPeekHeight(
                            constraint.height -
                                poiView.findViewById<ConstraintLayout>(ViewIds.poiDetailsBottomSheetContent).top
                        )
                    }
                }
            }
        }
    }

    private val poiObserver = object : Observer<Feature?> {
        override fun onChanged(feature: Feature?) {
            // Before binding, the peek height is refreshed with the same height-minus-top formula
            // used by stateObserver.
            AsyncHelper.safeLet(feature, view) { poi, view ->
                findParkingViewModel.setPeekHeight(
                    view.findViewById<ConstraintLayout>(ViewIds.poiDetailsBottomSheetContent).height -
                        view.findViewById<ConstraintLayout>(ViewIds.poiDetailsBottomSheetContent).top
                )
                bindPoi(poi, view)
            }
        }
    }

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The observer is tied to the fragment lifecycle, so it first receives values once the
        // fragment is started, after setupBottomSheet has assigned behavior.
        findParkingViewModel.poiSheetState.observe(this, stateObserver)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.view_poi_detail_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupBottomSheet(view)
        findParkingViewModel.selectedFeature.reObserve(this, poiObserver)
        // Marks the sheet half-expanded, which stateObserver picks up.
        findParkingViewModel.setPoiSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
        // The current selection is bound at once with the view present, rather than waiting for
        // the next LiveData delivery.
        poiObserver.onChanged(findParkingViewModel.selectedFeature.value)
    }

    private fun bindPoi(feature: Feature, view: View) {
        // A null or empty link counts as no link.
        val hasLink = !(feature.getStringProperty("link").isNullOrEmpty())
        setVisitButtonState((if (hasLink) View.VISIBLE else View.INVISIBLE), View.INVISIBLE)

        view.findViewById<TextView>(ViewIds.poiDetailBottomSheetTitle)?.text =
            feature.getStringProperty("name")
        view.findViewById<TextView>(ViewIds.poiDetailBottomSheetPOIAddress)?.text =
            feature.getStringProperty("address")
        view.findViewById<TextView>(ViewIds.poiDetailBottomSheetSpaceCount)?.text =
            feature.getNumberProperty("spaces").toString()

        view.findViewById<AlphaButton>(ViewIds.poiDetailBottomSheetVisitButton)?.visibility =
            View.GONE

        // The visit button only becomes visible inside this block, so a missing or empty link
        // leaves it GONE.
        feature.getStringProperty("link")?.let { link ->
            if (link.isNotEmpty()) {
                // link_title is read as a JSON object keyed by language code. For example, with
                // {"en":"Book","fr":"Réserver"} and the device language "fr", the title is
                // "Réserver".
                val language = Locale.getDefault().language
                var title: String
                try {
                    title =
                        feature.getProperty("link_title").asJsonObject.get(language).asString
                } catch (exception: RuntimeException) {
                    title = getString(R.string.visit)
                }

                view.findViewById<AlphaButton>(ViewIds.poiDetailBottomSheetVisitButton)?.text = title
                view.findViewById<AlphaButton>(ViewIds.poiDetailBottomSheetVisitButton)
                    ?.setOnClickListener {
                        // The click is logged with the link as a parameter before the browser or
                        // other handler is opened.
                        analytics.logEvent(
                            "Book and Pay",
                            bundleOf(
                                "Link" to link
                            )
                        )
                        openLink(link)
                    }
                view.findViewById<AlphaButton>(ViewIds.poiDetailBottomSheetVisitButton)
                    ?.visibility = View.VISIBLE
            }
        }

        // Listeners are rebound on every bind so they capture the newly selected feature.
        bindPoiButtons(feature, view)
        (feature.geometry() as? Point)?.let {
            // Only Point geometries recenter the map. GeoJSON stores longitude first, so each
            // coordinate is read by name.
            findParkingViewModel.mapCenter.value = LatLng(it.latitude(), it.longitude())
        }
    }

    private fun setupPeekHeight(view: View) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself so it runs once, on the first layout, when real
                // heights exist instead of zeros.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val peekHeight =
                    view.findViewById<ConstraintLayout>(ViewIds.poiDetailPeekContent).height
                // The collapsed sheet shows exactly the peek content section.
                behavior.peekHeight = peekHeight
                findParkingViewModel.setPeekHeight(
                    view.findViewById<ConstraintLayout>(ViewIds.poiDetailsBottomSheetContent).height -
                        view.findViewById<ConstraintLayout>(ViewIds.poiDetailsBottomSheetContent).top
                )
            }
        })
    }

    private fun openLink(link: String) {
        try {
            // If no installed app can open the link, the resulting ActivityNotFoundException
            // becomes a message dialog.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: ActivityNotFoundException) {
            showMessageDialog()
        }
    }

    /**
     * An absent Maps package throws NameNotFoundException, mapped to null and so to false. A
     * detached fragment with no activity also yields false.
     */
    private fun isGoogleMapsInstalled() =
        try {
            activity?.packageManager?.getApplicationInfo("com.google.android.apps.maps", 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        } != null

    private fun setupBottomSheet(view: View) {
        val bottomSheetContainer =
            view.findViewById<ConstraintLayout>(ViewIds.poiDetailsBottomSheetContent)

        behavior = BottomSheetBehavior.from(bottomSheetContainer)
        behavior.apply {
            isHideable = true
            isFitToContents = false
            // The half-expanded sheet covers 38.5% of the parent. For example, a 2000px parent
            // shows 770px of sheet.
            setHalfExpandedRatio(0.385f)
            // The sheet starts hidden. onViewCreated then requests half height through
            // poiSheetState.
            state = BottomSheetBehavior.STATE_HIDDEN
            addBottomSheetCallback(sheetCallback)
        }
        setupPeekHeight(view)
    }

    private fun openDirections(feature: Feature) {
        (feature.geometry() as? Point)?.let {
            // Get gps coordinates from clicked feature
            val gmmIntentUri = Uri.parse("geo:${it.latitude()},${it.longitude()}")

            // Maps gets a query at the coordinates with the feature name in parentheses as the pin
            // label.
            val mapIntentUri =
                Uri.parse(
                    "geo:0,0?q=${it.latitude()},${it.longitude()}" +
                        "(${feature.getStringProperty("name")})"
                )
            val mapIntent =
                if (isGoogleMapsInstalled()) {
                    Intent(Intent.ACTION_VIEW, mapIntentUri).apply {
                        setPackage("com.google.android.apps.maps")
                    }
                } else {
                    Intent(Intent.ACTION_VIEW, gmmIntentUri)
                }

            activity?.packageManager?.let { packageManager ->
                mapIntent.resolveActivity(packageManager)?.let {
                    startActivity(mapIntent)
                }
            }
        }
    }

    /**
     * The first argument sets the visit button's visibility and the second the progress bar's.
     */
    private fun setVisitButtonState(visitButtonVisibility: Int, progressBarVisibility: Int) {
        view?.findViewById<AlphaButton>(ViewIds.poiDetailBottomSheetVisitButton)?.visibility =
            visitButtonVisibility
        view?.findViewById<ProgressBar>(ViewIds.poiDetailBottomSheetVisitProgressBar)?.visibility =
            progressBarVisibility
    }

    private fun bindPoiButtons(feature: Feature, view: View) {
        view.findViewById<AlphaButton>(ViewIds.poiDetailBottomSheetDirectionsButton)
            ?.setOnClickListener {
                openDirections(feature)
            }

        view.findViewById<ImageView>(ViewIds.poiDetailBottomSheetCloseButton)
            ?.setOnClickListener {
                // The peek height is zeroed so nothing below the sheet keeps space for it. The
                // zoomLevel request brings the nearby zones sheet back to half height.
                findParkingViewModel.setPeekHeight(0)
                findParkingViewModel.setPoiSheetState(BottomSheetBehavior.STATE_HIDDEN)
                findParkingViewModel.setZoomLevel(BottomSheetBehavior.STATE_HALF_EXPANDED)
                // Hiding the behavior fires sheetCallback's STATE_HIDDEN branch, which removes
                // this fragment.
                behavior.state = BottomSheetBehavior.STATE_HIDDEN
            }
    }
}
