/*
 * Shows a map of parking zones and points of interest, keeps it in step with NearbyZonesViewModel,
 * and sends map taps, drags and location changes back to that view model. onActivityCreated
 * attaches observers to the view model's LiveData streams. The settings observer supplies the
 * style URL and the POI data. MapReadyCallback then sets the style once per view, and
 * addZonesToMap adds every source and layer on its first run and afterwards only swaps source
 * data. Selection runs through one shared pulse animator whose end listener writes the feature
 * under a point into selectedZoneSource, while the location button, permission request and
 * location component all follow the view model's locationEnabled value.
 */
package io.parking.core.ui.bottomsheet

import android.Manifest
import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.plugins.markerview.MarkerViewManager
import com.mapbox.mapboxsdk.utils.BitmapUtils
import com.passportparking.mobile.cincyezpark.R
import com.tbruyelle.rxpermissions2.RxPermissions
import dagger.android.support.AndroidSupportInjection
import io.parking.core.ViewIds
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.toGeoJsonItem
import io.parking.core.data.zone.Zone
import io.parking.core.settings.AppSettings
import io.parking.core.ui.addDisposable
import io.parking.core.ui.base.BaseFragment
import io.parking.core.ui.navigation.Navigator
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.bottomsheet.NearbyZonesViewModel.ScreenState
import io.parking.core.ui.util.DisplayUtils
import io.parking.core.utils.AsyncHelper
import io.parking.core.utils.ParkingUtils
import io.reactivex.functions.Consumer
import javax.inject.Inject
import kotlin.jvm.internal.Ref

class FindParkingFragment: BaseFragment() {

    override fun getScreenName() = "screen_view_find_parking"

    // Injections
    @Inject
    lateinit var mainNavigationEventHandler: Navigator

    @Inject
    lateinit var findParkingViewModel: NearbyZonesViewModel

    /**
     * Both delegates receive the same tapped feature in onMapClick; they are created in
     * onActivityCreated, before any map listener can fire.
     */
    private lateinit var poiMapDelegate: FeatureSelectionHandler
    private lateinit var findParkingMapDelegate: FindParkingMapDelegate

    // Views
    private var mapView: MapView? = null
    /**
     * Set by StyleLoadedCallback to the style of the map currently in this view.
     */
    private var mapStyle: Style? = null
    /**
     * Both views belong to the nearby zones bottom sheet's layout and stay null until
     * eventObserver sees that sheet's view loaded, so calls that use them do nothing before then.
     */
    private var searchHereButton: Button? = null
    private var myLocationFab: FloatingActionButton? = null

    // Locals
    private var shouldCenterOnLocation = true
    /**
     * styleLoaded marks that addZonesToMap has begun adding sources and layers; styleRequested
     * marks that MapReadyCallback has set a style. Both are reset for each new view in
     * onViewCreated.
     */
    private var styleLoaded = false
    private var styleRequested = false

    //BottomSheetManagers
    lateinit var findParkingBottomSheetManagerFragment: NearbyZonesBottomSheet

    /**
     * Built in onActivityCreated; read only by requestLastLocation, which runs after it there.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * One animator serves every pulse. Each animateSelection call adds an update listener for its
     * layer plus an end listener, and the end listener strips all update listeners and itself once
     * the animation finishes.
     */
    private val pulseAnimator: ValueAnimator = ValueAnimator()
    /**
     * Created for each styled map in MapReadyCallback.
     */
    private var markerViewManager: MarkerViewManager? = null

    // Observers
    private val zoneObserver: Observer<Zone?> = object : Observer<Zone?> {
        // Only a null zone acts: the empty let yields Unit, so the run branch is reached only when
        // zone is null, and then the highlight is cleared if the view model still holds a previous
        // zone. A non-null zone leaves the map untouched.
        override fun onChanged(zone: Zone?) {
            mapView?.run {
                getMapAsync {
                    zone?.let { } ?: run {
                        if (findParkingViewModel.previousZone != null)
                            clearSelectedZone(it)
                    }
                }
            }
        }
    }

    private val selectedFeatureObserver: Observer<Feature?> = object : Observer<Feature?> {
        // Same rule as zoneObserver, keyed on previousFeature: only a null feature clears the
        // highlighted selection.
        override fun onChanged(feature: Feature?) {
           mapView?.run {
               getMapAsync {
                   feature?.let { } ?: run {
                       if (findParkingViewModel.previousFeature != null)
                           clearSelectedZone(it)
                   }
               }
           }
        }
    }

    private val centerObserver: Observer<LatLng?> = object : Observer<LatLng?> {

            // A null center throws through the !! operator. Each center clears the old highlight,
            // then moves the camera and pulses the selection at that point.
            override fun onChanged(center: LatLng?) {
                mapView?.run {
                    getMapAsync { moveToLatLng(it, center!!) }
                }
            }
        }

    private val showButtonObserver: Observer<Boolean?> = object : Observer<Boolean?> {

            override fun onChanged(showButton: Boolean?) {
                // A null searchHereVisible value throws here. Its value sets the search-here
                // button visibility directly.
                setSearchHereVisible(showButton!!)
            }
        }

    private val locationEnabledObserver: Observer<Boolean?> = object : Observer<Boolean?> {
        // The flag goes into updateLocationButton, which resets the icon and the click handler;
        // nothing happens before the bottom sheet has supplied myLocationFab. A null value throws.
        override fun onChanged(locationEnabled: Boolean?) {
            myLocationFab?.let { updateLocationButton(it, locationEnabled!!) }
        }

    }

