/*
 * Holds the page state as one immutable ActiveSessionsState in a MediatorLiveData, and update
 * replaces it with a copy on every change. Repository LiveData for settings, active sessions and
 * quotes is followed under string keys, so asking again swaps the old source for the new one
 * instead of stacking observers. loadSessions fills the session lists. quickPark and addTime start
 * a quote: success puts quoteId and the zone details into the state, and failure sets an action.
 * The page then calls markPaymentRequested or clearAction to consume what it has handled.
 */
package io.parking.core.ui.activesessions

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.quote.QuoteService.QuoteErrorType
import io.parking.core.data.session.ActiveSessionNotificationService
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.settings.AppSettings
import io.parking.core.settings.AppSettingsRepository
import io.parking.core.ui.activesessions.ActiveSessionsViewModel.ActiveSessionsState.SessionsUiAction
import io.parking.core.ui.session.create.CreateSessionViewModel
import io.parking.core.utils.TimeSource
import javax.inject.Inject
import org.threeten.bp.Duration
import org.threeten.bp.OffsetDateTime

/**
 * The parking sessions page: the user's active sessions, recent ones to park again (quick park), and
 * the quotes that quick park and add time ask for before payment.
 */
class ActiveSessionsViewModel @Inject constructor(
    private val app: Application,
    private val sessionRepository: SessionRepository,
    private val quoteRepository: QuoteRepository,
    private val appSettingsRepository: AppSettingsRepository
) : ViewModel() {

    /**
     * Never null: it starts with a default state, which update relies on.
     */
    private val state = MediatorLiveData<ActiveSessionsState>().apply { value = ActiveSessionsState() }
    /**
     * The sources currently followed, by key, with at most one per key.
     */
    private val sources = HashMap<String, LiveData<*>>()

    val stateLiveData: LiveData<ActiveSessionsState> = state

    /** Ticks once a second while observed, to move the cards' countdowns. */
    val timeLiveData: LiveData<Long> = Ticks()

    /** A new session opens the create-session flow straight away, without a quote first. */
    val isQuoteRequired = false

    /** The page is embedded in the pager beside find parking. */
    val isEmbedded = true

    /**
     * Read from the application context, so it needs no view.
     */
    val zoneLabel: String get() = formatTitle(app)

    fun formatTitle(context: Context): String = context.getString(R.string.zone_label)

    fun loadSessions() {
        // The first load shows the loading state; later loads, with sessions already known, show
        // refreshing instead.
        update { copy(isLoading = sessions == null, isRefreshing = sessions != null) }
        follow("settings", appSettingsRepository.loadAppSettings()) {
            if (it.status == Status.SUCCESS) update { copy(settings = it.data) }
        }
        follow("sessions", sessionRepository.getActiveSessions()) {
            // Stored sessions that have ended since they were loaded are the recent ones to park again.
            val now = TimeSource.now()
            // Example: with now at 10:00, a session ending at 10:30 is running and one that ended
            // at 09:45 goes to quick park. Every emission is split this way, whatever its status.
            val (running, ended) = it.data.orEmpty().partition { session -> session.endTime.isAfter(now) }
            // Newly ended sessions go first, and distinctBy keeps the first of each id, so a fresh
            // copy replaces the older one. Example: existing [1, 2] and ended [3, 1] give [3, 1
            // (fresh), 2].
            update { copy(quickParkSessions = (ended + quickParkSessions.orEmpty()).distinctBy { session -> session.id }) }
            when (it.status) {
                Status.SUCCESS -> {
                    update { copy(sessions = running, isLoading = false, isRefreshing = false) }
                    // The notification service starts only when a successful load has running
                    // sessions.
                    if (running.isNotEmpty()) app.startService(Intent(app, ActiveSessionNotificationService::class.java))
                }
                // Sessions keep their last value on error; only the flags and the action change.
                Status.ERROR -> update { copy(isLoading = false, isRefreshing = false, action = SessionsUiAction.SESSIONS_UNAVAILABLE) }
                // Cached data that arrives while loading shows early, but the loading flags stay
                // set until success or error.
                Status.LOADING -> if (it.data != null) update { copy(sessions = running) }
            }
        }
    }

    /**
     * Zone ids are compared as strings, so disabledZoneIds must hold their toString forms. The
     * result is empty when nothing has loaded.
     */
    fun getQuickParkSessions(disabledZoneIds: List<String>): List<Session> =
        state.value?.quickParkSessions.orEmpty().filter { it.zone.id.toString() !in disabledZoneIds }

    /** Asks for a quote to park again like [session]: same zone, space or vehicle and length, from now. */
    fun quickPark(session: Session) {
        // With neither a space nor a vehicle there is nothing to park, so the page is told
        // instead.
        if (session.space == null && session.vehicle == null) {
            update { copy(action = SessionsUiAction.QUICK_PARK_UNAVAILABLE) }
            return
        }
        // The new session keeps the old one's length: a session from 09:00 to 11:30 asks for 150
        // minutes starting now. A null session id makes it a new session.
        quote(session, TimeSource.now(), Duration.between(session.startTime, session.endTime).toMinutes(), null)
    }

    /** Asks for a quote that extends the active session [sessionId] by [minutes] from its end. */
    fun addTime(sessionId: Long, minutes: Long) {
        // Starts at the session's current end and passes its id, so the quote extends that
        // session; an id that is not among the active sessions does nothing.
        state.value?.sessions?.firstOrNull { it.id == sessionId }?.let { quote(it, it.endTime, minutes, it.id) }
    }

    fun addValidationCode(sessionId: Long, code: String): LiveData<Resource<Session>> =
        quoteRepository.addValidationCodeToActiveSession(sessionId, code)

    /** Opens the create-session flow for the latest active session. */
    fun requestQuote() {
        // Does nothing when there are no active sessions.
        state.value?.sessions?.lastOrNull()?.let { update { copy(activeSessionId = it.id, activeSessionEndTime = it.endTime) } }
    }

    fun clearQuoteRequest() = update { copy(activeSessionId = null, activeSessionEndTime = null) }

    /**
     * Clears quoteId once the page has acted on it, so states emitted afterwards no longer carry
     * it.
     */
    fun markPaymentRequested() = update { copy(quoteId = null) }

    /**
     * Also clears quoteError, which only accompanies QUOTE_REQUEST.
     */
    fun clearAction() = update { copy(action = SessionsUiAction.NONE, quoteError = null) }

    private fun quote(session: Session, start: OffsetDateTime, minutes: Long, sessionId: Long?) {
        val zone = session.zone
        // All quotes share the single "quote" key, so a new request replaces any pending one, and
        // that one's later answers are ignored.
        follow("quote", quoteRepository.requestQuote(start, minutes, zone.id, session.vehicle?.id, session.space?.id, sessionId)) {
            when (it.status) {
                Status.SUCCESS -> {
                    // Stops following once an answer arrives, so no later emission of the same
                    // source can overwrite the state.
                    stopFollowing("quote")
                    update {
                        copy(quoteId = it.data!!.id, zoneNumber = zone.number, zoneName = zone.name,
                            spaceOrLpn = session.space?.number ?: session.vehicle?.licensePlateNumber,
                            action = SessionsUiAction.NONE)
                    }
                }
                Status.ERROR -> {
                    stopFollowing("quote")
                    update {
                        // A closed zone of the space type gets its own action with the zone
                        // number; any other error carries the service's message.
                        if (it.message == QuoteErrorType.ZONE_CLOSED.errorType && zone.type == CreateSessionViewModel.SPACE_ZONE_TYPE) {
                            copy(action = SessionsUiAction.SINGLE_ZONE_CLOSED, zoneNumber = zone.number)
                        } else copy(action = SessionsUiAction.QUOTE_REQUEST, quoteError = it.message)
                    }
                }
                else -> Unit
            }
        }
    }

    /**
     * Removing first keeps one source per key, and the map is what finds the old source.
     * MediatorLiveData does not accept the same source added twice with different observers.
     */
    private fun <T> follow(key: String, source: LiveData<T>, onChanged: (T) -> Unit) {
        stopFollowing(key)
        sources[key] = source
        state.addSource(source) { onChanged(it) }
    }

    private fun stopFollowing(key: String) {
        sources.remove(key)?.let { state.removeSource(it) }
    }

    /**
     * Sets the value directly, so it must run on the main thread, as must the source callbacks
     * that call it.
     */
    private fun update(change: ActiveSessionsState.() -> ActiveSessionsState) {
        state.value = state.value!!.change()
    }

    /**
     * onActive emits at once rather than after a second, and onInactive removes the pending
     * repost, so no handler callback outlives the observers.
     */
    private class Ticks : LiveData<Long>() {
        private val handler = Handler(Looper.getMainLooper())
        private val tick = object : Runnable {
            override fun run() {
                value = System.currentTimeMillis()
                // Reposts itself, which keeps one pending tick at a time.
                handler.postDelayed(this, 1000)
            }
        }

        override fun onActive() = tick.run()

        override fun onInactive() = handler.removeCallbacks(tick)
    }

    /**
     * Every field defaults to its not-yet-known value; action starts as null, which differs from
     * the NONE that clearAction sets.
     */
    data class ActiveSessionsState(
        val sessions: List<Session>? = null,
        val quickParkSessions: List<Session>? = null,
        val settings: AppSettings? = null,
        val isLoading: Boolean = false,
        val isRefreshing: Boolean = false,
        val action: SessionsUiAction? = null,
        val quoteError: String? = null,
        val quoteId: Long? = null,
        val zoneNumber: String? = null,
        val zoneName: String? = null,
        val spaceOrLpn: String? = null,
        val isSmsEnabled: Boolean? = null,
        val activeSessionId: Long? = null,
        val activeSessionEndTime: OffsetDateTime? = null
    ) {
        enum class SessionsUiAction {
            NONE, QUOTE_REQUEST, SESSIONS_UNAVAILABLE, QUICK_PARK_UNAVAILABLE, SINGLE_ZONE_CLOSED, ZONE_REQUEST
        }
    }
}
