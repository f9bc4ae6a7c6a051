/*
 * Drives the flow from choosing a zone to paying, all as a single SessionState held in a
 * MediatorLiveData. Public calls build the next state with copy and publish it through go.
 * Repository answers arrive through load, which follows one LiveData until it leaves LOADING and
 * then lets it go. Nearby and recent zones live in fields outside the state, so zoneEntry can
 * build a fresh state that still carries them. The steps named FETCH_ only tell the screen which
 * call to make next; this class starts no request by itself.
 */
package io.parking.core.ui.session.create

import android.content.Context
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.rate.Rate
import io.parking.core.data.rate.RateRepository
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.space.Space
import io.parking.core.data.space.SpaceAvailability
import io.parking.core.data.space.SpaceRepository
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.vehicle.VehicleRepository
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneAvailability
import io.parking.core.data.zone.ZoneRepository
import io.parking.core.ui.util.DefaultStrings
import io.parking.core.utils.TimeSource
import javax.inject.Inject

/**
 * The steps from a zone number to a quote to pay, as one state the screen follows. Each call
 * asks a repository and moves the state on with the answer.
 */
class CreateSessionViewModel @Inject constructor(
    private val zoneRepository: ZoneRepository,
    private val spaceRepository: SpaceRepository,
    private val rateRepository: RateRepository,
    private val quoteRepository: QuoteRepository,
    private val vehicleRepository: VehicleRepository,
    private val cardRepository: CardRepository,
    private val sessionRepository: SessionRepository
) : ViewModel() {

    /**
     * Steps in rough flow order. Each new state is stamped with one step by go. They are set by
     * these calls: setLocationPermission gives LOAD_ZONE_CONFIGURATION. loadNearbyZones and
     * clearZone give ENTER_ZONE. searchZone with several matches gives MULTI_ZONE_OPTION.
     * selectZone gives CHECK_ZONE_AVAILABILITY. setZone, when the zone is open, gives FETCH_SPACES
     * or FETCH_VEHICLES. loadSpaces gives ENTER_SPACE. setSpace and setVehicle give FETCH_RATES.
     * confirm gives FETCH_QUOTE. confirmCard gives CARD_FETCHED.
     */
    enum class SessionStep {
        LOAD_ZONE_CONFIGURATION, ENTER_ZONE, MULTI_ZONE_OPTION, CHECK_ZONE_AVAILABILITY, FETCH_SPACES, FETCH_VEHICLES,
        ENTER_SPACE, CHECK_SPACE_AVAILABILITY, ENTER_VEHICLE, FETCH_RATES, ENTER_RATE, ENTER_RATE_QUOTE_EXPIRED,
        FETCH_QUOTE, QUOTE_RECEIVED, CARD_FETCHED
    }

    /**
     * changeScene asks the screen to show the step's scene afresh; the loaded flags say a request
     * of that step has been answered.
     */
    data class SessionState(
        val screen: SessionStep = SessionStep.LOAD_ZONE_CONFIGURATION,
        val changeScene: Boolean = false,
        val isLoading: Boolean = false,
        val nearbyZones: List<Zone>? = null,
        val recentZones: List<Zone>? = null,
        val locationEnabled: Boolean = false,
        val zones: List<Zone>? = null,
        val zone: Zone? = null,
        val zoneLoaded: Boolean = false,
        val availability: ZoneAvailability? = null,
        val availabilityLoaded: Boolean = false,
        val spaces: List<Space>? = null,
        val spacesLoaded: Boolean = false,
        val spacesShown: Boolean = false,
        val allSpacesShown: Boolean = false,
        val space: Space? = null,
        val spaceAvailability: SpaceAvailability? = null,
        val spaceAvailable: Boolean = false,
        val vehicles: List<Vehicle>? = null,
        val vehiclesLoaded: Boolean = false,
        val vehicle: Vehicle? = null,
        val rate: Rate? = null,
        val ratesLoaded: Boolean = false,
        val rateEntered: Boolean = false,
        val quote: Quote? = null,
        val quoteLoaded: Boolean = false,
        val cardLoaded: Boolean = false,
        val availabilityError: AvailabilityError = AvailabilityError.NONE,
        val quoteErrorType: String? = null,
        val keepEntryText: Boolean = false
    ) {
        /**
         * ZONE_CLOSED and ZONE_NOT_FOUND come from setZone and searchZone. SINGLE_ZONE_NOT_FOUND
         * comes from loadZone, SPACE_NOT_FOUND from enterSpaceNumber, and SPACE_CLOSED from
         * setSpace. The two FAILED values come from reloadRates and fetchQuote. Because go copies
         * the state along, an error stays in every following state until clearError or a
         * zoneEntry-based step puts NONE back.
         */
        enum class AvailabilityError {
            NONE, ZONE_CLOSED, ZONE_NOT_FOUND, SPACE_CLOSED, SPACE_NOT_FOUND, SINGLE_ZONE_NOT_FOUND, FETCH_RATES_FAILED, FETCH_QUOTE_FAILED
        }
    }

    interface PaymentMethodListener

    /**
     * Starts with a default SessionState, so current never meets null. go writes it with setValue,
     * so every call must run on the main thread.
     */
    val state = MediatorLiveData<SessionState>().apply { value = SessionState() }

    /**
     * A zone handed in by id is the session's zone: it cannot be changed.
     */
    var isZoneFixed = false
        /**
         * Only loadZone sets it, and nothing here turns it back to false.
         */
        private set

    /**
     * The sessions stored on this device.
     */
    private val sessions = sessionRepository.dao.getAll()

    /**
     * Follows the size of the stored sessions list. As a map of a LiveData, it only updates while
     * something observes it.
     */
    val sessionCount: LiveData<Int> = sessions.map { it.size }

    /**
     * Never null: state is created with a value, and go only writes non-null states.
     */
    private val current: SessionState
        get() = state.value!!

    /**
     * Null means not yet known, while an empty list means there are none. These fields survive
     * zoneEntry resets. locationEnabled only ever turns true, after a location answer.
     */
    private var nearbyZones: List<Zone>? = null
    private var recentZones: List<Zone>? = null
    private var locationEnabled = false

    /**
     * Recent zones are those of the sessions stored on this device.
     */
    init {
        // Runs only while state is observed, because a MediatorLiveData follows its sources only
        // then. Each zone keeps the order and first occurrence of its id: sessions in zones with
        // ids 5, 7, 5 give recent zones 5, 7. A null list gives no recent zones.
        state.addSource(sessions) { stored ->
            recentZones = stored.orEmpty().map { it.zone }.distinctBy { it.id }
            showZoneLists()
        }
    }

    /**
     * Worked numbers: 0 to 2 gives true, 3 or more gives false.
     */
    fun shouldShowRatePickerHint(count: Int) = count < HINT_SESSION_COUNT

    fun zoneTypeName(context: Context): String = context.getString(R.string.zone_type_name)

    fun setLocationPermission(granted: Boolean) {
        // A refusal changes nothing. A grant restamps the current state with
        // LOAD_ZONE_CONFIGURATION and clears changeScene.
        if (granted) go(SessionStep.LOAD_ZONE_CONFIGURATION)
    }

    fun loadNearbyZones() {
        // Throws away every choice made so far and keeps only the zone lists. changeScene true
        // asks the screen for a fresh scene. resetZone is this same call.
        go(SessionStep.ENTER_ZONE, true, zoneEntry())
    }

    /**
     * Without a location there are no nearby zones.
     */
    fun setLocation(location: Location?) {
        if (location == null) {
            nearbyZones = emptyList()
            showZoneLists()
        } else {
            // Any answer, an error included, replaces the nearby zones and sets locationEnabled.
            // Missing data counts as no nearby zones.
            load(zoneRepository.getNearbyZones(location)) {
                nearbyZones = it.data.orEmpty()
                locationEnabled = true
                showZoneLists()
            }
        }
    }

    fun loadZone(zoneId: Long) {
        // Set before the answer comes, so it stays true even when the id matches no zone.
        isZoneFixed = true
        load(zoneRepository.getZoneById(zoneId)) { resource ->
            resource.data?.let { selectZone(it) } ?: error(SessionStep.ENTER_ZONE, SessionState.AvailabilityError.SINGLE_ZONE_NOT_FOUND)
        }
    }

    /**
     * One zone with the number is chosen; several are offered to choose from.
     */
    fun searchZone(number: String) {
        load(zoneRepository.getZoneByNumber(number)) { resource ->
            val zones = resource.data.orEmpty()
            // An error answer has no data and so lands in the zero case. Two zones with number
            // "12" give MULTI_ZONE_OPTION with both of them, copied into an ArrayList.
            when (zones.size) {
                0 -> error(SessionStep.ENTER_ZONE, SessionState.AvailabilityError.ZONE_NOT_FOUND)
                1 -> selectZone(zones[0])
                else -> go(SessionStep.MULTI_ZONE_OPTION, next = current.copy(zones = ArrayList(zones)))
            }
        }
    }

    fun selectZone(zone: Zone) {
        // Starts from zoneEntry, so the space, vehicle, rate, quote and any error from an earlier
        // zone are all dropped. changeScene stays false.
        go(SessionStep.CHECK_ZONE_AVAILABILITY, next = zoneEntry().copy(zone = zone, zoneLoaded = true))
    }

    fun resetZone() {
        loadNearbyZones()
    }

    fun clearZone() {
        // Same as loadNearbyZones, except that it does not ask for a fresh scene.
        go(SessionStep.ENTER_ZONE, next = zoneEntry())
    }

    /**
     * An open zone goes on to its spaces when it parks by space, else to the user's vehicles.
     */
    fun setZone(zone: Zone) {
        load(zoneRepository.getZoneAvailability(zone.id)) { resource ->
            val availability = resource.data
            // Uses the zone passed in, not the state's zone, for both the request and the type
            // test. A closed zone stays on CHECK_ZONE_AVAILABILITY with ZONE_CLOSED. No answer
            // data counts as ZONE_NOT_FOUND.
            when {
                availability == null -> error(SessionStep.ENTER_ZONE, SessionState.AvailabilityError.ZONE_NOT_FOUND)
                !availability.isOpen -> go(SessionStep.CHECK_ZONE_AVAILABILITY, next = current.copy(availability = availability, availabilityLoaded = true,
                        availabilityError = SessionState.AvailabilityError.ZONE_CLOSED))
                else -> go(if (zone.type == SPACE_ZONE_TYPE) SessionStep.FETCH_SPACES else SessionStep.FETCH_VEHICLES,
                        next = current.copy(availability = availability, availabilityLoaded = true))
            }
        }
    }

    fun loadSpaces(zone: Zone) {
        // A failed answer still moves on, with spaces null and spacesLoaded true.
        load(spaceRepository.getSpaces(zone.id)) { go(SessionStep.ENTER_SPACE, true, current.copy(spaces = it.data, spacesLoaded = true)) }
    }

    /**
     * Shows the next page of spaces; allSpacesShown once no page is left.
     */
    fun loadMoreSpaces() {
        // This call, and the zone-bound calls below it, do nothing when no zone is chosen.
        val zone = current.zone ?: return
        load(spaceRepository.nextPage(zone.id)) { page ->
            load(spaceRepository.getSpaces(zone.id)) {
                // allSpacesShown is true for any page answer other than true, which includes an
                // error or a null result.
                go(SessionStep.ENTER_SPACE, next = current.copy(spaces = it.data, spacesShown = true, allSpacesShown = page.data != true))
            }
        }
    }

    fun enterSpaceNumber(number: String) {
        val zone = current.zone ?: return
        load(spaceRepository.getSpaceByNumber(zone.id, number)) { resource ->
            resource.data?.let { selectSpace(it) } ?: error(SessionStep.ENTER_SPACE, SessionState.AvailabilityError.SPACE_NOT_FOUND)
        }
    }

    fun selectSpace(space: Space) {
        // Clears the availability of any earlier space, so the check starts blank. setSpace does
        // the check itself.
        go(SessionStep.CHECK_SPACE_AVAILABILITY, next = current.copy(space = space, spaceAvailable = false, spaceAvailability = null))
    }

    fun resetSpace() {
        // Clears the rate and quote along with the space. The zone and vehicle stay.
        go(SessionStep.ENTER_SPACE, true, current.copy(space = null, spaceAvailable = false, spaceAvailability = null, rate = null, quote = null))
    }

    fun setSpace(space: Space) {
        val zone = current.zone ?: return
        load(spaceRepository.getSpaceAvailability(zone.id, space.id, DefaultStrings.getLocale())) { resource ->
            val availability = resource.data
            // Only an answer with isOpen true moves on. A closed space and a missing answer both
            // give SPACE_CLOSED and stay on ENTER_SPACE. The space id comes from the parameter,
            // and the zone id from the state.
            if (availability?.isOpen == true) {
                go(SessionStep.FETCH_RATES, next = current.copy(spaceAvailability = availability, spaceAvailable = true, ratesLoaded = false))
            } else {
                go(SessionStep.ENTER_SPACE, next = current.copy(spaceAvailability = availability,
                        availabilityError = SessionState.AvailabilityError.SPACE_CLOSED))
            }
        }
    }

    fun loadVehicles(zone: Zone) {
        // Any answer moves on. An error gives an empty vehicle list.
        load(vehicleRepository.getVehicles()) { go(SessionStep.ENTER_VEHICLE, true, current.copy(vehicles = it.data.orEmpty(), vehiclesLoaded = true)) }
    }

    fun setVehicle(vehicle: Vehicle) {
        // ratesLoaded goes false, so the rate step waits for reloadRates.
        go(SessionStep.FETCH_RATES, next = current.copy(vehicle = vehicle, ratesLoaded = false))
    }

    fun resetVehicle() {
        // Clears the rate and quote along with the vehicle, then asks for the vehicle scene again.
        go(SessionStep.ENTER_VEHICLE, true, current.copy(vehicle = null, rate = null, quote = null))
    }

    /**
     * A failure offers to try again; the entry stays when the duration was already on show.
     */
    fun reloadRates() {
        val zone = current.zone ?: return
        load(rateRepository.getRate(zone.id)) { resource ->
            val rate = resource.data
            if (rate != null) {
                // A fresh rate sets rateEntered back to false.
                go(SessionStep.ENTER_RATE, next = current.copy(rate = rate, ratesLoaded = true, rateEntered = false))
            } else {
                // copy keeps any rate that loaded earlier. So after one good load, a later failed
                // reload sets keepEntryText to true, while a first load that fails sets it to
                // false.
                go(SessionStep.ENTER_RATE_QUOTE_EXPIRED, next = current.copy(ratesLoaded = true, keepEntryText = current.rate != null,
                        availabilityError = SessionState.AvailabilityError.FETCH_RATES_FAILED))
            }
        }
    }

    fun confirm() {
        // quoteLoaded stays false until fetchQuote answers.
        go(SessionStep.FETCH_QUOTE, next = current.copy(quoteLoaded = false))
    }

    /**
     * The quote starts now. A refused quote offers to try again, with the server's error type.
     */
    fun fetchQuote(durationMinutes: Long) {
        val zone = current.zone ?: return
        // The vehicle id and space id each go as null when that choice was never made in the
        // steps.
        load(quoteRepository.requestQuote(TimeSource.now(), durationMinutes, zone.id, current.vehicle?.id, current.space?.id)) { resource ->
            val quote = resource.data
            // A success with no quote counts as a failure. quoteErrorType then holds the
            // resource's message as it is.
            if (resource.status == Status.SUCCESS && quote != null) {
                go(SessionStep.QUOTE_RECEIVED, next = current.copy(quote = quote, quoteLoaded = true))
            } else {
                go(SessionStep.ENTER_RATE_QUOTE_EXPIRED, next = current.copy(quoteLoaded = true, quoteErrorType = resource.message,
                        availabilityError = SessionState.AvailabilityError.FETCH_QUOTE_FAILED))
            }
        }
    }

    /**
     * cardLoaded says the user has a card to pay with.
     */
    fun confirmCard() {
        // An error answer has no data, so it gives cardLoaded false, just as having no cards does.
        load(cardRepository.getCards()) { go(SessionStep.CARD_FETCHED, next = current.copy(cardLoaded = !it.data.isNullOrEmpty())) }
    }

    /**
     * The duration stays on show under the confirmation, ready for another Park.
     */
    fun onConfirmationShown() {
        go(SessionStep.ENTER_RATE, next = current.copy(rateEntered = true))
    }

    fun clearError() {
        // Keeps the current step and also hides the extra spaces view. changeScene drops to false.
        go(current.screen, next = current.copy(availabilityError = SessionState.AvailabilityError.NONE, quoteErrorType = null, keepEntryText = false,
                spacesShown = false))
    }

    /**
     * Zone lists that come once a zone is chosen are kept for a later zone entry.
     */
    private fun showZoneLists() {
        // Only updates while on ENTER_ZONE, so an answer that arrives during a later step does not
        // move the screen.
        if (current.screen == SessionStep.ENTER_ZONE) go(SessionStep.ENTER_ZONE, next = current.copy(nearbyZones = nearbyZones,
                recentZones = recentZones, locationEnabled = locationEnabled))
    }

    /**
     * A blank SessionState apart from the zone lists. go replaces its default step.
     */
    private fun zoneEntry() = SessionState(nearbyZones = nearbyZones, recentZones = recentZones, locationEnabled = locationEnabled)

    private fun error(step: SessionStep, error: SessionState.AvailabilityError) {
        // Hides the extra spaces view together with showing the error.
        go(step, next = current.copy(availabilityError = error, spacesShown = false))
    }

    private fun go(step: SessionStep, changeScene: Boolean = false, next: SessionState = current) {
        // changeScene lasts one state only: any later go without it sets it back to false, so a
        // fresh scene is asked for once.
        state.value = next.copy(screen = step, changeScene = changeScene)
    }

    /**
     * Follows source until it answers, then hands the answer on once.
     */
    private fun <T> load(source: LiveData<Resource<T>>, onResult: (Resource<T>) -> Unit) {
        // Sources are only followed while state has an active observer, so an answer waits until
        // the screen observes. Null and LOADING emissions are skipped.
        state.addSource(source) { resource ->
            if (resource != null && resource.status != Status.LOADING) {
                // Removed before onResult, so a later emission cannot call back a second time.
                // This also lets onResult start another load, as loadMoreSpaces does.
                state.removeSource(source)
                onResult(resource)
            }
        }
    }

    companion object {
        /**
         * setZone compares Zone.type with this value to send a zone to space entry.
         */
        const val SPACE_ZONE_TYPE = "single"
        /**
         * shouldShowRatePickerHint is true for counts below this one.
         */
        const val HINT_SESSION_COUNT = 3
    }
}
