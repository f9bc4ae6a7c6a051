/*
 * Runs the active-sessions page of PagerActivity end to end under Robolectric, against a
 * ParkingApiServer started on port 8089, with the driver signed in through the test's own
 * ApiClient and the "tokens" preferences. Each test first creates sessions on the server with
 * park(), then builds the activity with openSessionsPage(). It then pumps the main looper with
 * until() while polling the view tree through all(), texts() and card(). Payments leave the page
 * for ControllerActivity; payOnConfirmScreen() builds that activity from the captured intent and
 * drives it until it finishes. The server is stopped after each test.
 */
package io.parking.core.ui.activesessions

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ViewIds
import io.parking.core.data.api.ApiClient
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.api.AuthorizationEvents
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.signInDriver
import io.parking.core.data.await
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.quote.CalculationOption
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.session.ActiveSessionNotificationService
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionService
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.active_session.ActiveSession
import io.parking.stub.ParkingApiServer
import io.reactivex.subjects.PublishSubject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.threeten.bp.OffsetDateTime
import java.time.Duration
import io.parking.core.ui.viewsOf

/** The sessions page in the pager, as the app starts it, against the stand-in API on the API setting's port. */
@RunWith(RobolectricTestRunner::class)
class ActiveSessionsFragmentTest {

    private val server = ParkingApiServer().apply { start(8089) }
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Backed by the "tokens" preferences file, the same file loadErrorShowsItsMessage writes a
     * token into directly.
     */
    private val tokens = TokenRepository(app.getSharedPreferences("tokens", 0))
    /**
     * Uses ApiClient.baseUrl(app) rather than a written-out address, so the test's own calls
     * resolve their address the same way the activity's do.
     */
    private val api = ApiClient.create(ApiClient.baseUrl(app), tokens, AuthorizationEvents())
    private val sessions = api.create(SessionService::class.java)
    /**
     * Assigned only in openSessionsPage(), so all(), texts(), card() and until()'s timeout message
     * must not run before the page is opened.
     */
    private lateinit var activity: PagerActivity

    @After
    fun stop() = server.stop()

    private fun signIn() = signInDriver(api, tokens)

    /** A paid session in zone 1001 for the driver's car, from [start]. */
    private fun park(start: OffsetDateTime = OffsetDateTime.now(), minutes: Long = 60): Session {
        val body = QuoteService.RequestBody(101, 201, null, null, start, minutes, CalculationOption.DefaultOption)
        // A session is created from a quote id, so the quote has to be fetched first; the !! on
        // body fails the test if the server sent none.
        val quote = api.create(QuoteService::class.java).getQuote(body).await { it != null }.body!!
        // The returned session's endTime and total are the baselines that later assertions compare
        // the server's stored values against.
        return sessions.createSession(SessionService.PaymentBody(quote.id, 301, null)).await { it != null }.body!!
    }

    /**
     * Reads what the server stored, not what the page shows, so payment assertions do not depend
     * on the page having refreshed.
     */
    private fun serverSessions() = sessions.getActiveSessions().await { it != null }.body!!

    /**
     * Searches only the activity window's decor view, so a view shown in a separate window is
     * never found.
     */
    private fun <T : View> all(type: Class<T>): List<T> = viewsOf(type, activity.window.decorView)

    /**
     * isShown needs the view and all its ancestors to be visible, so text in hidden views never
     * satisfies a texts() check.
     */
    private fun texts() = all(TextView::class.java).filter { it.isShown }.map { it.text.toString() }

    /** Runs the main loop (clock, network answers, layout) until [done]. */
    private fun until(done: () -> Boolean) {
        // The deadline is in wall-clock time, because idleFor only moves the looper's own clock
        // and cannot bound real waiting.
        val end = System.currentTimeMillis() + 8000
        while (!done()) {
            // Checked before each step; on timeout, the message lists the visible texts, showing
            // where the page stalled.
            check(System.currentTimeMillis() < end) { "timed out; showing ${texts()}" }
            // Moves the looper clock 100 ms forward and runs whatever became due, which is what
            // drives the countdown and posted callbacks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Real sleep lets work on other threads post its results to the main looper before the
            // next step.
            Thread.sleep(10)
        }
    }

    private fun openSessionsPage() {
        // setup() takes the activity through create, start and resume, so the pager and its
        // fragments exist before showScreen is called.
        activity = Robolectric.buildActivity(PagerActivity::class.java).setup().get()
        activity.showScreen(PagerActivity.Screen.ACTIVE_SESSION)
    }

    /**
     * single() throws when the page shows no card or several, so this is only valid once exactly
     * one session is listed.
     */
    private fun card() = all(ActiveSession::class.java).single()

