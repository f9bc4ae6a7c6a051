/*
 * Shows the user's active parking sessions and quick-park shortcuts as carousels in an Epoxy list,
 * with a button that starts a new session. Dagger injects the view models in onAttach, and
 * onActivityCreated subscribes to the view model's clock and state LiveData, the shared
 * confirm-payment result and one subject that gathers clicks from every carousel card. Each state
 * emission asks the recycler view to rebuild its models, and the builder in buildCarousels reads
 * the latest value straight from stateLiveData rather than receiving it as an argument. The same
 * emission also triggers one-off side effects, such as opening payment confirmation for a quote or
 * showing an error, which are then cleared through the view model. Once payment succeeds, the
 * shared confirm-payment view model decides whether this screen shows an app-review dialog or SMS
 * preferences.
 */
package io.parking.core.ui.activesessions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.airbnb.epoxy.Carousel
import com.airbnb.epoxy.CarouselModel_
import com.airbnb.epoxy.EpoxyRecyclerView
import com.airbnb.epoxy.OnModelBoundListener
import com.airbnb.epoxy.carousel
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.passportparking.mobile.cincyezpark.R
import dagger.android.support.AndroidSupportInjection
import io.parking.core.data.quote.QuoteService.QuoteErrorType
import io.parking.core.data.reObserve
import io.parking.core.data.session.Session
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.base.BaseFragment
import io.parking.core.ui.base.loadingProgressBar
import io.parking.core.ui.formatSessionTime
import io.parking.core.ui.locale.defaultLocaleIdentifier
import io.parking.core.ui.navigation.Navigator
import io.parking.core.ui.plusAssign
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.wallet.ConfirmPaymentViewModel
import io.parking.core.ui.wallet.ConfirmPaymentViewModel.ConfirmPaymentResult
import io.parking.core.ui.wallet.ConfirmPaymentViewModel.ConfirmPaymentScreen
import io.parking.core.ui.screens.review.AppReviewDialogFragment
import io.parking.core.ui.activesessions.ActiveSessionsViewModel.ActiveSessionsState
import io.parking.core.ui.activesessions.ActiveSessionsViewModel.ActiveSessionsState.SessionsUiAction
import io.parking.core.ui.screens.sessions.time.add.AddTimeFragment
import io.parking.core.ui.screens.sms.SmsPreferencesFragment
import io.parking.core.ui.scenes.vehicle.VehicleFormatter
import io.parking.core.ui.setScrollingEnabled
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.active_session.ActiveSessionModel_
import io.parking.core.ui.withModels
import io.parking.core.utils.TimeSource
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import org.threeten.bp.OffsetDateTime

/**
 * Observers are registered in onActivityCreated, which runs after onViewCreated has assigned
 * recyclerView, so stateObserver can call requestModelBuild without hitting an uninitialised
 * lateinit.
 */
class ActiveSessionsFragment : BaseFragment() {

    @Inject
    lateinit var viewModel: ActiveSessionsViewModel

    /**
     * Shared with the confirm-payment flow; its screen field records which screen started a
     * payment, and confirmPaymentObserver reacts only when that is this screen.
     */
    @Inject
    lateinit var confirmPaymentSharedViewModel: ConfirmPaymentViewModel

    @Inject
    lateinit var navigator: Navigator

    /**
     * Assigned in onViewCreated; reading it earlier throws, and onDestroy detaches its adapter.
     */
    lateinit var recyclerView: EpoxyRecyclerView

    /**
     * Reported to the base class through getScreenName and never reassigned in this class.
     */
    private var screenName = "parking_session_active_details"

    /**
     * Every active-session card receives this same subject as its clock ticks, so one emission
     * reaches all of them at once.
     */
    private val dateTimeSubject = PublishSubject.create<OffsetDateTime>()

    /**
     * Cards in both carousels push Events here; the single subscription in onActivityCreated
     * dispatches them by type.
     */
    private val clicksFromCarousels = PublishSubject.create<Event>()

    /**
     * The emitted Long is ignored; each tick sends the current time from TimeSource instead.
     */
    private val timeObserver = Observer<Long> {
        dateTimeSubject.onNext(TimeSource.now())
    }

