/*
 * Calls CreateSessionViewModel methods directly, with no screen, and checks the step, errors and
 * lists each call leads to, using the view model that api.viewModel() builds on the server. step
 * takes the current state, runs the call, then waits for a different state object at the wanted
 * step. Because of this, an earlier state already at that step never passes the wait.
 */
package io.parking.core.ui.session.create

import android.app.Application
import io.parking.core.data.await
import io.parking.core.data.result
import io.parking.core.ui.session.create.CreateSessionViewModel.SessionState.AvailabilityError
import io.parking.core.ui.session.create.CreateSessionViewModel.SessionStep
import io.parking.core.utils.TimeSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The view model's step rules that the screen does not show, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CreateSessionViewModelTest {

    /**
     * Each test instance gets its own server and view model; the server is stopped after each
     * test.
     */
    private val api = StandInApi()
    private val viewModel = api.viewModel()

    @After
    fun stop() = api.stop()

    /** Runs the call, then waits for a new state at step. */
    private fun step(step: SessionStep, call: CreateSessionViewModel.() -> Unit): CreateSessionViewModel.SessionState {
        // Takes whatever state is current, as the baseline for the identity check below.
        val before = viewModel.state.await { true }
        viewModel.call()
        // Uses identity (!==), so even an equal but newly emitted state counts as new.
        return viewModel.state.await { it !== before && it?.screen == step }
    }

    @Test
    fun sharedNumbersAClosedZoneAndARefusedQuote() {
        // A number shared by several zones yields the list of zones for the user to pick from.
        assertTrue(step(SessionStep.MULTI_ZONE_OPTION) { searchZone("1001") }.zones is java.util.ArrayList)
        val closed = step(SessionStep.CHECK_ZONE_AVAILABILITY) { searchZone("3003") }.zone!!
        val error = step(SessionStep.CHECK_ZONE_AVAILABILITY) { setZone(closed) }
        // Setting the closed zone loads availability, which reports ZONE_CLOSED.
        assertTrue(error.availabilityLoaded && error.availabilityError == AvailabilityError.ZONE_CLOSED)
        val zone = step(SessionStep.CHECK_ZONE_AVAILABILITY) { loadZone(103) }.zone!!
        // Loading a zone by id marks it fixed.
        assertTrue(viewModel.isZoneFixed)
        step(SessionStep.FETCH_SPACES) { setZone(zone) }
        val space = step(SessionStep.CHECK_SPACE_AVAILABILITY) { enterSpaceNumber("1") }.space!!
        step(SessionStep.FETCH_RATES) { setSpace(space) }
        step(SessionStep.ENTER_RATE) { reloadRates() }
        // The server refuses the quote with BAD_REQUEST, and the step becomes
        // ENTER_RATE_QUOTE_EXPIRED.
        val refused = step(SessionStep.ENTER_RATE_QUOTE_EXPIRED) { confirm(); fetchQuote(17) }
        assertEquals(AvailabilityError.FETCH_QUOTE_FAILED, refused.availabilityError)
        assertEquals("BAD_REQUEST", refused.quoteErrorType)
        // An id with no zone goes back to zone entry with SINGLE_ZONE_NOT_FOUND.
        assertEquals(AvailabilityError.SINGLE_ZONE_NOT_FOUND, step(SessionStep.ENTER_ZONE) { loadZone(1) }.availabilityError)
    }

    @Test
    fun recentZonesAndTheHintFollowTheStoredSessions() {
        val quote = api.quotes.requestQuote(TimeSource.now(), 60, 101, 201, null).result().data!!
        api.sessions.createSession(quote.id, 301).result()
        // The session made on the server shows up in the view model's session count.
        assertEquals(1, viewModel.sessionCount.await { it == 1 })
        // With a null location, zone entry has no nearby zones.
        val entry = step(SessionStep.ENTER_ZONE) { loadNearbyZones(); setLocation(null) }
        // The recent zone id 101 is the value passed to requestQuote above.
        assertEquals(listOf(101L), viewModel.state.await { it?.recentZones?.isNotEmpty() == true }.recentZones!!.map { it.id })
        assertEquals(emptyList<Any>(), entry.nearbyZones)
        // The rate-picker hint is shown at a count of 2 but not at 3.
        assertTrue(viewModel.shouldShowRatePickerHint(2) && !viewModel.shouldShowRatePickerHint(3))
    }
}