    private val zonesObserver: Observer<Resource<List<Zone>>?> =
        object : Observer<Resource<List<Zone>>?> {

            override fun onChanged(resource: Resource<List<Zone>>?) {
                // Only SUCCESS redraws; ERROR and LOADING keep whatever zones the map already
                // shows. A null resource throws.
                when (resource!!.status) {
                    Status.ERROR -> {
                        ParkingUtils.ignore()
                    }
                    Status.LOADING -> {
                        ParkingUtils.ignore()
                    }

                    Status.SUCCESS -> {
                        addZonesToMap()
                    }
                }
            }
        }

    /**
     * Reacts to the view model's ScreenState; states not listed fall through to the empty else
     * branch.
     */
    private val eventObserver =
        Observer<ScreenState> { state ->
            state?.run {
                when (this) {
                    ScreenState.NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED -> {
                        // Reading findParkingBottomSheetManagerFragment throws until
                        // showNearbyZonesSheet has assigned it, so this state must follow that
                        // call. The views are looked up in the sheet's own layout, not in this
                        // fragment's.
                        findParkingBottomSheetManagerFragment.view?.let {

                            searchHereButton = it.findViewById<Button>(R.id.searchHereButton)
                            searchHereButton?.setOnClickListener { searchHere() }
                            myLocationFab = it.findViewById<FloatingActionButton>(R.id.myLocationFAB)

                            myLocationFab?.let {
                                // A null locationEnabled counts as false and shows the error icon.
                                updateLocationButton(it, findParkingViewModel.locationEnabled.value == true)
                            }
                        }
                    }
                    ScreenState.SHOW_NEARBY_ZONES_BOTTOM_SHEET -> {
                        // The half-expanded sheet state constant is passed to the view model as
                        // the zoom level, and the bottom sheet visibility flag is set to false.
                        findParkingViewModel.setZoomLevel(BottomSheetBehavior.STATE_HALF_EXPANDED)
                        findParkingViewModel.setBottomSheetVisible(false)
                    }
                    ScreenState.SHOW_ZONE_DETAILS_BOTTOM_SHEET -> {
                        hideKeyboard()
                        findParkingViewModel.setSearchHereVisible(false)
                        // The zone detail sheet goes into this fragment's
                        // findParkingZoneDetailFrameContainer, using the activity's fragment
                        // manager.
                        AsyncHelper.safeLet(
                            activity?.supportFragmentManager,
                            view?.findViewById<FrameLayout>(ViewIds.findParkingZoneDetailFrameContainer)) { fragmentManager, container -> mainNavigationEventHandler.showZoneDetailSheet(fragmentManager, container) }
                    }
                    // Same steps as the zone details state, but the navigator shows the POI detail
                    // sheet in the same container.
                    ScreenState.SHOW_POI_DETAILS_BOTTOM_SHEET -> {
                        hideKeyboard()
                        findParkingViewModel.setSearchHereVisible(false)
                        AsyncHelper.safeLet(
                            activity?.supportFragmentManager,view?.findViewById<FrameLayout>(ViewIds.findParkingZoneDetailFrameContainer))
                        { fragmentManager, container -> mainNavigationEventHandler.showPoiDetailSheet(fragmentManager, container) }

                    }
                    else -> {
                    }
                }
            }
        }

    private val settingsObserver: Observer<Resource<AppSettings>> =
        object : Observer<Resource<AppSettings>> {

