/*
 * Tests NearbyZonesViewModel with a ZoneRepository whose executors all run inline, a
 * ParkingApiServer on the port start() returns, MapPreferences and the remote-config settings.
 * nearbyZones is observed from construction onward, and each check reads it through result(). That
 * way, the loads that follow location, camera, radius and search number take effect as they do on
 * the page. Map clicks go through both FindParkingMapDelegate and FeatureSelectionHandler. The
 * camera helpers are checked against worked numbers.
 */
package io.parking.core.ui.bottomsheet

import android.app.Application
import android.location.Location
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import io.parking.core.data.AppExecutors
import io.parking.core.data.result
import io.parking.core.data.TestSchedulerPool
import io.parking.core.data.api.ApiClient
import io.parking.core.data.api.AuthorizationEvents
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.zone.ZoneRepository
import io.parking.core.data.zone.ZoneService
import io.parking.core.settings.AppSettingsRepository
import io.parking.core.settings.RemoteConfigSettingsProvider
import io.parking.core.ui.bottomsheet.NearbyZonesViewModel.ScreenState
import io.parking.core.ui.map.preferences.MapPreferences
import io.parking.stub.ParkingApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NearbyZonesViewModelTest {

    private val server = ParkingApiServer()
    /**
     * start() binds and returns the port, which goes into the base URL below.
     */
    private val port = server.start()
    private val context = RuntimeEnvironment.getApplication()
    private val direct = Executor { it.run() }
    /**
     * Token storage is its own preferences file "t", separate from the "tokens" file the page
     * tests write.
     */
    private val retrofit = ApiClient.create("http://127.0.0.1:$port/", TokenRepository(context.getSharedPreferences("t", 0)), AuthorizationEvents())
    private val viewModel = NearbyZonesViewModel(
        ZoneRepository(retrofit.create(ZoneService::class.java), AppExecutors(direct, direct, direct)),
        MapPreferences(context),
        AppSettingsRepository(TestSchedulerPool(), RemoteConfigSettingsProvider(FirebaseRemoteConfig.getInstance())))

    init {
        // The page keeps the list observed, so each source's newest answer is the one shown.
        viewModel.nearbyZones.observeForever { }
    }

    @After
    fun stop() = server.stop()

    /**
     * The provider name is left empty; only latitude and longitude are set.
     */
    private fun location(lat: Double, lng: Double) = Location("").apply { latitude = lat; longitude = lng }

    /**
     * Checks both coordinates to 1e-9, and a null [at] fails the test through !!.
     */
    private fun assertAt(lat: Double, lng: Double, at: LatLng?) {
        assertEquals(lat, at!!.latitude, 1e-9)
        assertEquals(lng, at.longitude, 1e-9)
    }

    private fun zones() = viewModel.nearbyZones.result()

    @Test
    fun nearbyZonesLoadForTheDefaultCentreThenTheUserAndSearchHere() {
        // The first read gives the default-centre list, before any location is known.
        assertEquals(listOf("1001", "1001", "2002"), zones().data!!.map { it.number })

        // A user location elsewhere reloads the list around that point, and only zone 105 comes
        // back.
        viewModel.setUserLocation(location(39.0489, -84.6678))
        assertEquals(listOf(105L), zones().data!!.map { it.id })

        // Searching here before any camera position is known throws IllegalStateException.
        assertTrue(runCatching { viewModel.updateNearbyZones() }.exceptionOrNull() is IllegalStateException)
        // Sets the camera on zone 103's position and the radius to 300, and only then searches
        // there.
        viewModel.updateCameraPosition(CameraPosition.Builder().target(LatLng(39.0960, -84.5060)).zoom(15.0).build())
        viewModel.setSearchRadius(300)
        viewModel.updateNearbyZones()
        val found = zones().data!!
        assertEquals(listOf(103L), found.map { it.id })
        // Distances are from the user, not from the searched point.
        assertTrue(found[0].distance > 10_000)

        // A search number switches to SEARCH mode and returns both zones numbered 1001.
        viewModel.setSearchNumber("1001")
        assertEquals(listOf(101L, 102L), zones().data!!.map { it.id })
        assertEquals(NearbyZonesFragment.SearchMode.SEARCH, viewModel.mode)
    }

    @Test
    fun filterAndSelectionRules() {
        // Loads the default list first, because filtering works on what is already loaded.
        zones()
        // A filter of "200" keeps only zone 2002 and sets FILTER mode; an empty filter brings back
        // all three.
        viewModel.filterZones("200")
        assertEquals(listOf("2002"), viewModel.nearbyZones.value!!.data!!.map { it.number })
        assertEquals(NearbyZonesFragment.SearchMode.FILTER, viewModel.mode)
        viewModel.filterZones("")
        assertEquals(3, viewModel.nearbyZones.value!!.data!!.size)

        // Selecting 102 looks the zone up in the loaded list.
        viewModel.selectZone(102)
        assertEquals(102L, viewModel.selectedZone.value!!.id)
        viewModel.selectZone(102)
        assertEquals(3, viewModel.filterCount.value)
        // Selecting id 0 clears the selection, and the last selected zone is kept as previousZone.
        viewModel.selectZone(0)
        assertNull(viewModel.selectedZone.value)
        assertEquals(102L, viewModel.previousZone!!.id)
    }

    @Test
    fun mapTapsSelectZonesOrPointsOfInterest() {
        zones()
        val states = mutableListOf<ScreenState>()
        viewModel.screenState.observeForever { states.add(it) }
        // A zone feature is known by its numeric "id" property, and a point of interest by a
        // "name" and no id.
        val zone = Feature.fromGeometry(Point.fromLngLat(-84.5125, 39.0990)).apply { addNumberProperty("id", 102) }
        val poi = Feature.fromGeometry(Point.fromLngLat(-84.51, 39.1)).apply { addStringProperty("name", "Garage") }

        // Both listeners get the same click and must reach the same selection.
        for (listener in listOf(FindParkingMapDelegate(viewModel), FeatureSelectionHandler(viewModel))) listener.onFeatureClicked(zone)
        assertEquals(102L, viewModel.selectedZone.value!!.id)
        // A zone click centres the map on the feature's point and leaves no point of interest
        // selected.
        assertAt(39.0990, -84.5125, viewModel.mapCenter.value)
        assertNull(viewModel.selectedFeature.value)

        for (listener in listOf(FindParkingMapDelegate(viewModel), FeatureSelectionHandler(viewModel))) listener.onFeatureClicked(poi)
        // A POI click clears the zone, keeps the feature and makes the bottom sheet visible.
        assertNull(viewModel.selectedZone.value)
        assertEquals(poi, viewModel.selectedFeature.value)
        assertEquals(true, viewModel.bottomSheetVisible.value)
        // setMode notifies only on a change.
        viewModel.setMode(ScreenState.SHOW_POI_DETAILS_BOTTOM_SHEET)
        // One zone-sheet state and then one POI-sheet state were observed, and the repeated call
        // added nothing.
        assertEquals(listOf(ScreenState.SHOW_ZONE_DETAILS_BOTTOM_SHEET, ScreenState.SHOW_POI_DETAILS_BOTTOM_SHEET), states)
    }

    @Test
    fun cameraRules() {
        // The default centre and zoom from MapPreferences, tilted 10°.
        val start = viewModel.buildCameraPosition()!!
        // These are the defaults here, because no camera has been set yet.
        assertAt(39.1031, -84.5120, start.target)
        assertEquals(14.0, start.zoom, 0.0)
        assertEquals(10.0, start.tilt, 0.0)

        // Zooming in on a cluster: about 0.975 × (zoom + 3.36), over 1250 ms a zoom level.
        val (zoomIn, duration) = viewModel.computeZoomIn(LatLng(39.1, -84.5), CameraPosition(LatLng(0.0, 0.0), 14.0, 20.0, 30.0))
        // Worked: 0.975 × (14 + 3.36) = 16.926, within 0.01 of 16.92.
        assertEquals(16.92, zoomIn.zoom, 0.01)
        assertAt(39.1, -84.5, zoomIn.target)
        // The target is the cluster point, while the bearing is taken from the current camera.
        assertEquals(30.0, zoomIn.bearing, 0.0)
        assertEquals(3652, duration)
        assertEquals(2000, viewModel.computeZoomIn(LatLng(0.0, 0.0), CameraPosition(LatLng(0.0, 0.0), 70.0, 0.0, 0.0)).second)

        // The selection's camera: the map centre moved south by the offset, at the last camera's zoom.
        assertNull(viewModel.offsetCameraPosition(0.01))
        // With no map centre the offset camera was null; setting one gives it something to offset.
        viewModel.mapCenter.value = LatLng(39.1, -84.5)
        val offset = viewModel.offsetCameraPosition(0.01)!!
        // Worked: 39.1 − 0.01 = 39.09, and the longitude is unchanged.
        assertAt(39.09, -84.5, offset.target)
        // With no camera update yet, zoom and tilt fall back to 14 and 10, and bearing is 0.
        assertEquals(listOf(14.0, 10.0, 0.0), listOf(offset.zoom, offset.tilt, offset.bearing))
        viewModel.updateCameraPosition(CameraPosition(LatLng(0.0, 0.0), 16.0, 5.0, 45.0))
        // After a camera update, that camera's zoom of 16 is used.
        assertEquals(16.0, viewModel.offsetCameraPosition(0.01)!!.zoom, 0.0)

        // A pan collapses the nearby sheet unless a zone is selected.
        viewModel.onMapMoveStarted()
        assertEquals(4, viewModel.zoomLevel.value)
    }
}
