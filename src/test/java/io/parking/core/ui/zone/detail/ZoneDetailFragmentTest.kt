/*
 * Drives ZoneDetailFragment through a Conductor router on Robolectric, against a ParkingApiServer
 * that each test starts on port 8089 and stops afterwards. open builds an activity, roots the
 * router at HomeController, pushes the zone screen and drains the main looper. Each test then
 * waits in until for the loaded state before asserting. Zone 101 covers the text, the link, the
 * status colour, the notice and the map marker, zone 104 covers the closed layout, and zone 999
 * covers a failed load that shows a toast and pops back.
 */
package io.parking.core.ui.zone.detail

import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.gms.maps.MapView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.data.until
import io.parking.core.ui.screens.home.HomeController
import io.parking.stub.ParkingApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The zone card as the app opens it, with the app's injector, against the stand-in API server. */
@RunWith(RobolectricTestRunner::class)
class ZoneDetailFragmentTest {

    /**
     * JUnit makes a new instance for each test, so seed() writes a fresh temporary file every
     * time.
     */
    private val server = ParkingApiServer(seed())

    /** The seed, with zone 104 (closed, no info) placed at 0,0. */
    private fun seed(): File {
        // The path is resolved against the process's working directory.
        val json = JsonParser.parseString(File("stubs/io/parking/stub/seed.json").readText()).asJsonObject
        // first throws if the seed has no zone with id 104.
        val zone = json.getAsJsonArray("zones").map { it.asJsonObject }.first { it["id"].asLong == 104L }
        zone.getAsJsonObject("location").apply { addProperty("lat", 0.0); addProperty("lng", 0.0) }
        // The patched tree is written to a temporary file that is removed when the JVM exits.
        return File.createTempFile("seed", ".json").apply { writeText(json.toString()); deleteOnExit() }
    }

    @Before fun start() { server.start(8089) }

    @After fun stop() = server.stop()

    private lateinit var router: Router

    private fun open(zoneId: Long): View {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val container = FrameLayout(activity)
        activity.setContentView(container)
        router = Conductor.attachRouter(activity, container, null)
        router.setRoot(RouterTransaction.with(HomeController()))
        router.pushController(RouterTransaction.with(ZoneDetailFragment.newInstance(zoneId)))
        // Runs everything queued on the main looper, including the router transactions and the
        // ready callback that the map posts.
        shadowOf(Looper.getMainLooper()).idle()
        // The pushed controller is last on the backstack, and !! fails if its view has not been
        // created.
        return router.backstack.last().controller.view!!
    }


    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsZoneStatusNoticesAndMarkerThenCloses() {
        val view = open(101)
        val map = view.findViewById<MapView>(R.id.mapView)
        // The map's description fills only once the map resumes after the marker is added, because
        // MapView.onResume copies the marker titles into it.
        until { view.text(R.id.statusState).isNotEmpty() && map.contentDescription?.isNotEmpty() == true }

        assertEquals("Main Street North", view.text(R.id.zoneName))
        assertEquals("Zone address", view.text(R.id.zoneAddressLabel))
        assertEquals("100 Main St", view.text(R.id.zoneAddress))
        assertEquals("1001", view.text(R.id.zoneNumber))
        val info = view.findViewById<TextView>(R.id.zoneInformationDetail).text as Spanned
        // single() fails unless the info text carries exactly one link.
        assertEquals("https://example.org/rules", info.getSpans(0, info.length, URLSpan::class.java).single().url)
        assertEquals("Open", view.text(R.id.statusState))
        assertEquals(ContextCompat.getColor(view.context, R.color.success), view.findViewById<TextView>(R.id.statusState).currentTextColor)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.notification).visibility)
        assertEquals("Street cleaning Tuesdays 8-10am", view.text(R.id.message))
        assertEquals("Main Street North", map.contentDescription.toString())
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.mapPlaceHolder).visibility)

        view.findViewById<View>(R.id.closeButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Closing must pop the zone screen and leave HomeController alone on the backstack.
        assertTrue(router.backstack.single().controller is HomeController)
    }

    @Test
    fun closedZoneWithoutInfoOrPositionHidesMap() {
        val view = open(104)
        // Waits on the zone name instead of the map description, because this zone's map is
        // expected to stay hidden.
        until { view.text(R.id.statusState).isNotEmpty() && view.text(R.id.zoneName).isNotEmpty() }

        assertEquals("Closed", view.text(R.id.statusState))
        assertEquals(ContextCompat.getColor(view.context, R.color.error), view.findViewById<TextView>(R.id.statusState).currentTextColor)
        assertEquals(view.context.getString(R.string.no_zone_info), view.text(R.id.zoneInformationDetail))
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.mapView).visibility)
    }

    @Test
    fun failedLoadShowsErrorAndCloses() {
        open(999)
        // There is no map to wait for here: the load is expected to fail and pop back to the root.
        until { router.backstack.size == 1 }
        assertEquals("Could not load this zone. Please try again.", ShadowToast.getTextOfLatestToast())
    }
}
