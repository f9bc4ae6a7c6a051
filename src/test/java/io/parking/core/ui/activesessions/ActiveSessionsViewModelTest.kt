/*
 * Runs ActiveSessionsViewModel over the app's real session and quote repositories, wired here by
 * hand. Every AppExecutors slot runs tasks inline, and Room is an in-memory database whose query
 * and transaction executors are also inline, so executor and database work happens on the calling
 * thread. HTTP goes to a ParkingApiServer on the port that start() returns. States are read by
 * waiting on stateLiveData for one that matches a predicate.
 */
package io.parking.core.ui.activesessions

import android.app.Application
import androidx.room.Room
import io.parking.core.data.AppExecutors
import io.parking.core.data.api.ApiClient
import io.parking.core.data.api.AuthorizationEvents
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.signInDriver
import io.parking.core.data.await
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.result
import io.parking.core.data.session.ActiveSessionNotificationService
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.SessionService
import io.parking.core.settings.AppSettingsRepository
import io.parking.core.settings.RemoteConfigSettingsProvider
import io.parking.core.data.TestSchedulerPool
import io.parking.core.ui.activesessions.ActiveSessionsViewModel.ActiveSessionsState
import io.parking.core.ui.activesessions.ActiveSessionsViewModel.ActiveSessionsState.SessionsUiAction
import io.parking.stub.ParkingApiServer
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.jakewharton.threetenabp.AndroidThreeTen
import java.util.concurrent.Executor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.threeten.bp.OffsetDateTime

/** The sessions page's view model over the app's repositories, against the stand-in API with a signed-in driver. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ActiveSessionsViewModelTest {

    private val server = ParkingApiServer()
    /**
     * ThreeTenABP has to be initialised with the application before any OffsetDateTime is used, or
     * its time-zone rules are missing.
     */
    private val app = RuntimeEnvironment.getApplication().also { AndroidThreeTen.init(it) }
    /**
     * Runs each task on the calling thread; filling all three AppExecutors slots with it makes
     * repository work synchronous.
     */
    private val direct = Executor { it.run() }
    private val executors = AppExecutors(direct, direct, direct)
    /**
     * allowMainThreadQueries is needed because the test calls the DAO on its own thread, as the
     * insert in the first test does.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, ParkingDb::class.java).allowMainThreadQueries()
        .setQueryExecutor(direct).setTransactionExecutor(direct).build()
    private val tokens = TokenRepository(app.getSharedPreferences("tokens", 0))
    /**
     * server.start() without a port gives back the port it bound, which becomes the base URL.
     */
    private val retrofit = ApiClient.create("http://127.0.0.1:${server.start()}/", tokens, AuthorizationEvents())
    private val sessions = SessionRepository(executors, db.sessionDao(), retrofit.create(SessionService::class.java))
    private val quotes = QuoteRepository(db.quoteDao(), retrofit.create(QuoteService::class.java), executors, sessions)
    private val settings = AppSettingsRepository(TestSchedulerPool(), RemoteConfigSettingsProvider(FirebaseRemoteConfig.getInstance()))
    private val viewModel = ActiveSessionsViewModel(app, sessions, quotes, settings)

    @After
    fun stop() = server.stop()

    private fun signIn() = signInDriver(retrofit, tokens)

    /** Pays a quote for an hour in zone 1001 with the driver's vehicle and card, as confirm payment does. */
    private fun park(): Session {
        // data!! fails the test if the quote request produced no quote.
        val quote = quotes.requestQuote(OffsetDateTime.now(), 60, 101, 201, null).result().data!!
        return sessions.createSession(quote.id, 301).result().data!!
    }

    /**
     * Null values are skipped, so each caller only describes the state it is waiting for.
     */
    private fun state(done: (ActiveSessionsState) -> Boolean) = viewModel.stateLiveData.await { it != null && done(it) }

    @Test
    fun endedStoredSessionsAreOfferedForQuickParkOutsideDisabledZones() {
        signIn()
        val active = park()
        // Row 9 ran from three to two hours before the live session started, so it is stored on
        // the device as already ended.
        db.sessionDao().insert(active.copy(id = 9, startTime = active.startTime.minusHours(3), endTime = active.startTime.minusHours(2)))

        viewModel.loadSessions()
        // Only the server's live session is listed once loading ends; the ended row 9 is not among
        // the active sessions.
        assertEquals(listOf(active.id), state { !it.isLoading && it.sessions != null }.sessions!!.map { it.id })
        // With a disabled-zone list of one empty string nothing is excluded, so the ended row 9 is
        // offered.
        assertEquals(listOf(9L), viewModel.getQuickParkSessions(listOf("")).map { it.id })
        // Listing "101" as disabled removes the only candidate.
        assertEquals(listOf<Session>(), viewModel.getQuickParkSessions(listOf("101")))
        // Loading sessions must also start the notification service, which is the next service the
        // shadow application recorded.
        assertEquals(ActiveSessionNotificationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun failuresBecomeActions() {
        // There has been no sign-in yet, so the load fails and ends as SESSIONS_UNAVAILABLE once
        // loading is over.
        viewModel.loadSessions()
        assertEquals(SessionsUiAction.SESSIONS_UNAVAILABLE, state { !it.isLoading }.action)
        signIn()
        val session = park()

        // A session with neither space nor vehicle cannot be quick-parked.
        viewModel.quickPark(session.copy(space = null, vehicle = null))
        assertEquals(SessionsUiAction.QUICK_PARK_UNAVAILABLE, state { true }.action)
        // Zone id 104 without the single type: the quote fails, and the failure comes back as a
        // QUOTE_REQUEST action carrying the server's error code.
        viewModel.quickPark(session.copy(zone = session.zone.copy(id = 104, number = "3003")))
        val closed = state { it.action == SessionsUiAction.QUOTE_REQUEST }
        assertEquals("ZONE_CLOSED", closed.quoteError)
        // Clears the action so the next wait cannot match the state left over from the previous
        // attempt.
        viewModel.clearAction()
        // The same closed zone typed single gets its own action, carrying the zone number for the
        // message.
        viewModel.quickPark(session.copy(zone = session.zone.copy(id = 104, number = "3003", type = "single")))
        assertEquals("3003", state { it.action == SessionsUiAction.SINGLE_ZONE_CLOSED }.zoneNumber)
        // No quote id is kept from the failed attempts.
        assertTrue(viewModel.stateLiveData.value!!.quoteId == null)
    }
}
