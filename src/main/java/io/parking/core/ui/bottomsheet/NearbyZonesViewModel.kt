/*
 * Holds the state behind the nearby-zones bottom sheet and map as LiveData for the fragment to
 * observe: user location, camera position, search radius, the selected zone or map feature, and
 * sheet visibility. Zone lists reach the UI through the one nearbyZones mediator, which is fed by
 * three repository lookups: by zone number, by the user's location, and by camera target plus
 * radius. Whichever lookup emits last sets the list. Results of the location and camera lookups
 * are also kept aside, so filterZones can narrow them by zone number without a new query.
 */
package io.parking.core.ui.bottomsheet

import android.content.Context
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.ViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import io.parking.core.data.Resource
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneAvailability
import io.parking.core.data.zone.ZoneRepository
import io.parking.core.settings.AppSettings
import io.parking.core.settings.AppSettingsRepository
import io.parking.core.ui.map.preferences.MapPreferences
import io.parking.core.ui.util.DefaultStrings
import io.parking.core.ui.util.DistanceFormatter
import java.util.Locale
import javax.inject.Inject
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.log2
import kotlin.math.pow

class NearbyZonesViewModel @Inject constructor(
    private val zoneRepository: ZoneRepository,
    private val preferences: MapPreferences,
    private val settingsRepo: AppSettingsRepository
) : ViewModel() {

    companion object {
        private var scaleFactor = 0.385f

        fun getScaleFactor(): Float {
            return scaleFactor
        }
    }

    var source: GeoJsonSource? = null
    /**
     * Holds the zone that was selected before the last change made by selectZone; only selectZone
     * writes it.
     */
    var previousZone: Zone? = null
        private set
    var previousFeature: Feature? = null
        private set
    /**
     * Last camera written by updateCameraPosition; updateNearbyZones needs it to be set and throws
     * while it is null.
     */
    var cameraPosition: CameraPosition? = null
        private set
    var styleUrl: String? = null

    enum class ScreenState {
        NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED,
        SHOW_NEARBY_ZONES_BOTTOM_SHEET,
        SHOW_ZONE_DETAILS_BOTTOM_SHEET,
        SHOW_POI_DETAILS_BOTTOM_SHEET
    }

    data class SearchQuery(
        val searchLocation: Location,
        val userLocation: Location,
        val searchRadius: Int
    )

    val showNearbyZones = preferences.showNearbyZones()
    val distanceUnit = preferences.distanceUnit()

    private val searchQuery = MutableLiveData<SearchQuery>()
    private var userLocation = MutableLiveData<Location>()
    val searchRadius = MutableLiveData<Int>()
    /**
     * Last result from the location or camera lookup. Number-search results are not stored here,
     * so filterZones always narrows the last nearby list.
     */
    private var nearbyZonesCopy: Resource<List<Zone>>? = null

    /**
     * Shows whichever of the three sources in observeSearchSources emitted most recently.
     */
    val nearbyZones = MediatorLiveData<Resource<List<Zone>>>()
    /**
     * Becomes SEARCH when a zone-number result arrives and FILTER when filterZones narrows the
     * list.
     */
    var mode: NearbyZonesFragment.SearchMode = NearbyZonesFragment.SearchMode.FILTER

    var mapCenter = MutableLiveData<LatLng>()
        private set
    val selectedZone = MutableLiveData<Zone>()
    val selectedFeature = MutableLiveData<Feature>()
    private var searchNumber = MutableLiveData<String>()

    val screenState = MutableLiveData<ScreenState>()
    val searchHereVisible = MutableLiveData<Boolean>()
    val bottomSheetVisible = MutableLiveData<Boolean>()
    val peekHeight = MutableLiveData<Int>()

    val filterCount = MutableLiveData<Int>()

    val zoomLevel = MutableLiveData<Int>()

    var selectedIndex = -1

    val poiSheetState = MutableLiveData<Int>()

    var locationEnabled = MutableLiveData<Boolean>()
        private set

    init {
        val center = preferences.getDefaultCenter()
        // Seeding the default centre before the sources are attached gives the location lookup a
        // value to query as soon as nearbyZones is observed.
        userLocation.value = createLocation(center.first, center.second)
        observeSearchSources()
    }

    private fun observeSearchSources() {
        // With search?.let, a null number yields no lookup LiveData rather than a query.
        nearbyZones.addSource(searchNumber.switchMap { search ->
            search?.let {
                zoneRepository.getZoneByNumber(search)
            }
        }) {
            mode = NearbyZonesFragment.SearchMode.SEARCH
            nearbyZones.value = it
        }

        // Update the list as users current location changes
        nearbyZones.addSource(userLocation.switchMap { currentLocation ->
            zoneRepository.getNearbyZones(currentLocation)
        }) { result ->

            nearbyZones.value = result
            nearbyZonesCopy = result
        }

        // Update the list as the user is panning the map
        nearbyZones.addSource(searchQuery.switchMap { search ->
            zoneRepository.getNearbyZones(
                search.searchLocation,
                search.userLocation,
                search.searchRadius
            )
        }) { result ->
            nearbyZones.value = result
            nearbyZonesCopy = result
        }
    }

    /**
     * Each read of this property makes a new loadAppSettings(true) call.
     */
    val settings: LiveData<Resource<AppSettings>>
        get() = settingsRepo.loadAppSettings(true)

    fun loadZoneAvailability(id: Long): LiveData<Resource<ZoneAvailability>> {
        return zoneRepository.getZoneAvailability(id)
    }

    fun setUserLocation(userLocation: Location? = null) {
        val center = preferences.getDefaultCenter()
        // A null argument falls back to the preferred default centre, so userLocation keeps a
        // value after init.
        this.userLocation.value = userLocation ?: createLocation(center.first, center.second)
    }

    fun setZoomLevel(zoom: Int) {
        // The equality guard stops observers being re-notified with an unchanged value; the other
        // guarded setters below work the same way.
        if (zoom != zoomLevel.value) {
            zoomLevel.value = zoom
        }
    }

    fun updateZoomForSelection() {
        // getSelectedZoneId returns -1 when nothing is selected, so this branch covers both no
        // selection and ids of zero or below. It then pushes the
        // BottomSheetBehavior.STATE_COLLAPSED constant into zoomLevel.
        if (getSelectedZoneId() <= 0) {
            setZoomLevel(BottomSheetBehavior.STATE_COLLAPSED)
        }
    }

    fun setSearchRadius(searchRadius: Int) {
        this.searchRadius.value = searchRadius
    }

    fun selectZone(zoneId: Long) {
        // An id of zero or below clears the selection and keeps the old zone in previousZone.
        if (zoneId <= 0) {
            previousZone = selectedZone.value
            selectedZone.value = null
        } else if (getSelectedZoneId() == zoneId) {
            // Tapping the zone that is already selected sends the STATE_EXPANDED constant through
            // filterCount instead of selecting the zone again.
            setFilterCount(BottomSheetBehavior.STATE_EXPANDED)
        } else {
            previousZone = selectedZone.value
            // If the current list has no data, nothing is selected, although previousZone has
            // already been updated.
            nearbyZones.value?.data?.let {
                selectZoneById(it, zoneId)
            }
        }
    }

    fun setFilterCount(count: Int?) {
        if (count != filterCount.value) {
            filterCount.value = count
        }
    }

    /**
     * Preconditions: userLocation, cameraPosition (from updateCameraPosition) and searchRadius
     * (from setSearchRadius) must all be set, or checkNotNull throws IllegalStateException. The
     * new SearchQuery triggers the camera-based lookup in observeSearchSources.
     */
    fun updateNearbyZones(userLocation: Location = checkNotNull(this.userLocation.value)) {
        val target = checkNotNull(cameraPosition?.target)
        val radius = checkNotNull(searchRadius.value)
        val searchLocation = Location("").apply {
            latitude = target.latitude
            longitude = target.longitude
        }
        searchQuery.value = SearchQuery(searchLocation, userLocation, radius)
    }

    fun updateCameraPosition(position: CameraPosition) {
        cameraPosition = position
    }

    /**
     * Same pattern as selectZone. Feature equality decides whether this is a re-selection, which
     * sets the POI sheet state to 3.
     */
    fun selectFeature(feature: Feature?) {
        if (feature == null) {
            previousFeature = selectedFeature.value
            selectedFeature.value = null
        } else if (selectedFeature.value == feature) {
            setPoiSheetState(BottomSheetBehavior.STATE_EXPANDED)
        } else {
            previousFeature = selectedFeature.value
            selectedFeature.value = feature
        }
    }

    fun setPoiSheetState(state: Int?) {
        if (state != poiSheetState.value) {
            poiSheetState.value = state
        }
    }

    fun setLocationEnabled(enabled: Boolean) {
        if (locationEnabled.value != enabled) {
            locationEnabled.value = enabled
        }
    }

    fun filterZones(filterString: String) {
        // Returns without change until a location or camera lookup has produced a result.
        val searchResults = this.nearbyZonesCopy ?: return

        // An empty filter restores the full stored list. If the stored result has no data, let
        // yields null and nearbyZones is set to null.
        this.nearbyZones.value = if (filterString.isEmpty()) {
            searchResults
        } else {
            searchResults.data?.let { data ->
                this.mode = NearbyZonesFragment.SearchMode.FILTER
                val filteredList = data.filter {
                    // The match is a case-sensitive substring test. For example, filter "12" keeps
                    // numbers "1201" and "3120" and drops "450".
                    it.number.contains(filterString, false)
                }
                // The copy keeps the original status, message and error, so only the list of zones
                // changes.
                return@let Resource(searchResults.status, filteredList, searchResults.message, searchResults.error)
            }
        }
    }

    private fun selectZoneById(zones: List<Zone>, zoneId: Long) {
        // An empty list clears the selection. If the id is not in a non-empty list, selectedZone
        // keeps its old value.
        if (zones.isNotEmpty()) {
            for (zone in zones) {
                if (zone.id == zoneId) {
                    selectedZone.value = zone
                    break
                }
            }
        } else {
            selectedZone.value = null
        }
    }

    fun handleZoomLevel(zoomLevel: Int) {
    }

    /**
     * A pan gives the map room: the nearby sheet collapses unless a zone is selected.
     */
    fun onMapMoveStarted() {
        updateZoomForSelection()
    }

    fun handleFilterCount(filterCount: Int?) {
    }

    fun setPeekHeight(peekHeight: Int) {
        this.peekHeight.value = peekHeight
    }

    private fun getSelectedZoneId(): Long {
        return selectedZone.value?.id ?: -1
    }

    fun refreshUserLocation() {
        // Assigning the current value again re-runs the userLocation switchMap, so the repository
        // is asked for a fresh nearby list.
        userLocation.value = userLocation.value
    }

    fun buildCameraPosition(): CameraPosition? {
        // Returns null only when userLocation has no value; otherwise it centres on the user at
        // the preferred default zoom, with tilt 10 and bearing 0.
        return userLocation.value?.let {
            return@let CameraPosition.Builder()
                .target(LatLng(it.latitude, it.longitude))
                .zoom(preferences.getDefaultZoom())
                .tilt(10.0)
                .bearing(0.0)
                .build()
        }
    }

    fun computeZoomIn(
        latLng: LatLng,
        position: CameraPosition
    ): Pair<CameraPosition, Int> {

        // cos(latitude) and the 40075016.686 factor appear in both numerator and denominator and
        // cancel wherever the cosine is non-zero. The result reduces to log2(50/512) − zoom ≈
        // −3.356 − zoom.
        val zoomLevel = log2(cos(latLng.latitude) * 40075016.686 / 2.0.pow(position.zoom) /
                512.0 * 50.0 / (cos(latLng.latitude) * 40075016.686))
        // For zoom 14: |−17.356| × 0.975 ≈ 16.922, so the target zoom is 16.922.
        val adjustment = (zoomLevel.absoluteValue * .975).toDouble()
        // computing animation duration
        var animationDuration = ((adjustment - position.zoom) * 1250).toInt()
        if (animationDuration < 2000) animationDuration = 2000
        val builder = CameraPosition.Builder()
        builder.bearing(position.bearing)
        builder.tilt(position.tilt)
        builder.zoom(adjustment)
        builder.target(latLng)
        val cameraPositionWithScale = builder.build()
        return Pair(cameraPositionWithScale, animationDuration)
    }

    /**
     * Returns null while mapCenter has no value.
     */
    fun offsetCameraPosition(offsetY: Double): CameraPosition? {
        return mapCenter.value?.let {
            // Subtracting offsetY moves the target south by that many degrees of latitude;
            // longitude is kept.
            val latLng = LatLng(it.latitude - offsetY, it.longitude)
            val builder = CameraPosition.Builder()
            builder.target(latLng)
            // Falls back to the same zoom, tilt and bearing defaults as buildCameraPosition when
            // no camera has been recorded yet.
            builder.zoom(cameraPosition?.zoom ?: preferences.getDefaultZoom())
            builder.tilt(cameraPosition?.tilt ?: 10.0)
            builder.bearing(cameraPosition?.bearing ?: 0.0)
            return@let builder.build()
        }
    }

    fun setSearchNumber(number: String) {
        this.searchNumber.value = number
    }

    private fun createLocation(latitude: Double, longitude: Double): Location {
        val location = Location("")
        location.latitude = latitude
        location.longitude = longitude
        return location
    }

    fun formatDistance(context: Context, distance: Float): String {
        val defaultCountry = DefaultStrings.getLocale(context).country
        // Only a locale country equal to the US country code gets imperial units; every other
        // country, including an empty one, gets metric.
        return if (defaultCountry == Locale.US.country) {
            DistanceFormatter.formatImperial(distance)
        } else {
            DistanceFormatter.formatMetric(distance)
        }
    }

    fun setBottomSheetVisible(visible: Boolean) {
        if (bottomSheetVisible.value != visible) {
            bottomSheetVisible.value = visible
        }
    }

    fun setMode(screenState: ScreenState) {
        if (screenState != this.screenState.value) {
            this.screenState.value = screenState
        }
    }

    fun setSearchHereVisible(searchHereVisible: Boolean) {
        if (searchHereVisible != this.searchHereVisible.value) {
            this.searchHereVisible.value = searchHereVisible
        }
    }

}