            // Runs on each settings emission; only SUCCESS does work, in three steps: style URL,
            // nearby zones sheet, POI source.
            override fun onChanged(resource: Resource<AppSettings>) {

                when (resource.status) {
                    Status.SUCCESS -> {
                        resource.data?.mapboxStyleUrl?.let { styleUrl ->
                            findParkingViewModel.styleUrl = styleUrl
                            // MapReadyCallback sets the style only if none was requested on this
                            // view yet, so a later style URL does not restyle the current map.
                            mapView?.getMapAsync(MapReadyCallback())
                        }
                        // Every successful settings update with showNearbyZones set places a new
                        // bottom sheet fragment.
                        if (findParkingViewModel.showNearbyZones) {
                            showNearbyZonesSheet()
                        }
                        // The POI JSON is parsed with FeatureCollection.fromJson; settings without
                        // POI JSON skip this step.
                        resource.data?.mapboxPoiJson?.let { FeatureCollection.fromJson(it) }?.let {featureCollection ->
                            findParkingViewModel.source?.let {
                                // An existing source only receives the new features; its layers
                                // stay as they are.
                                it.setGeoJson(featureCollection)
                            } ?: let{
                                val geoJsonOptions = GeoJsonOptions()
                                // Clustering merges POIs within a 50 pixel radius into one cluster
                                // feature carrying a point_count property, up to zoom 16; above
                                // that each POI is drawn alone. The zones source uses the same
                                // options.
                                geoJsonOptions.withCluster(true)
                                geoJsonOptions.withClusterMaxZoom(16)
                                geoJsonOptions.withClusterRadius(50)
                                geoJsonOptions.withLineMetrics(true)

                                val geoJsonSource = GeoJsonSource(
                                    "staticPOIs",
                                    featureCollection,
                                    geoJsonOptions
                                )
                                // The source is held by the view model, so it outlives this view.
                                // addPoiSourceIfAbsent puts it into a new style, and addZonesToMap
                                // either builds all layers or, if they exist, lets
                                // refreshPoiSource add it.
                                findParkingViewModel.source = geoJsonSource
                                addZonesToMap()
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
        }

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach so the view model and navigator exist before any
        // later lifecycle step reads them.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.view_find_parking,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The map view comes from the inflated layout; the lifecycle forwarding below does nothing
        // while it is null.
        mapView = view.findViewById<MapView>(R.id._mapView)
        // A new view holds a new map, which gets its style, sources and layers again.
        styleLoaded = false
        styleRequested = false
        setupToolbarTitle(view)
    }

    /**
     * Tints the active session icon with the accent color, if that menu item has an icon.
     */
    override fun configureToolbar(toolbar: Toolbar) {
        super.configureToolbar(toolbar)
        toolbar.inflateMenu(R.menu.menu_find_parking)
        toolbar.menu.findItem(R.id.action_active_session_screen).icon?.let {
            it.setTint(ContextCompat.getColor(activity as Context, R.color.colorAccent))
        }

        toolbar.setOnMenuItemClickListener { item ->

            when (item.itemId) {
                // The host activity must be a PagerActivity, or the cast throws. Returning true
                // marks the click as handled.
                R.id.action_active_session_screen -> {
                    analytics.logEvent(
                        "find_parking_parking_session_icon"
                    )
                    (activity as PagerActivity).showScreen(PagerActivity.Screen.ACTIVE_SESSION)
                    true
                }
                else -> {
                    // Any other item goes to the fragment's default menu handling, whose result is
                    // returned.
                    super.onOptionsItemSelected(item)
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The delegates share the view model, so a tap handled by either changes the same state
        // the observers here watch.
        findParkingMapDelegate = FindParkingMapDelegate(findParkingViewModel)
        poiMapDelegate = FeatureSelectionHandler(findParkingViewModel)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity as Activity)

        // Each view model stream gets its observer with this fragment as lifecycle owner; settings
        // are observed last, after handleFilterCount has the screen height.
        findParkingViewModel.nearbyZones.reObserve(this, zonesObserver)
        findParkingViewModel.selectedZone.reObserve(this, zoneObserver)
        findParkingViewModel.selectedFeature.reObserve(this, selectedFeatureObserver)
        findParkingViewModel.mapCenter.reObserve(this, centerObserver)
        findParkingViewModel.screenState.reObserve(this, eventObserver)
        findParkingViewModel.searchHereVisible.reObserve(this, showButtonObserver)

        findParkingViewModel.locationEnabled.reObserve(this, locationEnabledObserver)

        // The screen height in pixels goes to the view model's filter count handling.
        findParkingViewModel.handleFilterCount(
            DisplayUtils.getScreenHeight(activity as Context)
        )

        findParkingViewModel.settings.reObserve(this, settingsObserver)

        // Starts a location fix before the map is ready; this call also refreshes locationEnabled
        // through isLocationAvailable.
        requestLastLocation()

        // With no style URL yet, MapReadyCallback returns without styling; settingsObserver makes
        // the same request again once the URL is in.
        mapView?.getMapAsync(MapReadyCallback())
    }

    /**
     * MapView needs each lifecycle event forwarded; these overrides pass them on after the
     * fragment's own handling.
     */
    override fun onDestroy() {
        super.onDestroy()
        mapView?.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
        // Also refreshes locationEnabled, so permission or GPS changes made elsewhere update the
        // location button.
        isLocationAvailable()
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Fragment lifecycle runs this after onActivityCreated and before onStart, so the map view
        // is created here with the restored bundle.
        mapView?.onCreate(savedInstanceState)
    }

    /**
     * Both the fine location permission and the GPS provider are needed; for example, a granted
     * permission with only the network provider on yields false.
     */
    private fun isLocationAvailable(): Boolean {
        context?.let { context ->

            val permissionResult = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            )

            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (permissionResult == PackageManager.PERMISSION_GRANTED && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // This check also pushes its result into locationEnabled, which drives the location
                // button and enableLocationComponent. Calling it is therefore never side-effect
                // free.
                findParkingViewModel.setLocationEnabled(true)
                return true
            } else {
                findParkingViewModel.setLocationEnabled(false)
                return false
            }
        }

        // With no context, the result is false and locationEnabled is left untouched.
        return false
    }

    /**
     * The lint suppression relies on isLocationAvailable having checked the permission first.
     * Otherwise the view model refreshes the user location by its own means.
     */
    @SuppressLint("MissingPermission")
    private fun requestLastLocation() {
        if (isLocationAvailable()) {
            fusedLocationClient.lastLocation.addOnSuccessListener(OnSuccessListener {
                findParkingViewModel.setUserLocation(it)
            })
        } else {
            findParkingViewModel.refreshUserLocation()
        }
    }

    private fun showNearbyZonesSheet() {

        // Each call creates a new sheet fragment and assigns it to the lateinit field that
        // eventObserver reads.
        findParkingBottomSheetManagerFragment = NearbyZonesBottomSheet()

        // replace swaps out any fragment already in the nearby zones container. The commit is
        // asynchronous, so the sheet's view arrives later and is reported through ScreenState.
        findParkingBottomSheetManagerFragment.let { nearbyZonesbottomSheetFragment ->
            activity?.supportFragmentManager?.let { fragmentManager ->
                fragmentManager.beginTransaction().replace(
                    R.id.findParkingNearbyZonesFrameContainer,
                    nearbyZonesbottomSheetFragment,
                    "FIND_PARKING_BOTTOM_SHEET_MANAGER_FRAGMENT"
                ).commit()

            }
        }

        findParkingViewModel.setMode(ScreenState.SHOW_NEARBY_ZONES_BOTTOM_SHEET)
    }

    /**
     * Zones around the map's centre, within the radius the camera last showed.
     */
    private fun searchHere() {
        findParkingViewModel.updateNearbyZones()
        // After the update the button stays hidden until the next drag ends.
        findParkingViewModel.setSearchHereVisible(false)
    }

    //region VisibilityHandling

    private fun setSearchHereVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so the hidden button takes no layout space; with no button
        // yet this does nothing.
        searchHereButton?.run { setVisibility(if (visible) View.VISIBLE else View.GONE) }
    }
    //endregion

    private fun addZonesToMap() {
        // The zones are read from the view model when the map is ready, not when this is called,
        // so the newest value is used.
        mapView?.getMapAsync { map ->

            val nearbyZoneResource = findParkingViewModel.nearbyZones.value

            val zonesFilteredNonVisible = if(nearbyZoneResource != null && nearbyZoneResource.data != null) {
                // Only zones whose settings have showInMap set are drawn; a missing resource or
                // missing data gives an empty list, which still creates an empty zones source.
                nearbyZoneResource.data.filter { it.settings.showInMap }
            } else {
                listOf<Zone>()
            }

            // Only the first call on each view's map adds the sources and layers. Every later call
            // only replaces data in sources that already exist.
            if (styleLoaded) {
                updateZoneSource(zonesFilteredNonVisible, map)
                refreshPoiSource(map)
            } else {
                // The flag is set before the style callback runs, so a second call while the style
                // loads takes the update branch instead of adding the layers twice.
                styleLoaded = true
                map.getStyle(object : Style.OnStyleLoaded {
                    override fun onStyleLoaded(style: Style) {

                        addAllLayers(zonesFilteredNonVisible, style)
                        // Zones that arrived while the style loaded were dropped by updateZoneSource;
                        // the sources now exist, so the newest zones go in.
                        addZonesToMap()

                        // With location on, centering is enabled again and updateLocationButton
                        // activates the location component now that the style exists.
                        if (findParkingViewModel.locationEnabled.value == true) {
                            shouldCenterOnLocation = true
                            myLocationFab?.let {
                                updateLocationButton(it, true)
                            }
                        }
                    }
                })
            }
        }
    }

    private fun setupToolbarTitle(view: View) {

        // The toolbar lies inside the app bar layout; the title falls back to an empty string when
        // there is no context.
        val appBarLayout = view.findViewById<AppBarLayout>(ViewIds.appBarLayout)
        val toolbar = appBarLayout.findViewById<Toolbar>(ViewIds.toolbar)
        setupToolbar(
            toolbar,
            false,
            context?.resources?.getString(R.string.find_parking) ?: ""
        )
    }

    private fun addSelectedZoneSource(style: Style) {
        // Starts empty; selectFeatureAt fills it with one feature and clearSelectedZone empties
        // it.
        val source = GeoJsonSource("selectedZoneSource")
        style.addSource(source)
    }

    private fun addZoneLayer(style: Style) {

        // Icon size is the feature's mag property divided by 4, so mag 2 gives 0.5, until the
        // pulse's update listener replaces it with plain numbers on each frame.
        val iconLayer = SymbolLayer("zoneLayerId", "zones").withProperties(
            PropertyFactory.iconImage("unselectedZone"),
            PropertyFactory.iconSize(
                Expression.division(
                    Expression.get("mag"),
                    Expression.literal(4.0f)
                )
            )
        )

        style.addLayer(iconLayer)
        animateSelection(iconLayer)
    }

    private fun addZoneIcons(style: Style) {

        // Three images are registered under the names the symbol layers refer to; a drawable that
        // yields no bitmap is skipped.
        BitmapUtils.getBitmapFromDrawable(resources.getDrawable(R.drawable.ic_zone_location, null)).let {
            it?.let {
                style.addImage("unselectedZone", it)
            }
        }

        BitmapUtils.getBitmapFromDrawable(resources.getDrawable(R.drawable.ic_zone_selected, null)).let {
            it?.let {
                style.addImage("selectedZone", it)
            }
        }

        BitmapUtils.getBitmapFromDrawable(resources.getDrawable(R.drawable.ic_zone_cluster, null)).let {
            it?.let {
                style.addImage("cluster", it)
            }
        }
    }

    private fun addSelectedZoneLayer(style: Style) {

        // The selected icon size is mag divided by 0.1, so ten times mag: mag 2 gives 20, forty
        // times the unselected size. animateSelection on this layer overrides it with the pulse
        // values.
        val iconLayer = SymbolLayer("selectedZoneLayer", "selectedZoneSource").withProperties(
            PropertyFactory.iconImage(
                "selectedZone"
            ),
            PropertyFactory.iconSize(
                Expression.division(
                    Expression.get("mag"),
                    Expression.literal(0.1f)
                )
            )
        )
        style.addLayer(iconLayer)
    }

    private fun addPoiLayer(style: Style) {

        // Uses the unselected zone icon and the same mag divided by 4 size as zones, and also
        // pulses once when added.
        val iconLayer = SymbolLayer("poiLayerId", "staticPOIs").withProperties(
            PropertyFactory.iconImage("unselectedZone"),
            PropertyFactory.iconSize(
                Expression.division(
                    Expression.get("mag"),
                    Expression.literal(4.0f)
                )
            )
        )

        style.addLayer(iconLayer)
        animateSelection(iconLayer)
    }

    /**
     * Adds the view model's source only if it exists and no "staticPOIs" source is already in the
     * style. With no source yet, the POI layers stay empty until settingsObserver supplies one.
     */
    private fun addPoiSourceIfAbsent(style: Style) {
        findParkingViewModel.source?.let {

            if (style.getSource("staticPOIs") != null) {
                //Source previously added.
                return
            }

            style.addSource(it)
        }
    }

    private fun addClusterSizeLayers(style: Style) {

        //ZoneCluster count layer.
        val zoneClusterSize = SymbolLayer("zoneClusterSize", "zones")

        // Cluster features carry point_count. Its text, white at size 12, sits slightly above
        // center and ignores collisions, so every cluster shows its count.
        zoneClusterSize.withProperties(
            PropertyFactory.textField(Expression.toString(Expression.get("point_count"))),
            PropertyFactory.textSize(12f),
            PropertyFactory.textColor(Color.WHITE),
            PropertyFactory.textIgnorePlacement(true),
            PropertyFactory.textOffset(arrayOf(0f, -0.15f)),
            PropertyFactory.textAllowOverlap(true)
        )

        style.addLayer(zoneClusterSize)

        //PoiCluster count layer.
        val poiClusterSize = SymbolLayer("poiClusterSize", "staticPOIs")

        // Same styling for POI clusters on the staticPOIs source.
        poiClusterSize.withProperties(
            PropertyFactory.textField(Expression.toString(Expression.get("point_count"))),
            PropertyFactory.textSize(12f),
            PropertyFactory.textColor(Color.WHITE),
            PropertyFactory.textIgnorePlacement(true),
            PropertyFactory.textOffset(arrayOf(0f, -0.15f)),
            PropertyFactory.textAllowOverlap(true)
        )

        style.addLayer(poiClusterSize)
    }

    /**
     * Order matters. Images come before the layers that name them, and each source comes before
     * its layers. Mapbox draws later layers above earlier ones, so zones sit over POIs, the
     * selection sits over zones, and cluster counts are on top.
     */
    private fun addAllLayers(list: List<Zone>, style: Style) {

        addZoneIcons(style)
        addPoiSourceIfAbsent(style)
        addZoneSource(list, style)
        addPoiLayer(style)
        addZoneLayer(style)
        addSelectedZoneSource(style)
        addSelectedZoneLayer(style)
        addClusterLayers(style)
        addClusterSizeLayers(style)
    }

    private fun addClusterLayers(style: Style) {

        // Lower bounds of the cluster size ranges, largest first.
        val layers = arrayOf(
            150,
            20,
            0
        )

        // Each index makes one zone cluster layer and one POI cluster layer. For example, i=0
        // matches counts of 150 or more, i=1 matches 20 up to 149, and i=2 matches 0 up to 19, so
        // a cluster of 37 points lands only in cluster-zone-1 or cluster-poi-1.
        for (i in layers.indices) {
            val clusterLayer =
                SymbolLayer("cluster-zone-$i", "zones")
            clusterLayer.setProperties(PropertyFactory.iconImage("cluster"))

            // point_count is coerced to a number; the has(point_count) test in the filters keeps
            // single points out of these layers.
            val pointCount =
                Expression.toNumber(
                    Expression.get(
                        "point_count"
                    )
                )

            // The largest bucket has no upper bound, so it skips the lt test that needs layers[i -
            // 1].
            val zoneFilter = if (i == 0) {
                Expression.all(
                    *arrayOf(
                        Expression.has("point_count"),
                        Expression.gte(
                            pointCount,
                            Expression.literal(layers[i])
                        )
                    )
                )
            } else {
                Expression.all(
                    *arrayOf(
                        Expression.has("point_count"),
                        Expression.gte(
                            pointCount,
                            Expression.literal(layers[i])
                        ),
                        Expression.lt(
                            pointCount,
                            Expression.literal(layers[i - 1])
                        )
                    )
                )
            }

            clusterLayer.setFilter(zoneFilter)
            style.addLayer(clusterLayer)

            val clusterLayerPoi =
                SymbolLayer("cluster-poi-$i", "staticPOIs")
            clusterLayerPoi.setProperties(PropertyFactory.iconImage("cluster"))

            // Same bucket filter, built again for the POI source.
            val poiFilter = if (i == 0) {
                Expression.all(
                    *arrayOf(
                        Expression.has("point_count"),
                        Expression.gte(
                            pointCount,
                            Expression.literal(layers[i])
                        )
                    )
                )
            } else {
                Expression.all(
                    *arrayOf(
                        Expression.has("point_count"),
                        Expression.gte(
                            pointCount,
                            Expression.literal(layers[i])
                        ),
                        Expression.lt(
                            pointCount,
                            Expression.literal(layers[i - 1])
                        )
                    )
                )
            }

            clusterLayerPoi.setFilter(poiFilter)
            style.addLayer(clusterLayerPoi)
        }
    }

    /**
     * When disabled, the error icon is shown. Otherwise the normal icon is set and the location
     * component is activated if the map already has a style. The click handler is replaced on each
     * call and keeps the enabled value from that call.
     */
    private fun updateLocationButton(button: FloatingActionButton, enabled: Boolean) {
        if (!enabled) {
            myLocationFab?.setImageDrawable(
                resources.getDrawable(
                    R.drawable.ic_location_error,
                    null
                )
            )
        } else if (shouldCenterOnLocation || enabled) {
            myLocationFab?.setImageDrawable(
                resources.getDrawable(
                    R.drawable.ic_location,
                    null
                )
            )
            mapView?.getMapAsync { map ->
                map.style?.let {
                    enableLocationComponent(
                        map,
                        it
                    )
                }
            }

        }

        // Clicks while enabled activate the location component again, which puts the camera back
        // into tracking mode; clicks while disabled open the enable-location dialog.
        button.setOnClickListener {
            if (enabled) {
                mapView?.getMapAsync { map ->
                    map.style?.let {
                        enableLocationComponent(
                            map,
                            it
                        )
                    }
                }
            } else {
                activity?.run {

                    val alertBuilder = AlertDialog.Builder(this)
                    // The fragment's view only supplies layout params, because attachToRoot is
                    // false.
                    val dialogView = layoutInflater.inflate(
                        R.layout.view_enable_location,
                        view as ViewGroup,
                        false
                    )
                    alertBuilder.setView(dialogView)
                    val dialog = alertBuilder.create()
                    dialog.show()

                    wireLocationDialog(
                        dialogView,
                        dialog,
                        this
                    )
                }
            }
        }
    }

    /**
     * Confirm opens the system app details settings for this package, where location permission
     * can be granted, then dismisses the dialog; onResume checks again when the user returns.
     * Cancel only dismisses.
     */
    private fun wireLocationDialog(dialogView: View, dialog: AlertDialog, activity: Activity) {

        val buttonConfirm =
            dialogView.findViewById<Button>(R.id.buttonConfirm)
        val buttonCancel =
            dialogView.findViewById<Button>(R.id.buttonCancel)

        buttonConfirm.setOnClickListener { view ->
            AsyncHelper
                .safeLet(
                    activity.packageName,
                    resources.getString(R.string.gps_message)
                ) { packageName, string ->

                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // The package URI names this app, as ACTION_APPLICATION_DETAILS_SETTINGS
                    // requires.
                    val uri = Uri.fromParts(
                        "package",
                        packageName,
                        null
                    )
                    intent.data = uri
                    startActivity(intent)
                    dialog.dismiss()
                }
        }

        buttonCancel.setOnClickListener(DismissDialogListener(dialog))
    }

    /**
     * The lint suppression relies on the permission check below, which runs before activation.
     */
    @SuppressLint("MissingPermission")
    private fun enableLocationComponent(map: MapboxMap, style: Style) {

        // Nothing happens unless locationEnabled is exactly true, so a null value also skips
        // activation.
        if (findParkingViewModel.locationEnabled.value != true) {
            return
        }

        context?.let { context ->
            if (PermissionsManager.areLocationPermissionsGranted(context)) {

                // Elevation 0 removes the location marker's shadow, and the custom drawable
                // replaces the foreground icon.
                val customLocationComponentOptions =
                    LocationComponentOptions.builder(context)
                        .elevation(0f)
                        .foregroundDrawable(R.drawable.ic_current_location)
                        .build()

                val locationComponentActivationOptions =
                    LocationComponentActivationOptions.builder(context, style)
                        .locationComponentOptions(customLocationComponentOptions)
                        .build()

                // Tracking camera mode makes the camera follow the user, and compass render mode
                // shows the heading.
                val locationComponent = map.locationComponent
                locationComponent.activateLocationComponent(locationComponentActivationOptions)

                // Enable to make component visible
                locationComponent.isLocationComponentEnabled = true

                // Set the component's camera mode
                locationComponent.cameraMode = CameraMode.TRACKING

                // Set the component's render mode
                locationComponent.renderMode = RenderMode.COMPASS
            } else {
                // Without the runtime permission, a request is made instead. The granted result is
                // written to locationEnabled, which re-runs locationEnabledObserver. The subscription
                // is kept in disposables.
                if (activity != null) {
                    val rxPermissions =
                        RxPermissions(activity as Activity)

                    addDisposable(
                        disposables,
                        rxPermissions
                            .request(Manifest.permission.ACCESS_FINE_LOCATION)
                            .subscribe(Consumer<Boolean> { granted ->
                                findParkingViewModel.setLocationEnabled(granted)
                            })
                    )
                }
            }
        }
    }

    /**
     * Clearing comes first so the old highlight disappears before the pulse selects whatever is at
     * the new point.
     */
    private fun moveToLatLng(map: MapboxMap, latLng: LatLng) {
        clearSelectedZone(map)
        selectAndAnimateZone(latLng, map)
    }

    /**
     * Takes half of the view model's search radius and scales it by the latitude span per pixel of
     * map height. For example, searchRadius 1000, map height 2000 and a span of 0.02 give 500 /
     * 2000 × 0.02 = 0.005. A null radius gives 0.
     */
    private fun computeSearchRadius(map: MapboxMap): Double {
        val search_radius =
            (findParkingViewModel.searchRadius.value ?: 0) / 2.0
        val mapBounds = map.projection.visibleRegion.latLngBounds
        return search_radius / map.height * (mapBounds.latNorth - mapBounds.latSouth)
    }

    /**
     * Only the selected source is emptied; the zone and POI sources keep their features. If the
     * style has not loaded yet, this does nothing.
     */
    private fun clearSelectedZone(map: MapboxMap) {
        map.style?.let {
            (it.getSource("selectedZoneSource") as GeoJsonSource?)?.run {
                setGeoJson(null as FeatureCollection?)
            }
        }
    }

    private fun selectAndAnimateZone(latLng: LatLng, map: MapboxMap) {

        // The screen radius goes to the view model, which computes the offset camera position from
        // it.
        val screenRadius = computeSearchRadius(map)

        val position: CameraPosition? =
            findParkingViewModel.offsetCameraPosition(screenRadius)

        // When offsetCameraPosition returns null, the camera stays where it is and only the
        // pulse runs.
        position?.let {
            // The camera move takes 1000 ms, the same as the pulse.
            map.animateCamera(
                CameraUpdateFactory.newCameraPosition(position),
                1000
            )
        }

        map.style?.let {

            // The pulse runs on the selected layer, and its end listener then selects the feature
            // at latLng. Without a style or that layer, no selection happens.
            it.getLayer("selectedZoneLayer")?.let {
                animateSelection(it, latLng, map)
            }
        }
    }

    /**
     * A new instance is handed to getMapAsync from onActivityCreated and from settingsObserver;
     * only the first to find a style URL styles the map.
     */
    private inner class MapReadyCallback : OnMapReadyCallback {
        override fun onMapReady(map: MapboxMap) {
            // Until styleUrl arrives no style is set; settingsObserver asks again once it does, and the
            // style and listeners are installed once per view.
            findParkingViewModel.styleUrl?.takeIf { !styleRequested }?.let { styleUrl ->
                styleRequested = true

                markerViewManager = MarkerViewManager(mapView, map)

                val styleBuilder = Style.Builder()
                styleBuilder.fromUri(styleUrl)

                // Map listeners are added here, so they are added once per view, like the style.
                map.setStyle(styleBuilder, StyleLoadedCallback(map))
                addMapListeners(map)
            }
        }
    }

    private fun addMapListeners(map: MapboxMap) {
        map.addOnCameraIdleListener(object : MapboxMap.OnCameraIdleListener {
            override fun onCameraIdle() {
                // Each time the camera settles, its position is saved in the view model and the
                // search radius is set to half the visible diagonal in meters. For example, a
                // 3000.8 m diagonal gives 1500.
                val position = map.cameraPosition

                findParkingViewModel.updateCameraPosition(position)

                val bounds = map.projection.visibleRegion.latLngBounds
                val diagonal = bounds.northEast.distanceTo(bounds.southWest)

                findParkingViewModel.setSearchRadius((diagonal / 2).toInt())
            }
        })

        map.addOnMoveListener(object : MapboxMap.OnMoveListener {
            override fun onMoveBegin(detector: MoveGestureDetector) {
                // A drag ends location centering and shows the unfocused icon; the next
                // updateLocationButton call with location enabled restores the normal icon.
                shouldCenterOnLocation = false
                findParkingViewModel.onMapMoveStarted()
                myLocationFab?.setImageDrawable(
                    resources.getDrawable(
                        R.drawable.ic_location_unfocused,
                        null
                    )
                )
            }

            override fun onMoveEnd(detector: MoveGestureDetector) {
                // The search-here button is shown again only when showNearbyZones is set.
                if (!findParkingViewModel.showNearbyZones) {
                    return
                }
                findParkingViewModel.setSearchHereVisible(true)
            }

            override fun onMove(detector: MoveGestureDetector) {
            }
        })

        map.addOnMapClickListener(object : MapboxMap.OnMapClickListener {
            override fun onMapClick(latLng: LatLng): Boolean {
                // The tapped point is queried in screen pixels on the three selectable layers, in
                // zone, selected, then POI order, and the first hit is used.
                val point = map.projection.toScreenLocation(latLng)

                val features = ArrayList<Feature>()
                features.addAll(map.queryRenderedFeatures(point, "zoneLayerId"))
                features.addAll(map.queryRenderedFeatures(point, "selectedZoneLayer"))
                features.addAll(map.queryRenderedFeatures(point, "poiLayerId"))

                val feature = features.firstOrNull()
                if (feature != null) {
                    // Both delegates receive the same feature.
                    findParkingMapDelegate.onFeatureClicked(feature)
                    poiMapDelegate.onFeatureClicked(feature)
                } else {
                    // Nothing selectable was tapped; zoom in if any other feature is there.
                    val allFeatures = ArrayList<Feature>()
                    allFeatures.addAll(map.queryRenderedFeatures(point))
                    if (allFeatures.firstOrNull() != null) {
                        // computeZoomIn returns a pair of the target camera position and the
                        // animation duration, used here in that order.
                        val zoomTarget = findParkingViewModel.computeZoomIn(latLng, map.cameraPosition)
                        map.animateCamera(
                            CameraUpdateFactory.newCameraPosition(zoomTarget.first),
                            zoomTarget.second
                        )
                    }
                }
                // Returning true consumes the tap, so other map click listeners do not receive it.
                return true
            }
        })
    }

    /**
     * Pulses the layer's icon size from 0.01 to 1 over 1000 ms with a bounce. When map and latLng
     * are given, the end listener then selects the feature at latLng; without them, as from
     * addZoneLayer and addPoiLayer, only the pulse runs.
     */
    private fun animateSelection(layer: Layer, latLng: LatLng? = null, map: MapboxMap? = null) {

        pulseAnimator.setObjectValues(
            0.01f,
            1f
        )

        pulseAnimator.duration = 1000
        pulseAnimator.interpolator = BounceInterpolator()
        pulseAnimator.addUpdateListener { animation ->
            val sizeProperty = PropertyFactory.iconSize(animation.animatedValue as Float)
            layer.setProperties(sizeProperty)
        }

        // A fresh flag for each call starts false, so the end listener tries the selection.
        val featureSelected = Ref.BooleanRef()
        featureSelected.element = false

        pulseAnimator.start()
        // The end listener is added just after start; it still receives onAnimationEnd, because
        // the animation runs over later frames.
        pulseAnimator.addListener(PulseAnimatorListener(featureSelected, map, latLng))
    }

    private inner class PulseAnimatorListener internal constructor(private val featureSelected: Ref.BooleanRef, private val map: MapboxMap?, private val latLng: LatLng?) :
        Animator.AnimatorListener {


        override fun onAnimationRepeat(animation: Animator) {
        }

        /**
         * Removing every update listener stops further frames from writing this layer's size, and
         * the listener removes itself so later pulses do not repeat this selection.
         */
        override fun onAnimationEnd(animation: Animator) {
            pulseAnimator.removeAllUpdateListeners()
            pulseAnimator.removeListener(this)
            if (!featureSelected.element) {
                AsyncHelper.safeLet(map, latLng, PulseSelectCallback(featureSelected))
            }
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
        }
    }

    /**
     * Only rendered features count, so a point off screen or under a cluster selects nothing. Zone
     * hits come before POI hits, and the first hit replaces the contents of the selected source.
     */
    private fun selectFeatureAt(map: MapboxMap, latLng: LatLng): Boolean {
        val point = map.projection.toScreenLocation(latLng)

        val features = ArrayList<Feature>()
        features.addAll(map.queryRenderedFeatures(point, "zoneLayerId"))
        features.addAll(map.queryRenderedFeatures(point, "poiLayerId"))

        // Select the first feature at the point.
        return if (!features.isEmpty()) {
            val feature = features[0]
            val source = map.style?.getSource("selectedZoneSource") as GeoJsonSource?
            source?.setGeoJson(feature)
            true
        } else {
            false
        }
    }

    /**
     * Stores in the shared flag whether selectFeatureAt found a feature.
     */
    private inner class PulseSelectCallback internal constructor(private val featureSelected: Ref.BooleanRef) : Function2<MapboxMap, LatLng, Unit> {
        override fun invoke(map: MapboxMap, latLng: LatLng) {
            featureSelected.element =
                selectFeatureAt(map, latLng)
        }
    }

    /**
     * Rebuilds the zone features and swaps them into the existing source. Before the style has a
     * zones source this does nothing, and the style callback in addZonesToMap makes up for that.
     */
    private fun updateZoneSource(list: List<Zone>, map: MapboxMap) {
        val geoJson = ArrayList<Feature>(list.size)

        for (zone in list) {
            val zoneFeature =
                Feature.fromJson(zone.toGeoJsonItem(false))
            geoJson.add(zoneFeature)
        }

        val source = map.style?.getSource("zones") as GeoJsonSource?
        val collection = FeatureCollection.fromFeatures(geoJson)
        source?.setGeoJson(collection)
    }

    /**
     * Builds the same features as updateZoneSource, but creates the clustered zones source with
     * the options also used for POIs; only addAllLayers calls it, once per style.
     */
    private fun addZoneSource(list: List<Zone>, style: Style) {
        val geoJson = ArrayList<Feature>(list.size)

        for (zone in list) {
            val zoneFeature =
                Feature.fromJson(zone.toGeoJsonItem(false))
            geoJson.add(zoneFeature)
        }

        val collection = FeatureCollection.fromFeatures(geoJson)
        val geoJsonOptions = GeoJsonOptions()
        geoJsonOptions.withCluster(true)
        geoJsonOptions.withClusterMaxZoom(16)
        geoJsonOptions.withClusterRadius(50)
        geoJsonOptions.withLineMetrics(true)

        val geoJsonSource = GeoJsonSource("zones", collection, geoJsonOptions)
        style.addSource(geoJsonSource)
    }

    /**
     * Acts only when the style has no POI source yet, for example when the POI JSON arrived after
     * the layers were built.
     */
    private fun refreshPoiSource(map: MapboxMap) {

        if (map.style?.getSource("staticPOIs") != null) {
            return
        }

        map.style?.let {
            addPoiSourceIfAbsent(it)
        }
    }

    companion object

    /**
     * When the style loads, the camera goes to the view model's saved position, or else to a built
     * one, or else stays where it is; location activation then waits for the finished-loading
     * event.
     */
    private inner class StyleLoadedCallback(private val map: MapboxMap) : Style.OnStyleLoaded {
        override fun onStyleLoaded(style: Style) {
            mapStyle = style
            findParkingViewModel.cameraPosition?.let {
                map.cameraPosition = it
            } ?: run {
                val position =
                    findParkingViewModel.buildCameraPosition()
                        ?: map.cameraPosition

                map.cameraPosition = position
            }

            mapView?.addOnDidFinishLoadingStyleListener(StyleFinishedCallback(map, style))
        }
    }

    private inner class StyleFinishedCallback internal constructor(private val map: MapboxMap, private val style: Style) :
        MapView.OnDidFinishLoadingStyleListener {

        override fun onDidFinishLoadingStyle() {
            // Activates the location component with the style that just loaded, still subject to
            // the locationEnabled check.
            enableLocationComponent(map, style)
        }
    }

    /**
     * Closes the dialog on click; used for the cancel button.
     */
    private class DismissDialogListener internal constructor(private val dialog: AlertDialog) :
        View.OnClickListener {

        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }
}
