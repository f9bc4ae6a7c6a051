/*
 * Drives CreateSessionController end to end inside ControllerActivity under Robolectric, against a
 * local server that StandInApi starts on port 8089 and seeds through a JsonObject hook. Each test
 * opens the screen with open or start, then acts by tapping buttons found by their label, clicking
 * views by id and typing into fields. After each action, until waits for the view model's step or
 * a view state, because server answers arrive on other threads. api is made once per test and
 * stopped after it; activity and screen are replaced each time start runs.
 */
package io.parking.core.ui.session.create

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.room.Room
import com.bluelinelabs.conductor.Conductor
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.result
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.addcard.AddCardFragment
import io.parking.core.ui.navigation.Navigator
import io.parking.core.ui.screens.checkout.payment.PaymentController
import io.parking.core.ui.session.create.CreateSessionViewModel.SessionStep
import io.parking.core.ui.wallet.ConfirmPaymentViewModel.ConfirmPaymentResult
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.zone.detail.ZoneDetailFragment
import io.parking.core.utils.TimeSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import io.parking.core.ui.viewsOf

/** The create-session screen as the app opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CreateSessionControllerTest {
    /**
     * Set by start on its first call, or assigned directly by a test that needs the server before
     * any activity exists.
     */
    private lateinit var api: StandInApi
    private lateinit var activity: ControllerActivity
    private lateinit var screen: CreateSessionController

    @After
    fun stop() {
        // The guard avoids an uninitialized-property error when a test fails before any server was
        // made.
        if (::api.isInitialized) api.stop()
    }

    /** The screen in its activity, as the sessions page starts it; the server on the app's API setting. */
    private fun open(seed: (JsonObject) -> Unit = {}) {
        // The "Use my location" button is the sign that the zone-entry step has been drawn.
        start(ControllerActivity.ControllerExtras.ControllerType.CREATE_SESSION_CONTROLLER, seed)
        until { button("Use my location") != null }
    }

    private fun start(type: ControllerActivity.ControllerExtras.ControllerType, seed: (JsonObject) -> Unit = {}) {
        // A second start in the same test keeps the existing server, so data the test wrote to it
        // stays.
        if (!::api.isInitialized) api = StandInApi(seed, 8089)
        // setup runs the activity through to resumed, so its root controller is already pushed
        // when the next line reads the backstack.
        activity = Robolectric.buildActivity(ControllerActivity::class.java, Intent().putExtra("CONTROLLER_KEY", type)).setup().get()
        (router().backstack[0].controller as? CreateSessionController)?.let { screen = it }
    }

    /**
     * Re-attaching to the same container gives back the activity's router, so this always reflects
     * the current activity's backstack.
     */
    private fun router() = Conductor.attachRouter(activity, activity.findViewById<ViewGroup>(R.id.controllerContainer), null)

    /** Runs the main loop until cond holds (requests answer on other threads), then lets scenes settle. */
    private fun until(cond: () -> Boolean) {
        // Each wait is capped at 5 seconds of real time.
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            // On timeout the message names the current step, which shows where the flow stopped.
            check(System.currentTimeMillis() < end) { "timed out at ${screen.viewModel.state.value?.screen}" }
            // The looper clock advances 50 ms per pass, and the short real sleep gives background
            // threads time to post their answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        // After the condition holds, 2 more seconds of looper time let pending transitions and
        // posted work finish before the next action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    private fun at(step: SessionStep) = until { screen.viewModel.state.value?.screen == step }

    /**
     * Returns the first Button under the decor view whose text equals the label exactly, or null
     * if none is shown.
     */
    private fun button(text: String): Button? = viewsOf(Button::class.java, activity.window.decorView).firstOrNull { it.text.toString() == text }

    /**
     * Each label is awaited before it is clicked, so a button that appears only after the previous
     * tap is still found.
     */
    private fun tap(vararg texts: String) = texts.forEach { text -> until { button(text) != null }; button(text)!!.performClick() }

    private fun click(id: Int) {
        // Waits for the view to be shown, not just present in the layout, before clicking it.
        until { activity.findViewById<View>(id)?.isShown == true }
        activity.findViewById<View>(id).performClick()
    }

    /**
     * If the view is missing, Kotlin's null toString gives the text "null", so comparisons simply
     * fail and keep until waiting.
     */
    private fun text(id: Int) = activity.findViewById<TextView>(id)?.text.toString()

    /**
     * Counts the views whose text contains the given text, so a message merged into a longer text
     * still counts once.
     */
    private fun shows(text: String) = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.size

    private fun enterZone(number: String) {
        // Each digit of the number is tapped as its own keypad button.
        tap(*number.map { it.toString() }.toTypedArray())
        click(R.id.buttonConfirm)
    }

    private fun enterSpace(number: String) {
        until { activity.findViewById<View>(R.id.hiddenSpaceText) != null }
        // Setting the text and sending IME_ACTION_DONE submits the space the way the keyboard's
        // done key would.
        activity.findViewById<EditText>(R.id.hiddenSpaceText).apply { setText(number) }.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /** Pays once the confirmation shows the card. */
    private fun pay() {
        // The typed card numbers and the seeded card both end in 1111, so this waits until the
        // payment screen shows the card it will charge.
        until { text(R.id.confirmCard).endsWith("1111") && activity.findViewById<View>(R.id.confirmCard).isShown }
        tap("Pay")
    }

    /**
     * The park button's inner button, or null while the park button is not on screen.
     */
    private fun parkButton() = activity.findViewById<LoadingButton>(R.id.parkButton)?.button

    @Test
    fun zoneNumberSpaceShortcutZoneInfoAndPaymentStartTheSession() {
        open()
        enterZone("2002")
        at(SessionStep.ENTER_SPACE)
        click(R.id.infoButton)
        until { router().backstack.last().controller is ZoneDetailFragment }
        // Back closes the zone info and returns to the space step.
        @Suppress("DEPRECATION") activity.onBackPressed()
        tap("10")
        // The space shortcut "10" sets the space, and the park button then shows its price.
        until { parkButton()?.text.toString() == "Park · $12.00" }
        assertEquals("10", text(R.id.spaceTextView))
        parkButton()!!.performClick()
        // After the park tap the label changes to a new price, which is the sign to go on to
        // payment.
        until { parkButton()?.text.toString() == "Park · $12.25" }
        pay()
        until { activity.isFinishing }
        // The server's single active session must carry the space that was tapped.
        assertEquals("10", api.sessions.getActiveSessions().result().data!!.single().space!!.number)
    }

    @Test
    fun sharedZoneNumberVehicleRatePickerHintAndCombinedNotices() {
        // Adds a non-required notice to the first seeded zone; it should be merged with that
        // zone's existing notice.
        open { it["zones"].asJsonArray[0].asJsonObject["notifications"].asJsonArray.add(JsonObject().apply { addProperty("message", "No trucks"); addProperty("required", false) }) }
        enterZone("1001")
        at(SessionStep.MULTI_ZONE_OPTION)
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<ListView>(R.id.zoneMultliZoneListView)
        // Number 1001 is shared by two zones, so the choice dialog lists both.
        assertEquals(2, list.adapter.count)
        // An item click with a view from the adapter selects the first zone.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        dialog.findViewById<Button>(R.id.buttonConfirm).performClick()
        tap("ABC123")
        // Both notices appear in one view, joined by a newline.
        assertEquals(1, shows("Street cleaning Tuesdays 8-10am\nNo trucks"))
        // The state keeps them as separate notifications; the zone's own notice is first.
        assertEquals("Street cleaning Tuesdays 8-10am", screen.viewModel.state.value!!.availability!!.notifications!![0].message)
        until { activity.findViewById<ViewGroup>(R.id.ratePicker)?.childCount == 1 }
        assertEquals("Blue car · ABC123", text(R.id.plateText))
        // A lambda, so each call looks the hint up again and sees when it is removed.
        val hint = { activity.window.decorView.findViewWithTag<View>("ratePickerNotifTag") }
        assertTrue(hint() != null)
        val picker = activity.findViewById<ViewGroup>(R.id.ratePicker).getChildAt(0)
        // A single ACTION_UP near the picker's right edge chooses a duration there.
        picker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, picker.width - 1F, 1F, 0))
        // Choosing a duration both sets the price and removes the hint.
        until { parkButton()?.text.toString() == "Park · $0.50" && hint() == null }
        parkButton()!!.performClick()
        // Pressing park leads to the confirmation with its total.
        until { text(R.id.confirmTotal) == "$0.85" }
    }

    @Test
    fun anAddedVehicleIsStoredAndBecomesTheSessionsVehicle() {
        open()
        enterZone("1001")
        at(SessionStep.MULTI_ZONE_OPTION)
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<ListView>(R.id.zoneMultliZoneListView)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        dialog.findViewById<Button>(R.id.buttonConfirm).performClick()
        tap("Add vehicle")
        until { activity.findViewById<View>(R.id.vehiclePlate)?.isShown == true }
        // The plate is typed in lower case.
        activity.findViewById<EditText>(R.id.vehiclePlate).setText("xyz789")
        tap("Save vehicle")
        // The saved plate comes back in upper case as the session's vehicle, and the add screen
        // has closed, leaving one controller.
        until { screen.viewModel.state.value?.vehicle?.licensePlateNumber == "XYZ789" && router().backstackSize == 1 }
    }

    @Test
    fun closedAndUnknownZonesShowTheirMessages() {
        open()
        enterZone("3003")
        until { text(R.id.errorView) == "This zone is closed right now." }
        // The zone's closing reason is shown along with the closed message.
        assertEquals(1, shows("Closed for the market"))
        tap("0", "0", "0", "0")
        enterZone("9999")
        // An unknown zone number gets its own message.
        until { text(R.id.errorView) == "No zone has this number." }
    }

    @Test
    fun typedSpacesMustExistAndBeOpenAndTheSpacePolicyOpens() {
        open()
        enterZone("2002")
        enterSpace("99")
        // A space number the zone lacks is refused.
        until { text(R.id.errorView) == "No space has this number." }
        enterSpace("A1")
        // A space that exists but is unavailable shows a notice instead of an error.
        until { shows("This space is not available right now.") == 1 }
        tap("2")
        click(R.id.spaceNotificationButton)
        // The notice button starts an activity whose data is the space policy address.
        assertEquals("https://example.org/space-policy", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun nearbyZonePillLeadsToTheZone() {
        val app = RuntimeEnvironment.getApplication()
        // Location permission and a GPS fix are set before the screen starts, so it can offer a
        // nearby-zone pill.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.1031; longitude = -84.5120 })
        // start is used instead of open, and the test waits for the "2002" pill rather than the
        // location button.
        start(ControllerActivity.ControllerExtras.ControllerType.CREATE_SESSION_CONTROLLER)
        tap("2002")
        at(SessionStep.ENTER_SPACE)
        // Tapping the pill moves to the space step with that zone number filled in.
        assertEquals("2002", text(R.id.zoneText))
    }

    @Test
    fun deniedLocationShowsTheSettingsMessage() {
        open()
        tap("Use my location")
        // Without location permission, the location button leads to the message pointing to
        // Settings.
        until { shows("Location is off for this app. Tap here to allow it in Settings.") == 1 }
    }

    @Test
    fun failedQuoteAndRatesShowTheirMessagesRefreshTriesAgainAndTheZoneCanChange() {
        // Adds a "Two days" shortcut of 2880 minutes (48 hours) to the fifth seeded zone, the zone
        // used below.
        open { it["zones"].asJsonArray[4].asJsonObject["rate"].asJsonObject["shortcuts"].asJsonArray.add(JsonObject().apply { addProperty("label", "Two days"); addProperty("duration", 2880) }) }
        enterZone("4004")
        tap("ABC123", "Two days")
        // Full alpha on the park button is what the test treats as ready to press.
        until { parkButton()?.alpha == 1F }
        parkButton()!!.performClick()
        // The quote request for the two-day shortcut fails with this message.
        until { shows("The request could not be completed.") == 1 }
        // With the server down, the refresh that follows cannot load rates.
        api.server.stop()
        click(R.id.durationEntryRefreshButton)
        until { shows("The rates for this zone could not be loaded.") == 1 }
        // Restarting on the same port lets the app reach the server again, so the next refresh
        // loads the rate details.
        api.server.start(api.port)
        click(R.id.durationEntryRefreshButton)
        until { activity.findViewById<View>(R.id.durationEntryDetailContainer)?.isShown == true }
        // Tapping the zone text asks to change zones; the positive button confirms it and returns
        // to zone entry.
        click(R.id.zoneText)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        at(SessionStep.ENTER_ZONE)
    }

    @Test
    fun withoutACardOneIsAddedBeforePaying() {
        // An empty "cards" array means there is no saved card, so parking must first open the
        // add-card screen.
        open { it.add("cards", JsonArray()) }
        enterZone("2002")
        tap("10")
        until { parkButton()?.alpha == 1F }
        parkButton()!!.performClick()
        until { router().backstack.last().controller is AddCardFragment }
        mapOf(R.id.cardNumberEditText to "4111111111111111", R.id.expirationEditText to "12/30", R.id.cvvCodeEditText to "123",
                R.id.zipCodeEditText to "45202").forEach { (id, value) -> activity.findViewById<TextView>(id).text = value }
        activity.findViewById<LoadingButton>(R.id.saveButton).button.performClick()
        pay()
        until { activity.isFinishing }
    }

    @Test
    fun anExpiredQuoteIsRequotedAndTheThirdSessionAsksForAReview() {
        open()
        // Opens the app's own "parking.db" from the test thread, which is the main thread under
        // Robolectric, so main-thread queries are allowed.
        val stored = Room.databaseBuilder(activity, ParkingDb::class.java, "parking.db").allowMainThreadQueries().build()
        // Two sessions are created on the server and stored locally, so the session paid for below
        // is the third.
        repeat(2) { stored.sessionDao().insert(api.sessions.createSession(api.quotes.requestQuote(TimeSource.now(), 60, 101, 201, null).result().data!!.id, 301).result().data!!) }
        // The test's own database handle is closed so only the app's stays open.
        stored.close()
        enterZone("2002")
        tap("10")
        until { parkButton()?.alpha == 1F }
        parkButton()!!.performClick()
        until { button("Pay") != null }
        // The quote id is kept so the new quote can be told apart from it.
        val expired = screen.viewModel.state.value!!.quote!!.id
        // Setting the shared payment result to QUOTE_EXPIRED sends the screen back to rate entry.
        screen.confirmPaymentSharedViewModel.result.value = ConfirmPaymentResult.QUOTE_EXPIRED
        at(SessionStep.ENTER_RATE)
        until { parkButton()?.alpha == 1F }
        parkButton()!!.performClick()
        // Waits until the rate is entered again and a new quote, with a different id, has replaced
        // the expired one.
        until { screen.viewModel.state.value!!.let { it.rateEntered && it.quote!!.id != expired } }
        pay()
        // After the third session is paid, the review dialog is shown by tag.
        until { activity.supportFragmentManager.findFragmentByTag("APP_REVIEW_DIALOG_FRAGMENT") != null }
    }

    @Test
    fun aGivenZoneIsFixedAndAClosedOneEndsTheScreen() {
        start(ControllerActivity.ControllerExtras.ControllerType.SESSION_DETAIL_CONTROLLER)
        // Opens zone search for zone 103 with the zone fixed.
        Navigator().openZoneSearch(router(), 103, true)
        // The search screen replaces the root, so screen is taken from the backstack here rather
        // than in start.
        until { (router().backstack[0].controller as CreateSessionController).also { screen = it }.viewModel.state.value?.screen == SessionStep.ENTER_SPACE }
        assertTrue(screen.viewModel.isZoneFixed)
        // A second activity on the same server tries zone 104, and that ends the activity.
        start(ControllerActivity.ControllerExtras.ControllerType.SESSION_DETAIL_CONTROLLER)
        Navigator().openZoneSearch(router(), 104, true)
        until { activity.isFinishing }
    }

    @Test
    fun closingTheSpaceListShowsTheNextPage() {
        // Adds 22 spaces numbered B1 to B22, with ids 601 to 622, to zone 103.
        open { seed -> (1..22).forEach { n -> seed["spaces"].asJsonArray.add(JsonObject().apply { addProperty("id", 600 + n); addProperty("zone_id", 103); addProperty("number", "B$n") }) } }
        enterZone("2002")
        tap("More")
        until { shows("More spaces are shown.") == 1 }
        tap("More")
        // 26 counts the 22 added spaces plus those already in the seed; B22, the last one added,
        // must now have a button.
        until { screen.viewModel.state.value!!.spaces!!.size == 26 && button("B22") != null }
    }

    @Test
    fun quickParkConfirmationPaysAndOffersSmsAlerts() {
        // No seed is given, and no activity exists yet, so the server is made here instead of in
        // start.
        api = StandInApi(serverPort = 8089)
        val quote = api.quotes.requestQuote(TimeSource.now(), 60, 101, 201, null).result().data!!
        // The quote is stored locally before the activity starts, so the confirmation can load it
        // by QUOTE_ID.
        Room.databaseBuilder(RuntimeEnvironment.getApplication(), ParkingDb::class.java, "parking.db").allowMainThreadQueries().build().apply { quoteDao().insert(quote) }.close()
        activity = Robolectric.buildActivity(ControllerActivity::class.java, Intent().putExtra("CONTROLLER_KEY", ControllerActivity.ControllerExtras.ControllerType.CONFIRM_PAYMENT_CONTROLLER)
                .putExtra("QUICK_PARK_BUNDLE_KEY", bundleOf("QUOTE_ID" to quote.id, "ZONE_NUMBER" to "1001", "ZONE_NAME" to "Main Street North", "ZONE_SMS_ENABLED" to true))).setup().get()
        until { text(R.id.confirmTotal) == "$2.35" }
        // The zone line joins ZONE_NUMBER and ZONE_NAME from the bundle with " · ".
        assertEquals("1001 · Main Street North", text(R.id.confirmZone))
        pay()
        until { activity.isFinishing }
        // After the activity finishes, its router still holds the PaymentController, so its view
        // model's result can be read.
        val payment = (router().backstack.firstOrNull()?.controller as? PaymentController)?.viewModel
        // With ZONE_SMS_ENABLED true, a successful payment ends with SUCCESS_SHOW_SMS.
        assertEquals(ConfirmPaymentResult.SUCCESS_SHOW_SMS, payment?.result?.value)
    }
}