    /**
     * Runs on every state emission: rebuild the list, then handle session start, title, quote,
     * pending action and navigation icon in that order.
     */
    private val stateObserver = Observer<ActiveSessionsState> { state ->
        recyclerView.requestModelBuild()

        // A state carrying both an active session id and an end time opens the create-session
        // screen, after which the view model's quote request is cleared.
        if (state?.activeSessionId != null && state.activeSessionEndTime != null) {
            startNewSession()
            viewModel.clearQuoteRequest()
        }
        updateTitle(state)

        // A quote id means the quote is ready: the spinner stops and the confirm-payment
        // controller is launched with the zone data. Null text fields are sent as empty strings
        // and a null SMS flag as false.
        state?.quoteId?.let { quoteId ->
            view?.findViewById<LoadingButton>(R.id.newSession)?.setLoading(false)

            // Set before launching, because confirmPaymentObserver ignores results whose screen is
            // not ACTIVE_SESSION_SCREEN.
            confirmPaymentSharedViewModel.screen = ConfirmPaymentScreen.ACTIVE_SESSION_SCREEN

            val quickParkBundle = Bundle().apply {
                putLong("QUOTE_ID", quoteId)
                putString("ZONE_NUMBER", state.zoneNumber.orEmpty())
                putString("ZONE_NAME", state.zoneName.orEmpty())
                putString("SPACE_OR_LPN", state.spaceOrLpn.orEmpty())
                putBoolean("ZONE_SMS_ENABLED", state.isSmsEnabled ?: false)
            }

            startActivity(Intent(activity,
                ControllerActivity::class.java).putExtra("CONTROLLER_KEY",
                ControllerActivity.ControllerExtras.ControllerType.CONFIRM_PAYMENT_CONTROLLER).putExtra(
                "QUICK_PARK_BUNDLE_KEY", quickParkBundle))
            // Called after the activity is started, so the view model knows payment has been
            // requested for this quote.
            viewModel.markPaymentRequested()
        }

        // For NONE the button keeps its current loading state; any other action stops the spinner.
        // Each handled action is cleared after its message so the next emission does not show it
        // again, while actions falling into else are left as they are.
        state?.action?.let { action ->
            view?.findViewById<LoadingButton>(R.id.newSession)?.setLoading(if (action == SessionsUiAction.NONE) {
                view?.findViewById<LoadingButton>(R.id.newSession)?.isLoading() ?: false
            } else false)
            when (action) {
                SessionsUiAction.QUOTE_REQUEST -> {
                    // The error is shown only when quoteError is set, but the action is cleared
                    // either way.
                    state.quoteError?.let { this.showQuoteError(it) }
                    viewModel.clearAction()
                }
                SessionsUiAction.SESSIONS_UNAVAILABLE -> {
                    showSessionsUnavailable()
                    viewModel.clearAction()
                }
                SessionsUiAction.QUICK_PARK_UNAVAILABLE -> {
                    showError(R.string.error_quick_park)
                    viewModel.clearAction()
                }
                SessionsUiAction.SINGLE_ZONE_CLOSED -> {
                    // The closed zone's number is logged before the friendly message is shown.
                    analytics.logEvent(
                        "create_session_single_zone_closed",
                        bundleOf("zone_number" to state.zoneNumber)
                    )
                    showError(R.string.error_zone_closed_friendly_message)
                    viewModel.clearAction()
                }
                // Nothing is shown for this action; it is only cleared.
                SessionsUiAction.ZONE_REQUEST -> {
                    viewModel.clearAction()
                }
                else -> {
                }
            }
        }

        // configureToolbar may run before settings exist, so this retry lets the enabledLocales
        // check in setupNavigationIcon pass once settings arrive.
        state?.settings?.let {
            toolbar?.let {
                // Only set the icon when the toolbar has none yet
                if (it.navigationIcon == null) {
                    setupNavigationIcon(it)
                }
            }
        }
    }