    /**
     * A missing id fails with a NullPointerException, because the result is used without a null
     * check.
     */
    private fun ActiveSession.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Pays the quote the page asked for on the confirm-payment screen it opened. */
    private fun payOnConfirmScreen() {
        var intent: Intent? = null
        // nextStartedActivity removes the intent from the shadow's queue, so the first non-null
        // one must be kept as it is read.
        until { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        // The CONTROLLER_KEY extra has to name the confirm-payment controller, so a different
        // started screen fails here instead of later.
        assertEquals(ControllerActivity.ControllerExtras.ControllerType.CONFIRM_PAYMENT_CONTROLLER, intent!!.getSerializableExtra("CONTROLLER_KEY"))
        // Robolectric records the started intent but does not launch it, so the test builds the
        // confirm activity from that intent itself.
        val confirm = Robolectric.buildActivity(ControllerActivity::class.java, intent).setup().get()
        val pay = confirm.findViewById<LoadingButton>(R.id.confirmPayButton)
        // Pays only once the card field has text, so the click does not land on a screen that is
        // still loading.
        until { confirm.findViewById<TextView>(R.id.confirmCard).text.isNotEmpty() }
        // The click goes to the inner button exposed by LoadingButton.
        pay.button.performClick()
        // The confirm activity finishing is taken as the payment having completed.
        until { confirm.isFinishing }
    }

    @Test
    fun activeSessionCountsDownAndAddTimeMovesItsEnd() {
        signIn()
        val session = park()
        openSessionsPage()
        // Both conditions are needed: card() throws while no card exists, and the caption may
        // still be empty before the first tick.
        until { all(ActiveSession::class.java).isNotEmpty() && card().text(ViewIds.timerCaption).isNotEmpty() }

        assertEquals("Zone 1001", card().text(ViewIds.zone))
        assertEquals("Blue car", card().text(ViewIds.spaceVehicle))
        val caption = card().text(ViewIds.timerCaption)
        // An hour-long session seen moments after it started reads 0:59:ss, or exactly 1:00:00 if
        // no whole second has passed yet.
        assertTrue(caption, caption.startsWith("0:59:") || caption == "1:00:00")
        // A changed caption shows that the countdown advances with the looper clock.
        until { card().text(ViewIds.timerCaption) != caption }

        // Kept so the wait below can tell when the card shows a new end time.
        val end = card().text(ViewIds.endTime)
        card().findViewById<View>(ViewIds.addTime).performClick()
        // The add-time panel counts as open once its confirm button exists.
        until { activity.findViewById<View>(R.id.addTimeConfirm) != null }
        activity.findViewById<View>(R.id.addTimePlus).performClick()
        activity.findViewById<View>(R.id.addTimeConfirm).performClick()
        payOnConfirmScreen()

        // Compared as instants so that a differing offset in the two parsed times cannot matter;
        // one plus press and a confirm must move the end by exactly 75 minutes.
        assertEquals(session.endTime.plusMinutes(75).toInstant(), serverSessions().single().endTime.toInstant())
        // The server has already changed at this point, but the card only catches up after the
        // page reloads, so this is waited for.
        until { card().text(ViewIds.endTime) != end }
    }

    @Test
    fun quickParkStartsASessionForARecentZoneAndPaymentResultsShow() {
        signIn()
        // Started two hours ago and lasts the default 60 minutes, so it has already ended when the
        // page loads.
        val ended = park(OffsetDateTime.now().minusHours(2))
        // Two live sessions, so the quick-park payment below becomes the third.
        repeat(2) { park() }
        // Stores the ended session in the app's database off the main thread; join() makes sure
        // the row exists before the page opens, and the handle is closed afterwards.
        Thread { ParkingDb.create(app).apply { sessionDao().insert(ended) }.close() }.apply { start() }.join()
        openSessionsPage()
        // "Park again" appearing shows that the quick-park section has rendered.
        until { texts().contains("Park again") }
        // The quick-park card must show the ended session's zone, its vehicle with the plate, and
        // its one-hour length.
        assertTrue(texts().containsAll(listOf("Quick park", "Zone 1001", "Blue car · ABC123", "1 h 0 min")))

        activity.findViewById<View>(R.id.quickParkButton).performClick()
        payOnConfirmScreen()

        // Two live sessions plus the quick-park one; the ended session is not active, so it is not
        // counted.
        assertEquals(3, serverSessions().size)
        // The device's third session asks for an app review, over the sessions page.
        until { texts().contains(app.getString(R.string.title_app_review)) }
    }

    @Test
    fun quickParkInAClosedSingleZoneTellsWhyOnce() {
        signIn()
        val ended = park(OffsetDateTime.now().minusHours(2))
        // A device-only copy of the session moved to zone id 104, number 3003, of type single; the
        // view-model test shows that a quote for zone 104 fails with ZONE_CLOSED.
        val closed = ended.copy(zone = ended.zone.copy(id = 104, number = "3003", type = "single"))
        Thread { ParkingDb.create(app).apply { sessionDao().insert(closed) }.close() }.apply { start() }.join()
        openSessionsPage()
        until { texts().contains("Park again") }
        activity.findViewById<View>(R.id.quickParkButton).performClick()
        // The closed-zone case has to end with the friendly message shown as a toast.
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_zone_closed_friendly_message) }
        val page = activity.supportFragmentManager.fragments.filterIsInstance<ActiveSessionsFragment>().single()
        // After the toast the action is back to NONE, so observing the state again does not repeat
        // the message.
        assertEquals(ActiveSessionsViewModel.ActiveSessionsState.SessionsUiAction.NONE, page.viewModel.stateLiveData.value!!.action)
    }

    @Test
    fun aCardBoundAgainFollowsOnlyItsNewSession() {
        signIn()
        var clocks = 0
        // doOnSubscribe adds one and doOnDispose takes one away, so clocks is the number of live
        // subscriptions to the tick source.
        val ticks = PublishSubject.create<OffsetDateTime>().doOnSubscribe { clocks++ }.doOnDispose { clocks-- }
        // Built directly, outside any page, with its own tick and click subjects, so only the
        // card's binding is under test.
        val card = ActiveSession(app).apply { setLocationPhrase("Zone"); setClockTicks(ticks); setClickSubject(PublishSubject.create()) }
        // Binds and subscribes twice in a row, first to a 60-minute session and then to a
        // 30-minute one.
        listOf(park(), park(minutes = 30)).forEach { card.setSession(it); card.subscribe() }
        // Exactly one live subscription means that binding the second session released the first
        // session's clock.
        assertEquals(1, clocks)
    }

    @Test
    fun validationCodeAppliesToAnActiveSession() {
        signIn()
        val session = park()
        openSessionsPage()
        until { all(ActiveSession::class.java).isNotEmpty() && card().text(ViewIds.timerCaption).isNotEmpty() }
        card().findViewById<View>(ViewIds.addTime).performClick()
        until { activity.findViewById<View>(R.id.validationCode) != null }
        // The assertion below expects this code to halve the session's total.
        activity.findViewById<EditText>(R.id.validationCode).setText("HALFOFF")
        activity.findViewById<View>(R.id.validationCodeApply).performClick()

        until { ShadowToast.getTextOfLatestToast() == "Validation code applied" }
        // Floats are compared with a 0.01 tolerance; for example, a total of 3.00 must become
        // 1.50.
        assertEquals(session.total / 2, serverSessions().single().total, 0.01F)
    }

    @Test
    fun emptyListOffersFindParking() {
        signIn()
        // There is no park() call, so the driver has no active sessions and the page shows its
        // empty state.
        openSessionsPage()
        until { texts().contains("You have no active parking sessions. Find a zone and park with City Parking.") }

        activity.findViewById<View>(R.id.emptyFindParking).performClick()
        // The pager's page index for a screen is its ordinal in PagerActivity.Screen.
        assertEquals(PagerActivity.Screen.FIND_PARKING.ordinal, activity.findViewById<ViewPager>(R.id.pager).currentItem)
    }

    @Test
    fun loadErrorShowsItsMessage() {
        // A token the server no longer knows, and none to refresh it with.
        app.getSharedPreferences("tokens", 0).edit().putString("access_token", "stale").commit()
        // There is no signIn() here, so the only token on hand is the stale one written above.
        openSessionsPage()
        // Any toast ends the wait; the assertion then requires it to be the sessions-unavailable
        // text.
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.sessions_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notificationServiceWarnsBeforeASessionEnds() {
        signIn()
        // Started ten minutes ago for fifteen, so about five minutes remain when the service
        // starts.
        park(OffsetDateTime.now().minusMinutes(10), 15)
        // startCommand(0, 1) delivers a start with no flags and start id 1, the way the system
        // does after startService.
        val service = Robolectric.buildService(ActiveSessionNotificationService::class.java).create().startCommand(0, 1).get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        until { notifications.allNotifications.isNotEmpty() }

        val text = shadowOf(notifications.allNotifications.single()).contentText.toString()
        assertTrue(text, text.startsWith("Your session in Zone 1001 ends at "))
        // An UNAUTHORIZED event on the service's own provider must make the service stop itself;
        // isStoppedBySelf records a call to stopSelf.
        service.authorizationEventProvider.push(AuthorizationEventProvider.Event.UNAUTHORIZED)
        until { shadowOf(service).isStoppedBySelf }
    }
}
