/*
 * Drives FindParkingFragment inside PagerActivity under Robolectric, with a Mapbox MapView and a
 * ParkingApiServer on port 8089. open() can grant location and simulate a GPS fix; it then stores
 * an access token, builds the activity and waits for three nearby-zone rows before taking the
 * MapView and its map. idle() steps the main looper in 200 ms slices while real time passes, so
 * network answers can land. The map is read through the rendered features of named GeoJSON
 * sources, and the list through each row's number and distance texts.
 */
package io.parking.core.ui.bottomsheet

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.stub.ParkingApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The map page, the first of the main pages, against the stand-in API; the device is at zone 102 ("Main Street South"). */
@RunWith(RobolectricTestRunner::class)
class FindParkingFragmentTest {

    private val server = ParkingApiServer().apply { start(8089) }
    private lateinit var activity: AppCompatActivity
    /**
     * Looked up on every read, so it follows the current fragment; first() fails if none is
     * attached.
     */
    private val page get() = activity.supportFragmentManager.fragments.filterIsInstance<FindParkingFragment>().first()
    private lateinit var mapView: MapView
    private lateinit var map: MapboxMap

    @After
    fun stop() = server.stop()

    private fun open(located: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        if (located) {
            // Grants fine location, enables GPS and reports a fix at 39.0990, -84.5125.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            val manager = app.getSystemService(LocationManager::class.java)
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.0990; longitude = -84.5125; time = 1 })
        }
        // Stores an access token so the page's requests have one to send.
        app.getSharedPreferences("tokens", 0).edit().putString("access_token", "signed-in").commit()
        activity = Robolectric.buildActivity(PagerActivity::class.java).setup().get()
        // Three rows mean the first nearby-zones answer has been shown.
        idle { rows().size == 3 }
        mapView = page.requireView().findViewById(R.id._mapView)
        // The map is taken from the callback; later code expects that callback to have run
        // already.
        mapView.getMapAsync { map = it }
    }

    // Answers from the stand-in server arrive on OkHttp's threads, so the clock runs in short steps, at
    // least 5 s of it, and on (for up to 10 s of real time) until the awaited state shows.
    private fun idle(until: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 10_000
        var steps = 0
        // && binds tighter than ||, so all 25 steps always run even if until() already holds; on
        // timeout the loop just ends, leaving the next assertion to fail.
        while (steps++ < 25 || !until() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
    }

    /**
     * Read through page each time, so it belongs to the fragment that is currently attached.
     */
    private val viewModel get() = page.findParkingViewModel

    /**
     * Each rendered feature is reported by its numeric id or, failing that, by its name, so zones
     * appear as Long ids and points of interest as names.
     */
    private fun shown(source: String) = (map.style!!.getSource(source) as GeoJsonSource)
        .renderedFeatures(map.projection, 20.0, 1f).map { it.getNumberProperty("id")?.toLong() ?: it.getStringProperty("name") }

    /**
     * Each row is its number and distance joined by a space; with empty distance text this gives
     * "Zone 1001 " with a trailing space.
     */
    private fun rows() = page.requireView().findViewById<RecyclerView>(R.id.nearbyZonesList).let { list ->
        (0 until list.childCount).map { i ->
            listOf(R.id.textZoneNumber, R.id.textZoneDistance).joinToString(" ") { list.getChildAt(i).findViewById<TextView>(it).text }
        }
    }

    /**
     * Null when the view is absent, which is how a closed sheet is detected.
     */
    private fun text(id: Int) = page.requireView().findViewById<TextView>(id)?.text?.toString()

    /**
     * The first point is ACTION_DOWN, the last ACTION_UP and any in between ACTION_MOVE, 10 ms
     * apart; two equal points make a tap, and more points make a drag.
     */
    private fun touch(vararg points: Pair<Float, Float>) = points.forEachIndexed { i, (x, y) ->
        val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == points.size - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10L * i, action, x, y, 0))
    }.also { idle() }

    /**
     * Projects the coordinate to screen pixels with the current camera, then taps there.
     */
    private fun tap(lat: Double, lng: Double) = map.projection.toScreenLocation(LatLng(lat, lng)).let { touch(it.x to it.y, it.x to it.y) }

    @Test
    fun nearbyZonesLoadForTheDeviceAndShowOnTheMapAndInTheList() {
        open()
        // The zones source renders 102, 101 and 103 in that order when the device is located.
        assertEquals(listOf(102L, 101L, 103L), shown("zones"))
        // The first row has empty distance text, while the others give a distance in feet.
        assertEquals(listOf("Zone 1001 ", "Zone 1001 1502 ft", "Zone 2002 2141 ft"), rows())
        // The camera starts on the device's latitude.
        assertEquals(39.0990, map.cameraPosition.target.latitude, 1e-6)
        val toolbar = page.requireView().findViewById<Toolbar>(R.id.toolbar)
        assertEquals("Find parking", toolbar.title)
        toolbar.menu.performIdentifierAction(R.id.action_active_session_screen, 0)
        // The active-sessions toolbar action moves the pager to page 1.
        assertEquals(1, activity.findViewById<ViewPager>(R.id.pager).currentItem)
    }

    @Test
    fun aZoneTappedOnTheMapOrInTheListIsSelectedHighlightedAndShownInItsSheet() {
        open()
        // Tapping zone 103's position selects it, draws it alone in the selected-zone source, and
        // fills the sheet with its number and distance.
        tap(39.0960, -84.5060)
        assertEquals(103L, viewModel.selectedZone.value!!.id)
        assertEquals(listOf(103L), shown("selectedZoneSource"))
        assertEquals("Zone 2002", text(R.id.zoneDetailBottomSheetNumber))
        assertEquals("2141 ft", text(R.id.zoneDetailBottomSheetDistance))

        page.requireView().findViewById<View>(R.id.zoneDetailBottomSheetCloseButton).performClick()
        idle()
        // Closing the sheet removes its views, so text() returns null.
        assertNull(text(R.id.zoneDetailBottomSheetNumber))

        // Row 1 of the list is zone 101; clicking it selects that zone, and the sheet shows its
        // name.
        page.requireView().findViewById<RecyclerView>(R.id.nearbyZonesList).getChildAt(1).performClick()
        idle()
        assertEquals(listOf(101L), shown("selectedZoneSource"))
        assertEquals("Main Street North", text(R.id.zoneDetailBottomSheetName))
    }

    @Test
    fun aRecreatedPageDrawsTheZonesOnItsNewMap() {
        open()
        val fragment = page
        // Detaching and then attaching recreates the fragment's view and with it a new MapView, so
        // the map is looked up again and waited on until its style has a zones source.
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        mapView = page.requireView().findViewById(R.id._mapView)
        mapView.getMapAsync { map = it }
        idle { map.style?.getSource("zones") != null }
        assertEquals(listOf(102L, 101L, 103L), shown("zones"))
    }

    @Test
    fun searchHereReloadsForTheMapCentreMyLocationRecentresAndAFailedLoadKeepsTheMap() {
        open()
        val searchHere = page.requireView().findViewById<View>(R.id.searchHereButton)
        // Zoomed in to a few streets, then the map dragged to put zone 103 in the middle.
        map.cameraPosition = CameraPosition(map.cameraPosition.target, 16.0, 0.0, 0.0)
        // The screen position of zone 103 is where the drag starts.
        val (x, y) = map.projection.toScreenLocation(LatLng(39.0960, -84.5060)).let { it.x to it.y }
        val (cx, cy) = mapView.width / 2f to mapView.height / 2f
        // Eleven points in tenths of the way from zone 103 to the view's centre: point i is x +
        // (cx - x) * i / 10, so point 0 is the zone and point 10 is the centre.
        touch(*Array(11) { i -> x + (cx - x) * i / 10 to y + (cy - y) * i / 10 })
        // Moving the map by hand makes the search-here button visible.
        assertEquals(View.VISIBLE, searchHere.visibility)
        // A tolerance of 1e-3 allows for a drag landing near the coordinate rather than exactly on
        // it.
        assertEquals(39.0960, map.cameraPosition.target.latitude, 1e-3)

        searchHere.performClick()
        // After the reload around the new centre, only zone 103 is listed and drawn.
        idle { rows().size == 1 }
        assertEquals(listOf(103L), shown("zones"))
        assertEquals(listOf("Zone 2002 2144 ft"), rows())

        page.requireView().findViewById<View>(R.id.myLocationFAB).performClick()
        // My-location re-centres the camera on the device's fix.
        assertEquals(39.0990, map.cameraPosition.target.latitude, 1e-6)

        // With the server stopped the reload fails, and the map and list must keep the previous
        // result.
        server.stop()
        searchHere.performClick()
        idle { rows().size == 1 }
        assertEquals(listOf(103L), shown("zones"))
        assertEquals(listOf("Zone 2002 2144 ft"), rows())
    }

    @Test
    fun aPointOfInterestTapOpensItsSheetWithDirections() {
        open()
        val poi = Feature.fromJson("""{"type":"Feature","geometry":{"type":"Point","coordinates":[-84.51,39.1]},""" +
            """"properties":{"name":"Garage","address":"1 Vine St","spaces":40}}""")
        // The point of interest is put straight into the view model's source, without the server.
        viewModel.source!!.setGeoJson(FeatureCollection.fromFeatures(listOf(poi)))
        shadowOf(activity.packageManager).addActivityIfNotPresent(ComponentName("maps", "Maps"))
        // Registers an activity that handles ACTION_VIEW for geo: URIs, so the directions intent
        // has somewhere to resolve.
        shadowOf(activity.packageManager).addIntentFilterForActivity(ComponentName("maps", "Maps"),
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo") })

        tap(39.1, -84.51)
        // The sheet shows the feature's name and its space count.
        assertEquals("Garage", text(R.id.poiDetailBottomSheetTitle))
        assertEquals("40", text(R.id.poiDetailBottomSheetSpaceCount))
        page.requireView().findViewById<View>(R.id.poiDetailBottomSheetDirectionsButton).performClick()
        // The feature's point is stored as lng, lat [-84.51, 39.1], but the geo: URI puts latitude
        // first: geo:39.1,-84.51.
        assertEquals("geo:39.1,-84.51", shadowOf(activity).nextStartedActivity.data.toString())

        page.requireView().findViewById<View>(R.id.poiDetailBottomSheetCloseButton).performClick()
        idle()
        // A closed POI sheet no longer has its title view.
        assertNull(text(R.id.poiDetailBottomSheetTitle))
    }

    @Test
    fun withoutLocationZonesLoadForTheDefaultCentreAndTheButtonOffersSettings() {
        // With no permission and no fix, zones load around the default centre and arrive in a
        // different order.
        open(located = false)
        assertEquals(listOf(101L, 102L, 103L), shown("zones"))
        // Without permission, the location button opens a dialog.
        page.requireView().findViewById<View>(R.id.myLocationFAB).performClick()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        // The dialog's confirm opens the app-details settings screen.
        dialog.findViewById<View>(R.id.buttonConfirm)!!.performClick()
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
