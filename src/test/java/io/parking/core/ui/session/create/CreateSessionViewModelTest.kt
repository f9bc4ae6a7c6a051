package io.parking.core.ui.session.create

import android.app.Application
import io.parking.core.data.await
import io.parking.core.data.result
import io.parking.core.utils.TimeSource
import io.parking.core.ui.session.create.CreateSessionViewModel.SessionState.AvailabilityError
import io.parking.core.ui.session.create.CreateSessionViewModel.SessionStep
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The view model's step rules, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CreateSessionViewModelTest {

    private val api = StandInApi()
    private val viewModel = api.viewModel()

    @After
    fun stop() = api.stop()

    /** Runs the call, then waits for a new state at step. */
    private fun step(step: SessionStep, call: CreateSessionViewModel.() -> Unit): CreateSessionViewModel.SessionState {
        val before = viewModel.state.await { true }
        viewModel.call()
        return viewModel.state.await { it !== before && it?.screen == step }
    }

    @Test
    fun zoneNumberFindsNoneOneOrSeveralZones() {
        assertEquals(AvailabilityError.ZONE_NOT_FOUND, step(SessionStep.ENTER_ZONE) { searchZone("9999") }.availabilityError)
        val shared = step(SessionStep.MULTI_ZONE_OPTION) { searchZone("1001") }
        assertEquals(listOf(101L, 102L), shared.zones!!.map { it.id })
        assertTrue(shared.zones is java.util.ArrayList)
        val one = step(SessionStep.CHECK_ZONE_AVAILABILITY) { searchZone("2002") }
        assertEquals(103L, one.zone!!.id)
        assertTrue(!viewModel.isZoneFixed && !one.availabilityLoaded)
    }

    @Test
    fun availabilityLeadsToSpacesVehiclesOrTheClosedError() {
        val closed = step(SessionStep.CHECK_ZONE_AVAILABILITY) { searchZone("3003") }
        val error = step(SessionStep.CHECK_ZONE_AVAILABILITY) { setZone(closed.zone!!) }
        assertEquals(AvailabilityError.ZONE_CLOSED, error.availabilityError)
        assertTrue(error.availabilityLoaded && error.availability!!.notifications!![0].required)
        val spaces = step(SessionStep.CHECK_ZONE_AVAILABILITY) { searchZone("2002") }
        step(SessionStep.FETCH_SPACES) { setZone(spaces.zone!!) }
        val plates = step(SessionStep.CHECK_ZONE_AVAILABILITY) { searchZone("4004") }
        step(SessionStep.FETCH_VEHICLES) { setZone(plates.zone!!) }
    }

    @Test
    fun givenZoneIsFixedAndAnUnknownOneEndsTheScreen() {
        assertEquals(103L, step(SessionStep.CHECK_ZONE_AVAILABILITY) { loadZone(103) }.zone!!.id)
        assertTrue(viewModel.isZoneFixed)
        assertEquals(AvailabilityError.SINGLE_ZONE_NOT_FOUND, step(SessionStep.ENTER_ZONE) { loadZone(1) }.availabilityError)
    }

    @Test
    fun spaceNumberMustExistAndBeOpenBeforeRatesAndQuote() {
        val zone = step(SessionStep.CHECK_ZONE_AVAILABILITY) { loadZone(103) }.zone!!
        step(SessionStep.FETCH_SPACES) { setZone(zone) }
        val entry = step(SessionStep.ENTER_SPACE) { loadSpaces(zone) }
        assertTrue(entry.changeScene && entry.spacesLoaded)
        assertEquals(setOf("1", "2", "10", "A1"), entry.spaces!!.map { it.number }.toSet())
        assertEquals(AvailabilityError.SPACE_NOT_FOUND, step(SessionStep.ENTER_SPACE) { enterSpaceNumber("99") }.availabilityError)
        viewModel.clearError()
        val reserved = step(SessionStep.CHECK_SPACE_AVAILABILITY) { enterSpaceNumber("A1") }.space!!
        assertEquals(AvailabilityError.SPACE_CLOSED, step(SessionStep.ENTER_SPACE) { setSpace(reserved) }.availabilityError)
        viewModel.clearError()
        val space = step(SessionStep.CHECK_SPACE_AVAILABILITY) { enterSpaceNumber("1") }.space!!
        step(SessionStep.FETCH_RATES) { setSpace(space) }
        assertTrue(step(SessionStep.ENTER_RATE) { reloadRates() }.rate!!.isShortcutsOnly)
        step(SessionStep.FETCH_QUOTE) { confirm() }
        val refused = step(SessionStep.ENTER_RATE_QUOTE_EXPIRED) { fetchQuote(17) }
        assertEquals(AvailabilityError.FETCH_QUOTE_FAILED, refused.availabilityError)
        assertEquals("BAD_REQUEST", refused.quoteErrorType)
        assertEquals(12.25F, step(SessionStep.QUOTE_RECEIVED) { fetchQuote(60 * 4) }.quote!!.total)
    }

    @Test
    fun vehicleRatesCardAndConfirmation() {
        val zone = step(SessionStep.CHECK_ZONE_AVAILABILITY) { loadZone(101) }.zone!!
        step(SessionStep.FETCH_VEHICLES) { setZone(zone) }
        val vehicles = step(SessionStep.ENTER_VEHICLE) { loadVehicles(zone) }.vehicles!!
        assertEquals("ABC123", vehicles.single().licensePlateNumber)
        step(SessionStep.FETCH_RATES) { setVehicle(vehicles[0]) }
        step(SessionStep.ENTER_RATE) { reloadRates() }
        step(SessionStep.QUOTE_RECEIVED) { fetchQuote(60) }
        assertTrue(step(SessionStep.CARD_FETCHED) { confirmCard() }.cardLoaded)
        val shown = step(SessionStep.ENTER_RATE) { onConfirmationShown() }
        assertTrue(shown.rateEntered && shown.quote != null)
        assertEquals(AvailabilityError.FETCH_RATES_FAILED, step(SessionStep.ENTER_RATE_QUOTE_EXPIRED) {
            setVehicle(vehicles[0]); selectZone(zone.copy(id = 1)); reloadRates()
        }.availabilityError)
    }

    @Test
    fun recentZonesAndTheHintFollowTheStoredSessions() {
        val quote = api.quotes.requestQuote(TimeSource.now(), 60, 101, 201, null).result().data!!
        api.sessions.createSession(quote.id, 301).result()
        assertEquals(1, viewModel.sessionCount.await { it == 1 })
        val entry = step(SessionStep.ENTER_ZONE) { loadNearbyZones(); setLocation(null) }
        assertEquals(listOf(101L), viewModel.state.await { it?.recentZones?.isNotEmpty() == true }.recentZones!!.map { it.id })
        assertEquals(emptyList<Any>(), entry.nearbyZones)
        assertTrue(viewModel.shouldShowRatePickerHint(2) && !viewModel.shouldShowRatePickerHint(3))
    }
}