    /**
     * Null results and results for other screens are ignored. For this screen, reset is called
     * after any result, including ones that open no dialog.
     */
    private val confirmPaymentObserver = Observer<ConfirmPaymentResult?> { result ->
        if (result != null && confirmPaymentSharedViewModel.screen == ConfirmPaymentScreen.ACTIVE_SESSION_SCREEN) {
            when (result) {
                ConfirmPaymentResult.SUCCESS_SHOW_APP_REVIEW -> {
                    confirmPaymentSharedViewModel.reviewSessionId?.let {
                        showAppReviewDialog(it)
                    }
                }
                ConfirmPaymentResult.SUCCESS_SHOW_SMS -> {
                    confirmPaymentSharedViewModel.smsSessionId?.let {
                        showSmsPreferences(it)
                    }
                }
                else -> {
                }
            }
            confirmPaymentSharedViewModel.reset()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the Epoxy adapter so the recycler view stops referencing it once the fragment
        // is destroyed.
        recyclerView.adapter = null
    }

    override fun getScreenName(): String = screenName

    /**
     * Inflates the menu, tints the account icon with the accent colour and routes the account item
     * to the host's ACCOUNT destination. The cast requires the host activity to be a
     * PagerActivity, and other items go to onOptionsItemSelected.
     */
    override fun configureToolbar(toolbar: Toolbar) {
        super.configureToolbar(toolbar)
        toolbar.inflateMenu(R.menu.menu_active_session)
        toolbar.menu.findItem(R.id.action_account).icon?.setTint(ContextCompat.getColor(
            activity as Context, R.color.colorAccent))
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_account -> {
                    (activity as PagerActivity).navigateTo(PagerActivity.Destination.ACCOUNT)
                    analytics.logEvent("parking_session_profile")
                    true
                }
                else -> {
                    super.onOptionsItemSelected(it)
                }
            }
        }

