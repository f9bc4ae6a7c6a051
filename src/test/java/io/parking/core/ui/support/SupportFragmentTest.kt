package io.parking.core.ui.support

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.helpshift.support.FaqActivity
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.data.Status
import io.parking.core.data.until
import io.parking.stub.ParkingApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The support screen as the app opens it, with the app's injector, against the stand-in API server. */
@RunWith(RobolectricTestRunner::class)
class SupportFragmentTest {

    private var server: ParkingApiServer? = null
    private lateinit var activity: AppCompatActivity
    private lateinit var router: Router

    /** Starts the server (with no legal documents if asked) and shows the support screen once they are loaded. */
    private fun open(noDocuments: Boolean = false): View {
        var seed = File("stubs/io/parking/stub/seed.json")
        // With noDocuments, "terms" is replaced by an empty array in a temp copy of the seed. That
        // copy is deleted on exit, so the checked-in seed stays as it is.
        if (noDocuments) {
            val json = JsonParser.parseString(seed.readText()).asJsonObject.apply { add("terms", JsonArray()) }
            seed = File.createTempFile("seed", ".json").apply { writeText(json.toString()); deleteOnExit() }
        }
        server = ParkingApiServer(seed).apply { start(8089) }
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val container = FrameLayout(activity)
        activity.setContentView(container)
        // A null saved state makes the router start with an empty backstack.
        router = Conductor.attachRouter(activity, container, null)
        val support = SupportFragment()
        router.setRoot(RouterTransaction.with(support))
        // Without this wait, rows could be clicked before the loaded documents reach the screen.
        until { support.viewModel.termsDocuments.value?.status == Status.SUCCESS }
        return support.view!!
    }

    @After fun stop() { server?.stop() }

    private fun click(view: View, row: Int) {
        val recycler = view.findViewById<RecyclerView>(R.id.supportRecycler)
        // A RecyclerView that was never measured and laid out has no view holders, so
        // findViewHolderForAdapterPosition would return null. The 1000×1000 layout gives it room
        // to bind the first rows.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 1000)
        recycler.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        // Idling the main looper runs work the click posted, such as pushing the dialog
        // controller, before the test inspects the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the message from the controller at the end of the backstack, which is the dialog the
     * last click pushed.
     */
    private fun dialogText() = router.backstack.last().controller.view!!.findViewById<TextView>(R.id.messageDialogText).text.toString()

    @Test
    fun faqOpensHelpshiftWithContactUs() {
        // Row 0 is the FAQ entry. Its click must start FaqActivity with the "contact_us" extra set
        // to true.
        click(open(), 0)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FaqActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("contact_us", false))
    }

    @Test
    fun termsShowTheServersDocument() {
        click(open(), 1)
        // The expected sentence comes from the terms document in the seed, so this proves the
        // dialog shows server content.
        assertTrue(dialogText().contains("Pay for the time you park."))
    }

    @Test
    fun privacyFallsBackToTheBundledPage() {
        // Row 2 is privacy. With the terms list emptied, the dialog text comes from the page
        // bundled with the app.
        click(open(noDocuments = true), 2)
        assertTrue(dialogText().contains("only to the parking service"))
    }

    @Test
    fun citationBannerOpensItsUrl() {
        // The banner must already be visible once the documents have loaded, and clicking it must
        // start an ACTION_VIEW intent for its URL.
        val banner = open().findViewById<View>(R.id.citationsBanner)
        assertEquals(View.VISIBLE, banner.visibility)
        banner.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/citations", started.dataString)
    }
}