        setupNavigationIcon(toolbar)
    }

    private fun applyAppTitle(view: View) {
        val toolbarText = view.resources.getString(R.string.app_name)
        view.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title = toolbarText
    }

    /**
     * Compares the server's error string with each QuoteErrorType's errorType and shows that
     * type's message; for example, a string equal to ZONE_CLOSED.errorType shows
     * ZONE_CLOSED.errorString. A string that matches none of them shows nothing.
     */
    private fun showQuoteError(errorType: String) {
        if (errorType == QuoteErrorType.INVALID_SESSION.errorType) {
            showError(QuoteErrorType.INVALID_SESSION.errorString)
        } else if (errorType == QuoteErrorType.INVALID_VEHICLE.errorType) {
            showError(QuoteErrorType.INVALID_VEHICLE.errorString)
        } else if (errorType == QuoteErrorType.BAD_REQUEST.errorType) {
            showError(QuoteErrorType.BAD_REQUEST.errorString)
        } else if (errorType == QuoteErrorType.ZONE_CLOSED.errorType) {
            showError(QuoteErrorType.ZONE_CLOSED.errorString)
        } else if (errorType == QuoteErrorType.SESSION_NOT_FOUND.errorType) {
            showError(QuoteErrorType.SESSION_NOT_FOUND.errorString)
        } else if (errorType == QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorType) {
            showError(QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorString)
        } else if (errorType == QuoteErrorType.VALIDATION_NOT_ENABLED.errorType) {
            showError(QuoteErrorType.VALIDATION_NOT_ENABLED.errorString)
        } else if (errorType == QuoteErrorType.VALIDATION_CODE_REUSE.errorType) {
            showError(QuoteErrorType.VALIDATION_CODE_REUSE.errorString)
        } else if (errorType == QuoteErrorType.NOT_FOUND.errorType) {
            showError(QuoteErrorType.NOT_FOUND.errorString)
        } else if (errorType == QuoteErrorType.INVALID_VALIDATION_CODE.errorType) {
            showError(QuoteErrorType.INVALID_VALIDATION_CODE.errorString)
        } else if (errorType == QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorType) {
            showError(QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorString)
        } else if (errorType == QuoteErrorType.ARGUMENT_MISSING.errorType) {
            showError(QuoteErrorType.ARGUMENT_MISSING.errorString)
        } else if (errorType == QuoteErrorType.REQUEST_TIMED_OUT.errorType) {
            showError(QuoteErrorType.REQUEST_TIMED_OUT.errorString)
        }
    }

    /**
     * Turns off app-bar scrolling and hands the inner toolbar to setupToolbar. The layout must
     * contain an appBarLayout holding a toolbar, because the second lookup dereferences it
     * directly.
     */
    private fun setupAppBar(view: View) {
        view.findViewById<AppBarLayout>(R.id.appBarLayout)?.setScrollingEnabled(false)
        val toolbar = view.findViewById<AppBarLayout>(R.id.appBarLayout).findViewById<Toolbar>(R
            .id
            .toolbar)
        setupToolbar(toolbar, false)
    }

    /**
     * Reached from the new-session button when no quote is needed, and from stateObserver when a
     * session id and end time arrive. The spinner is only reset in the quote case because only
     * that path turns it on.
     */
    private fun startNewSession() {
        analytics.logEvent("parking_session_new")
        if (viewModel.isQuoteRequired) {
            view?.findViewById<LoadingButton>(R.id.newSession)?.setLoading(false)
        }
        startActivity(
            Intent(activity, ControllerActivity::class.java)
                .putExtra(
                    "CONTROLLER_KEY",
                    ControllerActivity.ControllerExtras.ControllerType.CREATE_SESSION_CONTROLLER
                )
        )
    }

    /**
     * Subscriptions start here, after the view exists, and loadSessions then fetches data whose
     * results arrive through stateObserver. The click subscription goes into disposables.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel.timeLiveData.reObserve(this, timeObserver)
        viewModel.stateLiveData.reObserve(this, stateObserver)
        confirmPaymentSharedViewModel.result.observe(this, confirmPaymentObserver)
        viewModel.loadSessions()
        disposables += clicksFromCarousels.subscribe {
            // ADD_TIME and SESSION_DETAIL_REQ cast data straight to Long, so producers must put a
            // session id there. QUICK_PARK uses a safe cast and silently ignores data that is not
            // a Session.
            when (it.type) {
                Event.EventType.ADD_TIME -> {
                    analytics.logEvent("parking_session_active_extend")
                    showAddTimeDialog(it.data as Long)
                }
                Event.EventType.SESSION_DETAIL_REQ -> {
                    startActivity(
                        Intent(activity, ControllerActivity::class.java)
                            .putExtra(
                                "CONTROLLER_KEY",
                                ControllerActivity.ControllerExtras.ControllerType.SESSION_DETAIL_CONTROLLER
                            )
                            .putExtra("SESSION_ID", it.data as Long)
                    )
                }
                Event.EventType.QUICK_PARK -> {
                    val session = it.data as? Session ?: return@subscribe
                    // The spinner set here is turned off by stateObserver when a quote id or a
                    // non-NONE action arrives.
                    view?.findViewById<LoadingButton>(R.id.newSession)?.setLoading(true)
                    analytics.logEvent("parking_session_quickpark_park_again")
                    viewModel.quickPark(session)
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, so the lateinit view models and navigator are set
        // before any later callback uses them.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    private fun showAddTimeDialog(sessionId: Long) {
        showFragment(AddTimeFragment.newInstance(sessionId), "ADD_TIME_FRAGMENT")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.view_active_sessions, container, false)
    }

    /**
     * recyclerView must be assigned before buildCarousels and before stateObserver can run. A
     * required quote shows the spinner and asks the view model; its outcome returns through
     * stateObserver as a quote id or a QUOTE_REQUEST action.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = setupRecyclerView(view)
        buildCarousels(recyclerView)
        setupAppBar(view)

        view.findViewById<LoadingButton>(R.id.newSession).button?.setOnClickListener {
            if (viewModel.isQuoteRequired) {
                view.findViewById<LoadingButton>(R.id.newSession)?.setLoading(true)
                viewModel.requestQuote()
            } else {
                startNewSession()
            }
        }
    }

    /**
     * Replaces the contents of activeSessionFragmentContainer in the host's fragment manager and
     * puts the change on the back stack under the same tag, so Back undoes it. If the fragment has
     * no activity, nothing happens.
     */
    private fun showFragment(newFragment: Fragment, tag: String) {
        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.replace(R.id.activeSessionFragmentContainer, newFragment, tag)
        transaction?.addToBackStack(tag)
        transaction?.commit()
    }

    private fun showSmsPreferences(quoteId: Long) {
        showFragment(SmsPreferencesFragment.newInstance(quoteId), "SMS_PREFERENCES_FRAGMENT")
    }

    /**
     * Vertical linear layout with fixed size, meaning item changes do not make the recycler view
     * resize itself.
     */
    private fun setupRecyclerView(view: View): EpoxyRecyclerView {
        val epoxyRecyclerView = view.findViewById<EpoxyRecyclerView>(R.id.carousels)
        epoxyRecyclerView.layoutManager = LinearLayoutManager(activity)
        epoxyRecyclerView.setHasFixedSize(true)
        return epoxyRecyclerView
    }

    /**
     * The title is the app name when either list has items; for example, no active sessions and
     * one quick-park session still gives the app name. Otherwise the title is blanked, which also
     * covers a null state.
     */
    private fun updateTitle(state: ActiveSessionsState?) {
        if (state?.sessions?.isNotEmpty() == true || state?.quickParkSessions?.isNotEmpty() == true) {
            view?.let { applyAppTitle(it) }
        } else {
            view?.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)?.title = ""
        }
    }

    /**
     * withModels registers a builder that reruns on each requestModelBuild and emits, in order:
     * the active header and carousel, the quick-park header and carousel, a progress bar, and the
     * empty view.
     */
    private fun buildCarousels(view: EpoxyRecyclerView) {
        view.setItemSpacingRes(R.dimen.padding)
        view.withModels {
            val uiModel = viewModel.stateLiveData.value
            val activeSessions = uiModel?.sessions ?: arrayListOf()
            val quickParkSessions = uiModel?.quickParkSessions ?: arrayListOf()
            // With no settings loaded, quick park is treated as enabled.
            val quickParkEnabled = uiModel?.settings?.isQuickParkEnabled ?: true
            val disabledZones = uiModel?.settings?.quickParkDisabledZoneIds ?: listOf()
            // When some zones are disabled, the list comes from
            // viewModel.getQuickParkSessions(disabledZones) instead of the raw quickParkSessions.
            val quickParkEligibleSessions = if (disabledZones.isNotEmpty()) {
                viewModel.getQuickParkSessions(disabledZones)
            } else {
                quickParkSessions
            }

            if (activeSessions.isNotEmpty()) {
                headerModel {
                    id("activeSubHeader")
                    // Falls back to literal English text when the fragment has no activity.
                    subHeaderTitle(activity?.resources?.getString(R.string.active_sessions)
                        ?: "Active Sessions")
                }
                carousel {
                    id("active")
                    models(activeSessions.map { session ->
                        ActiveSessionModel_()
                            .id(session.id)
                            .locationPhrase(viewModel.formatTitle(activity as Context))
                            .session(session)
                            .clockTicks(dateTimeSubject)
                            .clickSubject(clicksFromCarousels)
                    })
                    onBind(SessionCarouselPadding)
                }
            }

            // Quick park needs both the settings flag and at least one eligible session, and the
            // whole block is skipped when there is no activity.
            if (quickParkEnabled && quickParkEligibleSessions.isNotEmpty()) {
                val quickParkLabel = activity?.resources?.getString(R.string.quick_park) ?: "Quick Park"
                val spaceLabel = activity?.resources?.getString(R.string.space) ?: "Space"
                val zoneLabel = viewModel.zoneLabel
                activity?.let {
                    headerModel {
                        id("quickParkSubHeader")
                        subHeaderTitle(quickParkLabel)
                        onBind(SubHeaderPadding)
                    }
                    carousel {
                        id("quickPark")
                        // The zone text joins the label and number, so a label "Zone" with zone
                        // number 12 gives "Zone 12". A formatted vehicle is preferred over the
                        // space label and number.
                        models(quickParkEligibleSessions.map { session ->
                            QuickParkModel_()
                                .id(session.id)
                                .zoneNumber("$zoneLabel ${session.zone.number}")
                                .spaceOrLpn(
                                    session.vehicle?.let(VehicleFormatter::format)
                                        ?: "$spaceLabel ${session.space?.number}"
                                )
                                .time(
                                    formatSessionTime(
                                        session.startTime,
                                        it,
                                        session.endTime
                                    )
                                )
                                .session(session)
                                .clicks(clicksFromCarousels)
                        })
                        onBind(QuickParkCarouselPadding)
                    }
                }
            }
            // The progress bar appears only when both lists are null or empty and a load or
            // refresh is in progress.
            if ((uiModel?.sessions.isNullOrEmpty() && uiModel?.quickParkSessions.isNullOrEmpty()) && (uiModel?.isLoading == true || uiModel?.isRefreshing == true)) {
                loadingProgressBar {
                    id("loadingProgressBar")
                }
            }
            // The empty view is only shown when there is nothing else to display
            if (uiModel != null && (!uiModel.sessions.isNullOrEmpty() || uiModel.isLoading || (quickParkEnabled && quickParkEligibleSessions.isNotEmpty()))) {
                if (!uiModel.sessions.isNullOrEmpty()) {
                    return@withModels
                }
                if (!uiModel.quickParkSessions.isNullOrEmpty() || (uiModel.isLoading || uiModel.isRefreshing)) {
                    return@withModels
                }
            }
            // Uses the settings message whose localeIdentifier equals the default locale.
            // Otherwise it falls back to no_active_session formatted with the app name, or an
            // empty string when the fragment has no view.
            val defaultLocale = defaultLocaleIdentifier()
            val defaultMessage = this@ActiveSessionsFragment.view?.resources?.getString(R.string.no_active_session,
                this@ActiveSessionsFragment.view?.resources?.getString(R.string.app_name)) ?: ""
            val loadedMessage = if (uiModel?.settings != null) {
                uiModel.settings?.sessionScreenMessages?.find(predicate = { it.localeIdentifier == defaultLocale })?.message
                    ?: defaultMessage
            } else {
                defaultMessage
            }
            emptyView {
                id("emptyView")
                emptyMessageText(loadedMessage)
            }
        }
        // Sets the title once from whatever state exists at setup time; a null value blanks it.
        updateTitle(viewModel.stateLiveData.value)
    }

    private fun setupNavigationIcon(toolbar: Toolbar) {
        // The find-parking icon appears only when embedded or when settings carry a non-empty list of
        // enabled locales. Otherwise the toolbar is left unchanged.
        if (viewModel.isEmbedded || !viewModel.stateLiveData.value?.settings?.enabledLocales.isNullOrEmpty()) {
            toolbar.navigationIcon = ContextCompat.getDrawable(activity as AppCompatActivity,
                R.drawable.ic_find_parking)
            // Requires the host to be a PagerActivity; the tap switches to FIND_PARKING and is
            // logged.
            toolbar.setNavigationOnClickListener {
                (activity as PagerActivity).navigateTo(PagerActivity.Destination.FIND_PARKING)
                analytics.logEvent("parking_session_find_parking_icon")
            }
        }
    }

    private fun showAppReviewDialog(quoteId: Long) {
        showFragment(AppReviewDialogFragment.newInstance(quoteId), "APP_REVIEW_DIALOG_FRAGMENT")
    }

    /**
     * What data holds depends on type: a Long session id for ADD_TIME and SESSION_DETAIL_REQ, and
     * a Session for QUICK_PARK.
     */
    data class Event(val type: EventType, val data: Any?) {
        enum class EventType {
            ADD_TIME, SESSION_DETAIL_REQ, QUICK_PARK
        }
    }

    /**
     * On every bind, R.dimen.padding is used both as the carousel's padding and as the spacing
     * between its items.
     */
    private object QuickParkCarouselPadding : OnModelBoundListener<CarouselModel_, Carousel> {
        override fun onModelBound(model: CarouselModel_, carousel: Carousel, position: Int) {
            carousel.setPadding(Carousel.Padding.resource(R.dimen.padding,
                R.dimen.padding))
        }
    }

    /**
     * Applies the padding dimension, truncated to whole pixels, to the start and top edges only.
     * Only the quick-park header uses it; the active header is bound without it.
     */
    private object SubHeaderPadding : OnModelBoundListener<HeaderModel_, HeaderModel.HeaderHolder> {
        override fun onModelBound(model: HeaderModel_, holder: HeaderModel.HeaderHolder, position: Int) {
            val padding = holder.containerView.resources.getDimension(R.dimen.padding).toInt()
            holder.containerView.setPadding(padding, padding, 0, 0)
        }
    }

    /**
     * Same padding and item spacing as the quick-park carousel, applied on each bind of the
     * active-sessions carousel.
     */
    private object SessionCarouselPadding : OnModelBoundListener<CarouselModel_, Carousel> {
        override fun onModelBound(model: CarouselModel_, carousel: Carousel, position: Int) {
            carousel.setPadding(Carousel.Padding.resource(R.dimen.padding,
                R.dimen.padding))
        }
    }
}
