/*
 * Runs a step-by-step flow for starting a parking session. The user picks a zone, then a space or
 * a vehicle, then a duration, and then confirms payment. The injected CreateSessionViewModel
 * publishes SessionState, and sessionStateObserver switches on state.screen. It swaps in a
 * transition Scene for each step and wires that scene's widgets back to view-model calls, which
 * publish the next state. The fields textEntryTarget, inputPicker, entryTitle and errorView are
 * rebound to the current scene's views, and selectedDuration carries the chosen duration into the
 * quote request. Payment confirmation runs in a child router, and its outcome returns through the
 * shared ConfirmPaymentViewModel.
 */
package io.parking.core.ui.session.create

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.passportparking.mobile.cincyezpark.R
import com.tbruyelle.rxpermissions2.RxPermissions
import io.parking.core.ViewIds
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.quote.acceptedPaymentMethods
import io.parking.core.data.rate.Rate
import io.parking.core.data.space.Space
import io.parking.core.data.zone.Notification
import io.parking.core.data.zone.Zone
import io.parking.core.di.injectors.cards.CardFragmentInjector
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.formatting.FormatUtils
import io.parking.core.ui.goWithTransition
import io.parking.core.ui.navigation.Navigator
import io.parking.core.ui.safeAdd
import io.parking.core.ui.addcard.AddCardSharedViewModel
import io.parking.core.ui.scenes.session.RateMapper
import io.parking.core.ui.scenes.vehicle.VehicleFormatter
import io.parking.core.ui.scenes.vehicle.add.ReservationController
import io.parking.core.ui.wallet.ConfirmPaymentViewModel
import io.parking.core.ui.zone.detail.ZoneDetailFragment
import io.parking.core.ui.throttledClicks
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoaderBar
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.messages.ErrorMessage
import io.parking.core.ui.widgets.numberpad.NumberPad
import io.parking.core.ui.widgets.numberpad.NumberPadHandler
import io.parking.core.ui.widgets.picker.shortcut.ShortcutPicker
import io.parking.core.ui.widgets.picker.space.SpacePicker
import io.parking.core.ui.widgets.picker.vehicle.VehiclePicker
import io.parking.core.ui.widgets.picker.zone.ZonePicker
import io.parking.core.ui.widgets.picker.zone.ZonePickerAdapter
import io.parking.core.ui.widgets.pickerview.PickerView
import io.parking.core.ui.widgets.pickerview.SearchablePicker
import io.parking.core.ui.widgets.transition.ControllerTransitioner
import io.parking.core.utils.safeLet
import io.passportlabs.ui.ratepicker.Increment
import io.passportlabs.ui.ratepicker.LogLevel
import io.passportlabs.ui.ratepicker.PickerRate
import io.passportlabs.ui.ratepicker.RatePicker
import io.passportlabs.ui.ratepicker.RateState
import java.util.ArrayList
import java.util.Locale
import javax.inject.Inject
import timber.log.Timber

/**
 * Conductor controller created from an argument Bundle; newInstance writes the keys, and
 * showEnterZone reads the zone id back from the same Bundle through args.
 */
class CreateSessionController(args: Bundle) : BaseController(args) {

    private var screenTag = "create_session"
    /**
     * One tag is used both when the rate picker hint is added in showRatePickerHint and when
     * dismissRatePickerHint removes it, so only that message is taken down.
     */
    private val rateNotifTag = "ratePickerNotifTag"
    /**
     * Duration from the last shortcut tap or rate picker move, stored by updateDuration; from the
     * rate picker it is increment.durationMinutes. It stays null until one of those runs.
     */
    private var selectedDuration: Long? = null
    /**
     * Created on the first showConfirmation call from the confirmation container and reused for
     * every later confirmation on this controller.
     */
    private var confirmationRouter: Router? = null
    /**
     * The view that typed input goes into for the current step. showZoneEntry points it at
     * zoneText, showSpaceDetails at hiddenSpaceText or spaceText, and showEnterVehicleScene at
     * plateText. The number pad, the error styling and the picker listeners all act on whatever it
     * points at when they run.
     */
    var textEntryTarget: TextView? = null
        private set
    /**
     * Picker of the current step: the zone, space or vehicle picker. ZoneEntryPad and
     * setPickerText mirror the entered text into it, so it must be rebound whenever a scene
     * changes.
     */
    private var inputPicker: SearchablePicker? = null
    /**
     * Title and error label of the current entry field. showEntryError sets the title alpha to 0
     * and shows errorView. clearEntryError hides errorView and sets the title alpha back to 0.5.
     */
    private var entryTitle: TextView? = null
    private var errorView: TextView? = null
    /**
     * Both values are in milliseconds. When no last known location exists, requestLocation asks
     * for updates every 2 seconds and lets the request expire after 10 seconds.
     */
    private val locationTimeout: Long = 10000L
    private val locationInterval: Long = 2000L
    /**
     * Built lazily and kept as one instance, so re-entering the space step attaches the same
     * watcher to the hidden space field. Any edit there clears the error styling.
     */
    private val textEntryTargetTextWatcher: TextWatcher by lazy {
        object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                clearEntryError()
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        }
    }
    /**
     * These three are filled by CardFragmentInjector.inject in injectDependencies and must not be
     * read before it runs.
     */
    @Inject lateinit var viewModel: CreateSessionViewModel
    @Inject lateinit var confirmPaymentSharedViewModel: ConfirmPaymentViewModel
    @Inject lateinit var mainNavigationEventHandler: Navigator
    /**
     * Taken from the activity's ViewModelProvider in injectDependencies, so the add-card screen
     * and this controller see the same instance.
     */
    private lateinit var addCardSharedViewModel: AddCardSharedViewModel

    /**
     * Acts only on a non-null result whose target screen is CREATE_SESSION_SCREEN, so results
     * aimed at another screen pass through untouched. Every result that gets past that check,
     * including the unlisted ones, ends with reset() on the shared view model.
     */
    private val confirmPaymentObserver = Observer<ConfirmPaymentViewModel.ConfirmPaymentResult?> { result ->
        if (result != null && confirmPaymentSharedViewModel.screen == ConfirmPaymentViewModel.ConfirmPaymentScreen.CREATE_SESSION_SCREEN) {
            when (result) {
                ConfirmPaymentViewModel.ConfirmPaymentResult.SUCCESS -> activity?.finish()
                // An expired quote re-submits the current space, or the vehicle when there is no
                // space; the vehicle is then assumed non-null. The duration area shows only its
                // progress bar while the step reloads.
                ConfirmPaymentViewModel.ConfirmPaymentResult.QUOTE_EXPIRED -> {
                    if (viewModel.state.value!!.space != null) {
                        viewModel.selectSpace(viewModel.state.value!!.space!!)
                    } else {
                        viewModel.setVehicle(viewModel.state.value!!.vehicle!!)
                    }
                    setDurationEntryVisibility(View.INVISIBLE, View.INVISIBLE, View.VISIBLE)
                }
                // Both follow-up routes open only when the shared view model holds a session id
                // for them; otherwise nothing is shown and the result is still reset.
                ConfirmPaymentViewModel.ConfirmPaymentResult.SUCCESS_SHOW_APP_REVIEW -> {
                    val sessionId = confirmPaymentSharedViewModel.reviewSessionId
                    if (sessionId != null) {
                        mainNavigationEventHandler.openAppReview(router, sessionId)
                    }
                }
                ConfirmPaymentViewModel.ConfirmPaymentResult.SUCCESS_SHOW_SMS -> {
                    val sessionId = confirmPaymentSharedViewModel.smsSessionId
                    if (sessionId != null) {
                        mainNavigationEventHandler.openSms(router, sessionId)
                    }
                }
                else -> {
                }
            }
            confirmPaymentSharedViewModel.reset()
        }
    }

    private val zonePickerListener = object : ZonePicker.Listener {
        // A nearby or recent pill copies the zone number into the entry field and the picker,
        // highlighted, logs it, and then selects that zone. The TYPE_NO_NEARBY option searches by
        // its title text instead.
        override fun onZoneSelected(item: ZonePickerAdapter.ZoneOption) {
            when (item.type) {
                ZonePickerAdapter.ZoneType.TYPE_NEARBY,
                ZonePickerAdapter.ZoneType.TYPE_RECENT -> {
                    textEntryTarget?.text = item.zone?.number
                    inputPicker?.setText(item.zone?.number ?: "", true)
                    analytics.logEvent("create_session_zone_pill", bundleOf("zone_number" to textEntryTarget?.text.toString()))
                    item.zone?.let {
                        viewModel.selectZone(it)
                    }
                }
                ZonePickerAdapter.ZoneType.TYPE_NO_NEARBY -> {
                    viewModel.searchZone(item.title)
                }
                else -> {
                }
            }
        }

        // Asks for fine location through RxPermissions and passes the answer to the view model. On
        // a denial it shows an info message whose action opens this app's details page in system
        // settings and closes the message. The subscription is kept in disposables with the
        // controller's other subscriptions.
        override fun onAddZone() {
            analytics.logEvent("location_prompt")
            if (activity != null) {
                val rxPermissions = RxPermissions(activity as Activity)
                disposables.safeAdd(
                        rxPermissions.request("android.permission.ACCESS_FINE_LOCATION").subscribe { granted ->
                            viewModel.setLocationPermission(granted)
                            if (!granted) {
                                safeLet(activity?.packageName, resources?.getString(R.string.gps_message)) { packageName, message ->
                                    val errorMessage = ErrorMessage.info(message)
                                    errorMessage.setAction {
                                        val intent = Intent()
                                        intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                                        intent.data = Uri.fromParts("package", packageName, null)
                                        startActivity(intent)
                                        close()
                                    }
                                    addMessages(errorMessage)
                                }
                            }
                        })
            }
        }

        // The picker heading follows the option type. No option gives an empty title, nearby and
        // recent use their own strings, and any other type uses the generic zone string.
        override fun onAddZoneOption(item: ZonePickerAdapter.ZoneOption?) {
            val zonePicker = view?.findViewById<ZonePicker>(ViewIds.zonePicker)
            if (zonePicker != null) {
                val title = when (item?.type) {
                    null -> ""
                    ZonePickerAdapter.ZoneType.TYPE_NEARBY -> resources?.getString(R.string.nearby)
                    ZonePickerAdapter.ZoneType.TYPE_RECENT -> resources?.getString(R.string.recent)
                    else -> resources?.getString(R.string.zone)
                }
                zonePicker.setTitle(title)
            }
        }

        override fun onDismiss() {
        }
    }

    private val vehiclePickerListener = object : VehiclePicker.Listener {
        // When the current zone has a location, the reservation screen is opened with that
        // location's cc and state. Otherwise it opens with no preset.
        override fun onAddVehicle() {
            analytics.logEvent("create_session_add_vehicle")
            viewModel.state.value!!.zone?.location?.let {
                ControllerTransitioner.show(router, ReservationController.newInstance(it.cc, it.state))
            } ?: ControllerTransitioner.show(router, ReservationController())
        }

        // Shows the formatted vehicle in the entry field, stores the vehicle and highlights its
        // plate in the picker. The option's vehicle is assumed non-null.
        override fun onVehicleSelected(item: VehiclePicker.VehicleOption) {
            analytics.logEvent("create_session_select_vehicle_pill")
            textEntryTarget?.text = item.vehicle?.let { VehicleFormatter.format(it) }
            viewModel.setVehicle(item.vehicle!!)
            setPickerText(item.vehicle!!.licensePlateNumber, true)
        }

        override fun onDismiss() {
        }
    }

    private val spacePickerListener = object : PickerView.PickerListener<Space> {
        // Shows the space number, logs it with the zone number when a zone is known, selects the
        // space and highlights its number in the picker.
        override fun onItemSelected(item: Space) {
            textEntryTarget?.text = item.number
            viewModel.state.value?.zone?.number?.let { zoneNumber ->
                analytics.logEvent(
                        "create_session_space_pill",
                        bundleOf(
                                "zone_number" to zoneNumber,
                                "space_number" to item.number
                        )
                )
            }
            viewModel.selectSpace(item)
            setPickerText(item.number, true)
        }

        // Closing the picker asks for more spaces only when no filter is active, so a filtered
        // list is not extended.
        override fun onDismiss() {
            val pickerView: SpacePicker? = view?.findViewById(R.id.spacePicker)
            if (pickerView == null || !pickerView.hasFilter) {
                viewModel.loadMoreSpaces()
            }
        }
    }

    /**
     * Central dispatcher for every SessionState emission. Each step runs its own branch, and then
     * showStateScreen and handleErrorState run for every state, whatever the step. That way space
     * buttons are rebound and any pending availability error is shown and cleared on each update.
     */
    private val sessionStateObserver: Observer<CreateSessionViewModel.SessionState> = Observer { state ->
        Timber.d("screen: ${state.screen}, changeScene: ${state.changeScene}")
        when (state.screen) {
            // Once loading ends, a non-fixed zone gets the zone-list scene. showEnterZone then
            // either starts location and nearby-zone loading or loads the zone id from the args.
            CreateSessionViewModel.SessionStep.LOAD_ZONE_CONFIGURATION -> {
                view?.findViewById<LoaderBar>(ViewIds.loader)?.hide()
                if (!state.isLoading) {
                    if (!viewModel.isZoneFixed) {
                        showZoneList()
                    }
                    showEnterZone(state)
                }
            }
            CreateSessionViewModel.SessionStep.ENTER_ZONE -> {
                view?.findViewById<LoaderBar>(ViewIds.loader)?.hide()
                // The scene is swapped only when changeScene is set, so later ENTER_ZONE states
                // just rebind the existing views and refresh the pickers.
                if (state.changeScene) {
                    val sessionScene = Scene.getSceneForLayout(view?.findViewById<ViewGroup>(R.id.sceneRoot)!!, R.layout.scene_enter_zone, activity!!)
                    sessionScene.goWithTransition(activity, listener = null)
                }
                showZoneEntry(state)
            }
            CreateSessionViewModel.SessionStep.MULTI_ZONE_OPTION -> {
                showMultiZoneDialog(state.zones)
            }
            // A closed zone finishes the activity when the zone is fixed and clears it otherwise.
            // Independently, an unloaded availability triggers setZone with the current zone,
            // which must be non-null here.
            CreateSessionViewModel.SessionStep.CHECK_ZONE_AVAILABILITY -> {
                view?.findViewById<LoaderBar>(ViewIds.loader)?.hide()
                if (state.availabilityError == CreateSessionViewModel.SessionState.AvailabilityError.ZONE_CLOSED) {
                    if (viewModel.isZoneFixed) {
                        activity?.finish()
                    } else {
                        viewModel.clearZone()
                    }
                }
                if (!state.availabilityLoaded) {
                    viewModel.setZone(state.zone!!)
                }
            }
            // FETCH_SPACES and FETCH_VEHICLES each load their list once, guarded by the loaded
            // flag. Zone notifications from the availability are merged into one message.
            CreateSessionViewModel.SessionStep.FETCH_SPACES -> {
                view?.findViewById<LoaderBar>(ViewIds.loader)?.hide()
                if (!state.spacesLoaded) {
                    viewModel.loadSpaces(state.zone!!)
                }
                state.availability?.notifications?.let {
                    showNotifications(it, NotificationStyle.DEFAULT, true)
                }
            }
            CreateSessionViewModel.SessionStep.FETCH_VEHICLES -> {
                view?.findViewById<LoaderBar>(ViewIds.loader)?.hide()
                if (!state.vehiclesLoaded) {
                    viewModel.loadVehicles(state.zone!!)
                }
                state.availability?.notifications?.let {
                    showNotifications(it, NotificationStyle.DEFAULT, true)
                }
            }
            CreateSessionViewModel.SessionStep.ENTER_SPACE -> {
                view?.findViewById<LoaderBar>(ViewIds.loader)?.done()
                // A scene change builds the whole space step. Without one, once spaces are shown,
                // only the picker's items are replaced, and the all-spaces message is added
                // depending on allSpacesShown.
                if (state.changeScene) {
                    showEnterSpaceScene(state)
                    showSpaceDetails(state)
                    showSpaceTitle()
                } else if (state.spacesShown) {
                    val spacePicker = view?.findViewById<SpacePicker>(R.id.spacePicker)
                    spacePicker?.setItems(state.spaces)
                    if (!state.allSpacesShown) {
                        resources?.getString(R.string.all_spaces_shown)?.let {
                            addMessages(ErrorMessage.info(it))
                        }
                    }
                }
            }
            CreateSessionViewModel.SessionStep.CHECK_SPACE_AVAILABILITY -> {
                view?.findViewById<LoaderBar>(ViewIds.loader)?.hide()
                // When the chosen space is not yet marked available, setSpace is called again with
                // the space, which must be non-null here.
                if (!state.spaceAvailable) {
                    viewModel.setSpace(state.space!!)
                }
            }
            CreateSessionViewModel.SessionStep.ENTER_VEHICLE -> {
                view?.findViewById<LoaderBar>(ViewIds.loader)?.done()
                // The vehicle step needs a zone; the zone is asserted non-null and used for the
                // scene's zone labels.
                showEnterVehicleScene(state, state.zone!!)
                showSpaceTitle()
            }
            CreateSessionViewModel.SessionStep.FETCH_RATES -> {
                view?.findViewById<LoaderBar>(ViewIds.loader)?.hide()
                if (!state.ratesLoaded) {
                    viewModel.reloadRates()
                }
            }
            CreateSessionViewModel.SessionStep.ENTER_RATE -> {
                // On the first ENTER_RATE the duration scene is built. Later emissions with
                // rateEntered set only bind the park button's throttled clicks to confirm and
                // dismiss the rate hint.
                if (!state.rateEntered) {
                    showRatePickerScene(state)
                } else {
                    disposables.safeAdd(
                            view
                                    ?.findViewById<LoadingButton>(R.id.parkButton)
                                    ?.button
                                    ?.throttledClicks()
                                    ?.subscribe {
                                        viewModel.confirm()
                                        dismissRatePickerHint()
                                    })
                }
            }
            CreateSessionViewModel.SessionStep.ENTER_RATE_QUOTE_EXPIRED -> {
                showRateOptions(state.space != null)
            }
            CreateSessionViewModel.SessionStep.FETCH_QUOTE -> {
                // This needs a duration to have been chosen through updateDuration, or
                // fetchQuote throws on the null check.
                if (!state.quoteLoaded) {
                    fetchQuote()
                    // Blocks touches on the duration selection while the quote loads
                    view?.findViewById<ViewGroup>(R.id.durationSelectionContainer)?.setOnTouchListener { _, _ -> true }
                }
            }
            CreateSessionViewModel.SessionStep.QUOTE_RECEIVED -> {
                confirmPaymentSharedViewModel.screen = ConfirmPaymentViewModel.ConfirmPaymentScreen.CREATE_SESSION_SCREEN
                // Each PaymentOptionCreditCards constant is lowercased with Locale.ROOT and looked
                // up among the quote's accepted methods. For example, a constant named ABC matches
                // the string "abc". Any match goes on to confirmCard; otherwise confirmation opens
                // without a card. A quote without accepted methods does neither.
                state.quote?.acceptedPaymentMethods?.let { acceptedPayments ->
                    if (PaymentOption.PaymentOptionCreditCards.values().any { card ->
                                acceptedPayments.contains(card.name.lowercase(Locale.ROOT))
                            }) {
                        viewModel.confirmCard()
                    } else {
                        showCardEntry(state)
                    }
                }
                // The fee is the first payment option's total, or 0 when there are no options. The
                // touch blocker set during FETCH_QUOTE is replaced with one that lets touches
                // through, and the button stops loading.
                updateParkButtonFee(state.quote!!.paymentOptions?.firstOrNull()?.total ?: 0F)
                view?.findViewById<ViewGroup>(R.id.durationSelectionContainer)?.setOnTouchListener { _, _ -> false }
                view?.findViewById<LoadingButton>(R.id.parkButton)?.setLoading(false)
            }
            CreateSessionViewModel.SessionStep.CARD_FETCHED -> {
                // With a card loaded, confirmation opens directly. Otherwise the state is parked
                // in the shared add-card view model and the add-card screen opens;
                // observeAddedCard resumes from that parked state once a card is added.
                if (state.cardLoaded) {
                    showCardEntry(state)
                } else {
                    addCardSharedViewModel.resultPending = true
                    addCardSharedViewModel.pendingState = state
                    mainNavigationEventHandler.openAddCard(router)
                }
            }
            else -> {
            }
        }
        showStateScreen(state)
        handleErrorState(state)
    }

    /**
     * Only results that carry a last location are forwarded. The callback is handed to
     * requestLocationUpdates when no cached location exists.
     */
    private var locationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            if (locationResult != null && locationResult.lastLocation != null) {
                onLocationReceived(locationResult.lastLocation)
            }
        }
    }

    /**
     * Picks the color and icon that showNotifications gives each message.
     */
    enum class NotificationStyle {
        DEFAULT, WARNING, ERROR
    }

    init {
        // With RETAIN_DETACH, Conductor keeps this controller's view while it is detached, so the
        // current scene survives screens pushed on top, such as the reservation or zone detail
        // screens.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
    }

    /**
     * Undoes showEntryError: hides the error label, restores the title to half opacity and resets
     * the entry text color.
     */
    private fun clearEntryError() {
        errorView?.visibility = View.GONE
        entryTitle?.alpha = 0.5F
        textEntryTarget?.setTextColor(ContextCompat.getColor(activity as Context, R.color.textColor))
    }

    /**
     * Enters the zone scene with an enter action that binds entryTitle to the zone title and fills
     * it with the zone type name from the view model.
     */
    private fun showZoneList() {
        val sessionScene = Scene.getSceneForLayout(view?.findViewById<ViewGroup>(R.id.sceneRoot)!!, R.layout.scene_enter_zone, activity!!)
        sessionScene.setEnterAction {
            view?.findViewById<LoaderBar>(ViewIds.loader)?.hide()
            entryTitle = view?.findViewById(R.id.zoneTitleTextView)
            entryTitle?.text = activity?.getString(R.string.select_zone, viewModel.zoneTypeName(activity as Context))
        }
        sessionScene.goWithTransition(activity, listener = null)
    }

    /**
     * Animates only views that are still fully transparent. alphaBy(1) from 0 ends at 1 over one
     * second, so views that are already visible are left alone and repeated calls do not restart
     * the fade.
     */
    private fun fadeInDurationViews() {
        view?.findViewById<TextView>(R.id.durationTextFor)?.let {
            if (it.alpha == 0F) {
                it.animate().setDuration(1000L).alphaBy(1F).setInterpolator(FastOutSlowInInterpolator())?.start()
            }
        }
        view?.findViewById<TextView>(R.id.durationTextUntil)?.let {
            if (it.alpha == 0F) {
                it.animate().setDuration(1000L).alphaBy(1F).setInterpolator(FastOutSlowInInterpolator())?.start()
            }
        }
        view?.findViewById<LoadingButton>(R.id.parkButton)?.let {
            if (it.alpha == 0F) {
                it.animate().setDuration(1000L).alphaBy(1F).setInterpolator(FastOutSlowInInterpolator())?.start()
            }
        }
        view?.findViewById<FrameLayout>(R.id.ratePicker)?.let {
            if (it.alpha == 0F) {
                it.animate().setDuration(1000L).alphaBy(1F).setInterpolator(FastOutSlowInInterpolator())?.start()
            }
        }
    }

    /**
     * Gets the fused location client for the current activity; requestLocation then does the
     * permission check and the lookup.
     */
    private fun startLocationUpdates() {
        val locationProvider = LocationServices.getFusedLocationProviderClient(activity as Activity)
        requestLocation(locationProvider)
    }

    /**
     * Shows the park button's loading state before the quote request goes out; QUOTE_RECEIVED
     * turns it off again.
     */
    private fun fetchQuote() {
        view?.findViewById<LoadingButton>(R.id.parkButton)?.setLoading(true)
        viewModel.fetchQuote(selectedDuration!!)
    }

    /**
     * Toggles the soft keyboard, so it closes an open keyboard; the IME Done handler uses this
     * after submitting a space. showKeyboard only ever opens it.
     */
    private fun toggleKeyboard() {
        textEntryTarget?.requestFocus()
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
    }

    /**
     * For a shortcuts-only rate, the first shortcut becomes the duration, and the park button
     * fades in if it is still hidden. Otherwise the rate picker scrolls to an existing quote's
     * length in minutes, or resets when there is no quote. For example, a quote from 10:00 to
     * 11:30 spans 5400 seconds and scrolls to 90.
     */
    private fun applyDefaultDuration() {
        val rate = viewModel.state.value!!.rate
        if (rate != null) {
            if (rate.isShortcutsOnly) {
                val shortcut = rate.shortcuts?.getOrNull(0)
                if (shortcut != null) {
                    view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)?.setDuration(shortcut.duration)
                    updateDuration(shortcut.duration)
                }
                view?.findViewById<LoadingButton>(R.id.parkButton)?.let {
                    if (it.alpha == 0F) {
                        it.animate().setDuration(1000L).alphaBy(1F).setInterpolator(FastOutSlowInInterpolator())?.start()
                    }
                }
            } else {
                viewModel.state.value?.quote?.let { quote ->
                    val minutes = (quote.endTime.toEpochSecond() - quote.startTime.toEpochSecond()) / 60
                    (view?.findViewById<FrameLayout>(R.id.ratePicker)?.children?.firstOrNull() as? RatePicker)?.scrollToDuration(minutes)
                } ?: (view?.findViewById<FrameLayout>(R.id.ratePicker)?.children?.firstOrNull() as? RatePicker)?.reset(true)
            }
        }
    }

    /**
     * Null card values are skipped. A card resumes confirmation only when CARD_FETCHED parked a
     * state, and that state is cleared afterwards so the same card does not open confirmation
     * twice.
     */
    private fun observeAddedCard() {
        addCardSharedViewModel.addedCard.observe(this, Observer<Card?> { card ->
            if (card == null) {
                return@Observer
            }
            val state = addCardSharedViewModel.pendingState
            if (state != null) {
                showCardEntry(state, card)
                addCardSharedViewModel.clearPendingState()
            }
        })
    }

    /**
     * Null counts are ignored; the view model decides from the count whether the rate picker hint
     * appears.
     */
    private fun observeSessionCount() {
        viewModel.sessionCount.observe(this, Observer { count ->
            if (count == null) {
                return@Observer
            }
            if (viewModel.shouldShowRatePickerHint(count)) {
                showRatePickerHint()
            }
        })
    }

    /**
     * Makes each summary field tappable to change it only once the user is past that step. Zone
     * changes are allowed only for a non-fixed zone, the space field is inactive during the three
     * space steps, and the plate field is inactive during the two vehicle steps. Each tap asks for
     * confirmation before resetting.
     */
    private fun showSpaceTitle() {
        if (!viewModel.isZoneFixed) {
            view?.findViewById<TextView>(R.id.zoneText)?.setOnClickListener {
                showChangeDialog(R.string.update_zone_number) {
                    analytics.logEvent("create_session_change_zone")
                    viewModel.resetZone()
                }
            }
        }
        if (viewModel.state.value!!.screen != CreateSessionViewModel.SessionStep.FETCH_SPACES &&
                viewModel.state.value!!.screen != CreateSessionViewModel.SessionStep.ENTER_SPACE &&
                viewModel.state.value!!.screen != CreateSessionViewModel.SessionStep.CHECK_SPACE_AVAILABILITY) {
            view?.findViewById<TextView>(R.id.spaceTextView)?.setOnClickListener {
                showChangeDialog(R.string.update_space_number) {
                    analytics.logEvent("create_session_change_space")
                    viewModel.resetSpace()
                }
            }
        }
        if (viewModel.state.value!!.screen != CreateSessionViewModel.SessionStep.FETCH_VEHICLES &&
                viewModel.state.value!!.screen != CreateSessionViewModel.SessionStep.ENTER_VEHICLE) {
            view?.findViewById<TextView>(R.id.plateText)?.setOnClickListener {
                showChangeDialog(R.string.update_vehicle) {
                    analytics.logEvent("create_session_change_vehicle")
                    viewModel.resetVehicle()
                }
            }
        }
    }

    /**
     * Unlike toggleKeyboard, this only ever opens the keyboard, aimed at the current entry field.
     */
    private fun showKeyboard() {
        textEntryTarget?.requestFocus()
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(textEntryTarget, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun showRatePickerHint() {
        addMessages(ErrorMessage(layout = R.layout.rate_picker_hint, tag = rateNotifTag))
    }

    override fun getScreenName(): String {
        return screenTag
    }

    /**
     * The order matters. Injection must come first so viewModel and the other injected fields
     * exist, then the shared add-card view model is taken from the activity, which throws when
     * there is none. Only after that are the state, payment-result and added-card observers
     * registered, with this controller as the lifecycle owner.
     */
    override fun injectDependencies() {
        super.injectDependencies()
        CardFragmentInjector.inject(this)
        addCardSharedViewModel = activity?.let {
            ViewModelProviders.of(it as FragmentActivity).get(AddCardSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
        viewModel.state.observe(this, sessionStateObserver)
        confirmPaymentSharedViewModel.result.observe(this, confirmPaymentObserver)
        observeAddedCard()
    }

    /**
     * Removes only the message added under rateNotifTag. Shortcut taps, rate picker interaction
     * and park button clicks all call it.
     */
    fun dismissRatePickerHint() {
        removeMessage(rateNotifTag)
    }

    /**
     * Zones with alphanumeric spaces enabled use the hidden EditText with the soft keyboard and
     * hide the number pad and hint. Enter on key-up or IME Done submits the space. The early
     * return keeps the numeric branch from also running. Every other zone types digits on the
     * number pad into spaceText.
     */
    private fun showSpaceDetails(state: CreateSessionViewModel.SessionState) {
        val zone = state.zone
        if (zone != null) {
            val settings = zone.settings
            if (settings != null && settings.alphaNumericSpacesEnabled) {
                textEntryTarget = view?.findViewById<EditText>(R.id.hiddenSpaceText)
                textEntryTarget?.addTextChangedListener(textEntryTargetTextWatcher)
                showKeyboard()
                view?.findViewById<NumberPad>(ViewIds.numberPad)?.visibility = View.INVISIBLE
                view?.findViewById<FrameLayout>(ViewIds.hintContainer)?.visibility = View.INVISIBLE
                val hiddenSpaceText = view?.findViewById<EditText>(R.id.hiddenSpaceText)
                hiddenSpaceText?.setOnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                        submitSpaceNumber(state.zone!!.number)
                        true
                    } else {
                        false
                    }
                }
                hiddenSpaceText?.setOnEditorActionListener { _, actionId, _ ->
                    if (actionId != EditorInfo.IME_ACTION_DONE) {
                        false
                    } else {
                        toggleKeyboard()
                        submitSpaceNumber(state.zone!!.number)
                        true
                    }
                }
                view?.findViewById<AlphaButton>(R.id.keyboardButton)?.setOnClickListener {
                    showKeyboard()
                }
                return
            }
        }
        textEntryTarget = view?.findViewById(R.id.spaceText)
        view?.findViewById<EditText>(R.id.hiddenSpaceText)?.visibility = View.GONE
        view?.findViewById<AlphaButton>(R.id.keyboardButton)?.visibility = View.INVISIBLE
        setupNumberPad(view?.findViewById(R.id.numberPad), object : NumberPadHandler.ConfirmListener {
            override fun onConfirm() {
                submitSpaceNumber(state.zone?.number)
            }
        })
    }

    /**
     * Shows the refresh control in place of the duration details. Tapping it shows the progress
     * bar and re-submits the current space or vehicle, depending on hasSpace captured when the
     * control was shown.
     */
    private fun showRateOptions(hasSpace: Boolean) {
        setDurationEntryVisibility(View.INVISIBLE, View.VISIBLE, View.GONE)
        view?.findViewById<AlphaButton>(R.id.durationEntryRefreshButton)?.setOnClickListener {
            setDurationEntryVisibility(View.INVISIBLE, View.INVISIBLE, View.VISIBLE)
            if (hasSpace) {
                viewModel.selectSpace(viewModel.state.value!!.space!!)
            } else {
                viewModel.setVehicle(viewModel.state.value!!.vehicle!!)
            }
        }
    }

    /**
     * A fixed zone hides the whole zone row, including its info button. When the zone has no name,
     * the zone title falls back to a label built from the zone type name.
     */
    private fun showEntrySummary(state: CreateSessionViewModel.SessionState) {
        if (viewModel.isZoneFixed) {
            view?.findViewById<TextView>(R.id.zoneText)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.zoneTitleTextView)?.visibility = View.GONE
            view?.findViewById<View>(R.id.zoneDivider)?.visibility = View.GONE
            view?.findViewById<ImageButton>(R.id.infoButton)?.visibility = View.GONE
        }
        view?.findViewById<TextView>(R.id.plateTitleTextView)?.text = activity?.getString(R.string.vehicle)
        view?.findViewById<TextView>(R.id.spaceTitleTextView)?.text = activity?.getString(R.string.space)
        view?.findViewById<TextView>(R.id.zoneText)?.text = state.zone?.number
        view?.findViewById<TextView>(R.id.spaceTextView)?.text = state.space?.number
        view?.findViewById<TextView>(R.id.plateText)?.text = state.vehicle?.let { VehicleFormatter.format(it) }
        view?.findViewById<TextView>(R.id.zoneTitleTextView)?.text = state.zone?.name
                ?: activity?.getString(R.string.entered_zone_label, viewModel.zoneTypeName(activity as Context))
    }

    /**
     * Space warnings are shown at once, and the button turns into a warning icon. Without
     * warnings, the button stays visible only when the space has a non-empty policy link.
     */
    private fun updateSpaceNotificationButton(state: CreateSessionViewModel.SessionState) {
        val hasSpacePolicy = !state.space?.spacePolicy.isNullOrEmpty()
        val notifications = state.spaceAvailability?.notifications
        val notificationButton = view?.findViewById<ImageButton>(R.id.spaceNotificationButton)
        if (notifications != null && notifications.isNotEmpty()) {
            showNotifications(notifications, NotificationStyle.WARNING)
            notificationButton?.setImageResource(R.drawable.ic_warning)
            notificationButton?.setColorFilter(ContextCompat.getColor(activity as Context, R.color.warn))
            notificationButton?.visibility = View.VISIBLE
        } else {
            notificationButton?.visibility = if (hasSpacePolicy) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * The enter action sets the zone labels and binds entryTitle and errorView to the new layout.
     * The space picker is filled, wired and made the inputPicker only when the transition ends.
     */
    private fun showEnterSpaceScene(state: CreateSessionViewModel.SessionState) {
        val spaceScene = Scene.getSceneForLayout(view?.findViewById<ViewGroup>(R.id.sceneRoot)!!, R.layout.scene_enter_space, activity!!)
        spaceScene.setEnterAction {
            if (!viewModel.isZoneFixed) {
                view?.findViewById<TextView>(R.id.zoneText)?.text = state.zone?.number
                view?.findViewById<TextView>(R.id.zoneTitleTextView)?.text = state.zone?.name
                        ?: activity?.getString(R.string.entered_zone_label, viewModel.zoneTypeName(activity as Context))
            }
            entryTitle = view?.findViewById(R.id.spaceTitleTextView)
            setErrorView(view?.findViewById(R.id.errorView))
        }
        spaceScene.goWithTransition(activity, R.transition.transition_space_scene, object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                super.onTransitionEnd(transition)
                val spacePicker = view?.findViewById<SpacePicker>(R.id.spacePicker)
                val spaces = state.spaces
                if (spaces != null && spacePicker != null) {
                    spacePicker.setItems(spaces)
                }
                spacePicker?.setListener(spacePickerListener)
                inputPicker = spacePicker
                showZoneInfoButton(state.zone!!)
            }
        })
    }

    private fun submitSpaceNumber(zoneNumber: String?) {
        // Leading zeros are dropped; an all-zero entry is sent as "0"
        var spaceNumber = textEntryTarget?.text.toString().trimStart('0')
        if (spaceNumber.isEmpty()) {
            spaceNumber = "0"
        }
        analytics.logEvent("create_session_space", bundleOf("zone_number" to zoneNumber, "space_number" to spaceNumber))
        viewModel.enterSpaceNumber(spaceNumber)
    }

    /**
     * Bundle.getLong returns 0 for a missing key, so a zone id of 0 means no preset zone. Then,
     * for a non-fixed zone, location and nearby zones load; otherwise the preset zone loads once,
     * guarded by zoneLoaded.
     */
    private fun showEnterZone(state: CreateSessionViewModel.SessionState) {
        if (!viewModel.isZoneFixed && args.getLong(ZoneId) == 0L) {
            startLocationUpdates()
            viewModel.loadNearbyZones()
        } else if (!state.zoneLoaded) {
            viewModel.loadZone(args.getLong(ZoneId))
        }
    }

    /**
     * Opens confirmation with an optional card and then tells the view model that confirmation is
     * showing.
     */
    private fun showCardEntry(state: CreateSessionViewModel.SessionState, card: Card? = null) {
        showConfirmation(state, card)
        viewModel.onConfirmationShown()
    }

    /**
     * Layout and transition depend on whether a space was chosen. A rate with a free duration
     * builds a RatePicker first, and the scene appears from its onReady. A shortcuts-only rate
     * shows the scene at once without a picker. The rate must be non-null here.
     */
    private fun showRatePickerScene(state: CreateSessionViewModel.SessionState) {
        val layout = if (state.space == null) R.layout.scene_enter_duration_vehicle else R.layout.scene_enter_duration_space
        val transitionRes = if (state.space == null) {
            R.transition.transition_enter_duration_plate_scene
        } else {
            R.transition.transition_enter_duration_space_scene
        }
        val durationScene = Scene.getSceneForLayout(view?.findViewById<ViewGroup>(R.id.sceneRoot)!!, layout, activity!!)
        if (!state.rate!!.isShortcutsOnly) {
            prepareRatePicker(durationScene, state, transitionRes)
        } else {
            showDurationScene(durationScene, state, null, transitionRes)
        }
    }

    /**
     * True only for a shortcuts-only rate whose shortcut list has exactly one entry;
     * showDurationScene then confirms without waiting for a tap.
     */
    private fun hasSingleShortcut(rate: Rate): Boolean {
        if (rate.isShortcutsOnly) {
            val shortcuts = rate.shortcuts
            if (shortcuts != null && shortcuts.size == 1) {
                return true
            }
        }
        return false
    }

    /**
     * Logs and opens zone details only for a non-null zone; the notification actions pass the
     * current zone, which may be null.
     */
    private fun showZoneInfo(zone: Zone?) {
        if (zone != null) {
            analytics.logEvent("create_session_zone_info", bundleOf("zone_number" to zone.number))
            ControllerTransitioner.show(router, ZoneDetailFragment.newInstance(zone.id))
        }
    }

    /**
     * Matches the service's error string against each QuoteErrorType and shows that type's
     * message. An unknown error string shows nothing.
     */
    private fun handleQuoteError(errorType: String) {
        when (errorType) {
            QuoteService.QuoteErrorType.INVALID_SESSION.errorType ->
                showError(QuoteService.QuoteErrorType.INVALID_SESSION.errorString)
            QuoteService.QuoteErrorType.INVALID_VEHICLE.errorType ->
                showError(QuoteService.QuoteErrorType.INVALID_VEHICLE.errorString)
            QuoteService.QuoteErrorType.BAD_REQUEST.errorType ->
                showError(QuoteService.QuoteErrorType.BAD_REQUEST.errorString)
            QuoteService.QuoteErrorType.ZONE_CLOSED.errorType ->
                showError(QuoteService.QuoteErrorType.ZONE_CLOSED.errorString)
            QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorType ->
                showError(QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorString)
            QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorType ->
                showError(QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorString)
            QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorType ->
                showError(QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorString)
            QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorType ->
                showError(QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorString)
            QuoteService.QuoteErrorType.NOT_FOUND.errorType ->
                showError(QuoteService.QuoteErrorType.NOT_FOUND.errorString)
            QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorType ->
                showError(QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorString)
            QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorType ->
                showError(QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorString)
            QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorType ->
                showError(QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorString)
            QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorType ->
                showError(QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorString)
        }
    }

    /**
     * Any error other than NONE is shown once and then cleared through clearError, so the next
     * state emission does not repeat it. Zone and space-not-found errors style the entry field,
     * while the others appear as messages.
     */
    private fun handleErrorState(state: CreateSessionViewModel.SessionState) {
        if (state.availabilityError != CreateSessionViewModel.SessionState.AvailabilityError.NONE) {
            when (state.availabilityError) {
                // For a closed zone, only notifications marked required are shown, in error style,
                // together with the inline closed message.
                CreateSessionViewModel.SessionState.AvailabilityError.ZONE_CLOSED -> {
                    state.availability?.notifications?.let { notifications ->
                        showNotifications(notifications.filter { it.required }, NotificationStyle.ERROR)
                    }
                    showEntryError(R.string.error_zone_closed_friendly_message)
                }
                CreateSessionViewModel.SessionState.AvailabilityError.ZONE_NOT_FOUND ->
                    showEntryError(R.string.error_zone_does_not_exist)
                CreateSessionViewModel.SessionState.AvailabilityError.SPACE_CLOSED ->
                    showError(R.string.error_space_closed)
                CreateSessionViewModel.SessionState.AvailabilityError.SPACE_NOT_FOUND ->
                    showEntryError(R.string.error_space_does_not_exist)
                CreateSessionViewModel.SessionState.AvailabilityError.SINGLE_ZONE_NOT_FOUND -> {
                    // A single-zone lookup failure also finishes the activity after showing the
                    // message.
                    showError(R.string.error_zone_not_found)
                    activity?.finish()
                }
                // A rates failure shows the refresh control. It also empties the entry field and
                // picker unless the state asks to keep the entered text.
                CreateSessionViewModel.SessionState.AvailabilityError.FETCH_RATES_FAILED -> {
                    setDurationEntryVisibility(View.INVISIBLE, View.VISIBLE, View.GONE)
                    showError(R.string.error_rates)
                    if (!state.keepEntryText) {
                        textEntryTarget?.text = ""
                        setPickerText("")
                    }
                }
                CreateSessionViewModel.SessionState.AvailabilityError.FETCH_QUOTE_FAILED -> {
                    state.quoteErrorType?.let { handleQuoteError(it) }
                }
                else -> {
                }
            }
            viewModel.clearError()
        }
    }

    /**
     * Binds the entry field, title and error label to the zone scene and sets the number pad to
     * search whatever zone number was typed. The pickers are filled only when both the nearby and
     * recent lists are non-null, and only then does the loader finish.
     */
    private fun showZoneEntry(state: CreateSessionViewModel.SessionState) {
        textEntryTarget = view?.findViewById(R.id.zoneText)
        entryTitle = view?.findViewById(R.id.zoneTitleTextView)
        errorView = view?.findViewById(R.id.errorView)
        setupNumberPad(view?.findViewById(R.id.numberPad), object : NumberPadHandler.ConfirmListener {
            override fun onConfirm() {
                val zoneNumber = textEntryTarget?.text.toString()
                analytics.logEvent("create_session_zone", bundleOf("zone_number" to zoneNumber))
                viewModel.searchZone(zoneNumber)
            }
        })
        if (!viewModel.isZoneFixed) {
            entryTitle?.text = activity?.getString(R.string.select_zone, viewModel.zoneTypeName(activity as Context))
        }
        val zonePicker = view?.findViewById<ZonePicker>(ViewIds.zonePicker)
        zonePicker?.setListener(zonePickerListener)
        inputPicker = zonePicker
        safeLet(state.nearbyZones, state.recentZones) { nearby, recent ->
            zonePicker?.setLocationEnabled(state.locationEnabled)
            zonePicker?.setNearbyZones(nearby)
            zonePicker?.setRecentZones(recent)
            view?.findViewById<LoaderBar>(ViewIds.loader)?.done()
        }
    }

    /**
     * Reverse of clearEntryError: hides the title, colors the entry text as an error and shows the
     * message in errorView.
     */
    private fun showEntryError(messageRes: Int) {
        errorView?.visibility = View.VISIBLE
        entryTitle?.alpha = 0F
        textEntryTarget?.setTextColor(ContextCompat.getColor(activity as Context, R.color.error))
        errorView?.text = resources?.getString(messageRes)
    }

    fun setErrorView(view: TextView?) {
        errorView = view
    }

    /**
     * Two combinations are used: (INVISIBLE, VISIBLE, GONE) shows the refresh control, and
     * (INVISIBLE, INVISIBLE, VISIBLE) shows only the progress bar while a step reloads.
     */
    private fun setDurationEntryVisibility(detailVisibility: Int, refreshVisibility: Int, progressVisibility: Int) {
        view?.findViewById<ConstraintLayout>(R.id.durationEntryDetailContainer)?.visibility = detailVisibility
        view?.findViewById<ConstraintLayout>(R.id.durationEntryRefreshContainer)?.visibility = refreshVisibility
        view?.findViewById<ProgressBar>(R.id.durationEntryDetailProgressBar)?.visibility = progressVisibility
    }

    /**
     * The quote must be non-null. The description is the space number, else the plate, else empty,
     * and cardId is null when no card was just added.
     */
    private fun showConfirmation(state: CreateSessionViewModel.SessionState, card: Card?) {
        val quote = state.quote!!
        if (confirmationRouter == null) {
            confirmationRouter = getChildRouter(view?.findViewById<RelativeLayout>(ViewIds.confirmationContainer) as ViewGroup)
        }
        mainNavigationEventHandler.openConfirmPayment(
                confirmationRouter!!,
                quote.id,
                null,
                zoneName = state.zone?.name ?: "",
                description = state.space?.number ?: state.vehicle?.licensePlateNumber ?: "",
                zoneNumber = state.zone?.number ?: "",
                cardId = card?.id
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_create_session, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        val toolbar = view.findViewById<Toolbar>(ViewIds.toolbar)
        setupToolbar(toolbar, true)
    }

    /**
     * Shared confirm dialog for changing the zone, space or vehicle. Only the positive button runs
     * onConfirm; cancel just dismisses.
     */
    private fun showChangeDialog(titleRes: Int, onConfirm: () -> Unit) {
        val alertBuilder = AlertDialog.Builder(activity as AppCompatActivity)
        alertBuilder.setTitle(titleRes)
        alertBuilder.setMessage(R.string.update_session_value)
        alertBuilder.setPositiveButton(R.string.confirm) { _, _ -> onConfirm() }
        alertBuilder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
        alertBuilder.create().show()
    }

    /**
     * Inflates the multi-zone dialog against this controller's view and uses the typed text as the
     * zone number shown in its title.
     */
    private fun showMultiZoneDialog(zones: List<Zone>?) {
        activity?.let { activity ->
            val zoneNumber = textEntryTarget?.text.toString()
            val alertBuilder = AlertDialog.Builder(activity)
            val alertView = activity.layoutInflater.inflate(R.layout.view_zone_multi_option_alert, view as ViewGroup, false)
            val alertDialog = alertBuilder.setView(alertView).create()
            analytics.logEvent("create_session_zone_from_mutli_zones_alert", bundleOf("zone_number" to zoneNumber))
            setupMultiZoneDialog(zoneNumber, zones as ArrayList<Zone>, alertView, alertDialog)
            alertDialog.show()
        }
    }

    /**
     * Lists are sized from a 76dp row height. With more than 3 options the list is 2.5 rows tall,
     * so the half row signals scrolling; otherwise it fits exactly. For example, 5 options give
     * 190dp and 2 options give 152dp. Confirm stays disabled until a row is picked.
     */
    private fun setupMultiZoneDialog(zoneNumber: String, zones: ArrayList<Zone>, alertView: View, dialog: AlertDialog) {
        var selectedOption: ZoneOption? = null
        val confirmButton = alertView.findViewById<Button>(R.id.buttonConfirm)
        val cancelButton = alertView.findViewById<Button>(R.id.buttonCancel)
        val title = alertView.findViewById<TextView>(R.id.zoneMultiOptionTitle)
        val subTitle = alertView.findViewById<TextView>(R.id.zoneMultiOptionSubtitle)
        val zonesList = alertView.findViewById<ListView>(R.id.zoneMultliZoneListView)
        title.text = resources?.getString(R.string.multiple_zone_results_title, zoneNumber)
        subTitle.text = resources?.getString(R.string.select_desired_location)
        val zoneOptions = ArrayList(zones.map { ZoneOption(it, false) })
        val adapter = ZoneAdapter(activity as AppCompatActivity, zoneOptions)
        val layoutParams = zonesList.layoutParams
        val itemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 76F, resources?.displayMetrics)
        if (zoneOptions.size > 3) {
            layoutParams.height = (itemHeight * 2.5).toInt()
        } else {
            layoutParams.height = zoneOptions.size * itemHeight.toInt()
        }
        zonesList.layoutParams = layoutParams
        zonesList.requestLayout()
        zonesList.adapter = adapter
        zonesList.choiceMode = ListView.CHOICE_MODE_SINGLE
        // Single selection is tracked in selectedOption. The previous option is unmarked, the new
        // one is marked, and the adapter refreshes. The tapped row's icon is also set to the
        // accent check at once.
        zonesList.setOnItemClickListener { _, itemView, position, _ ->
            selectedOption?.let {
                zoneOptions[zoneOptions.indexOf(it)].isSelected = false
            }
            selectedOption = zoneOptions[position]
            zoneOptions[position].isSelected = true
            adapter.notifyDataSetChanged()
            val checkboxImage = itemView.findViewById<ImageView>(R.id.zoneSelectCheckBoxImage)
            checkboxImage.setImageDrawable(resources?.getDrawable(R.drawable.ic_check, null))
            checkboxImage.setColorFilter(
                    ContextCompat.getColor(activity as Context, R.color.colorAccent),
                    PorterDuff.Mode.SRC_IN
            )
            enableButton(confirmButton)
        }
        confirmButton?.isEnabled = false
        confirmButton?.isClickable = false
        // Confirm selects the chosen zone and dismisses; with nothing selected it does nothing.
        // Cancel resets the zone.
        confirmButton.setOnClickListener {
            analytics.logEvent("create_session_zone_from_mutli_zones_confirm", bundleOf("zone_number" to zoneNumber))
            selectedOption?.let {
                viewModel.selectZone(it.zone)
                dialog.dismiss()
            }
        }
        cancelButton.setOnClickListener {
            analytics.logEvent("create_session_zone_from_mutli_zones_cancel", bundleOf("zone_number" to zoneNumber))
            viewModel.resetZone()
            dialog.dismiss()
        }
    }

    private fun enableButton(button: Button) {
        button.isEnabled = true
        button.isClickable = true
    }

    /**
     * Builds the RatePicker on the application context with a throwaway listener that only waits
     * for onReady to show the scene. applyRate hands the picker its rate, and its onReady then
     * shows the scene. With no application context nothing happens.
     */
    private fun prepareRatePicker(scene: Scene, state: CreateSessionViewModel.SessionState, transitionRes: Int) {
        applicationContext?.let {
            val ratePicker = RatePicker(it)
            ratePicker.setLogLevel(LogLevel.VERBOSE)
            ratePicker.setListener(object : RatePicker.Listener {
                override fun onInteraction() {
                }

                override fun onIncrementChanged(increment: Increment) {
                }

                override fun onMaxReached(increment: Increment) {
                }

                override fun onMinReached(increment: Increment) {
                }

                override fun onShortcutSelected(shortcut: PickerRate.Shortcut) {
                }

                override fun onReady() {
                    showDurationScene(scene, state, ratePicker, transitionRes)
                }
            })
            applyRate(state, ratePicker)
        }
    }

    /**
     * The enter action fills the summary, pickers and rate display. A single-shortcut rate
     * confirms at once; otherwise the session count is watched for the hint. The park button then
     * confirms on click. After the transition, the picker resets or the first shortcut is
     * selected, and the duration views fade in.
     */
    private fun showDurationScene(scene: Scene, state: CreateSessionViewModel.SessionState, ratePicker: RatePicker?, transitionRes: Int) {
        scene.setEnterAction {
            showZoneInfoButton(state.zone!!)
            showEntrySummary(state)
            showSpaceTitle()
            setupShortcutPicker(state, state.rate!!)
            showRate(state.rate!!)
            updateSpaceNotificationButton(state)
            showStateScreen(state)
            if (hasSingleShortcut(state.rate!!)) {
                viewModel.confirm()
                confirmPaymentSharedViewModel.screen = ConfirmPaymentViewModel.ConfirmPaymentScreen.CREATE_SESSION_SCREEN
            } else {
                observeSessionCount()
            }
            disposables.safeAdd(
                    view
                            ?.findViewById<LoadingButton>(R.id.parkButton)
                            ?.button
                            ?.throttledClicks()
                            ?.subscribe {
                                viewModel.confirm()
                                dismissRatePickerHint()
                            })
            if (ratePicker != null) {
                view?.findViewById<FrameLayout>(R.id.ratePicker)?.addView(ratePicker)
                // The onReady listener is dropped before the working listener is installed, so the
                // picker's readiness can no longer rebuild the scene.
                ratePicker.setListener(null)
                setupRatePickerListener(ratePicker)
            }
            // The default duration needs the rate picker in place and listened to.
            applyDefaultDuration()
        }
        scene.goWithTransition(activity, transitionRes, object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                super.onTransitionEnd(transition)
                if (ratePicker != null) {
                    ratePicker.reset()
                } else {
                    view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)?.select(0)
                }
                view?.findViewById<LoaderBar>(ViewIds.loader)?.done()
                fadeInDurationViews()
                showZoneInfoButton(state.zone!!)
            }
        })
    }

    /**
     * A rate that RateMapper cannot convert is logged with the zone number and shown as a rates
     * error instead of crashing the screen.
     */
    private fun applyRate(state: CreateSessionViewModel.SessionState, ratePicker: RatePicker) {
        try {
            val pickerRate = RateMapper.toPickerRate(state.rate!!)
            ratePicker.setRateState(RateState(pickerRate, null))
        } catch (exception: Exception) {
            Timber.e(
                    exception,
                    CreateSessionController::class.java.simpleName,
                    "Unable to parse rate for zone %s",
                    viewModel.state.value!!.zone?.number
            )
            showError(R.string.error_rates)
        }
    }

    /**
     * A shortcut tap sets the duration, the fee shown on the park button and the shortcut picker's
     * duration. For rates that are not shortcuts-only, it also moves the rate picker to the
     * matching shortcut.
     */
    private fun setupShortcutPicker(state: CreateSessionViewModel.SessionState, rate: Rate) {
        view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)?.setListener(object : PickerView.PickerListener<Rate.Shortcut> {
            override fun onItemSelected(item: Rate.Shortcut) {
                dismissRatePickerHint()
                val zoneNumber = state.zone?.number
                analytics.logEvent(
                        "create_session_shortcut_pill",
                        bundleOf(
                                "zone_number" to zoneNumber,
                                "shortcut_description" to item.description,
                                "shortcut_label" to item.label,
                                "shortcut_name" to item.name,
                                "shortcut_duration" to item.duration
                        )
                )
                view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)?.setDuration(item.duration)
                updateDuration(item.duration)
                updateParkButtonFee(item.parkingFee)
                if (!rate.isShortcutsOnly) {
                    (view?.findViewById<FrameLayout>(R.id.ratePicker)?.children?.firstOrNull() as? RatePicker)
                            ?.selectShortcut(RateMapper.toPickerShortcut(item))
                }
            }

            override fun onDismiss() {
            }
        })
    }

    /**
     * Installed only while an activity with resources is attached.
     */
    private fun setupRatePickerListener(ratePicker: RatePicker) {
        if (activity != null && activity?.resources != null) {
            ratePicker.setListener(object : RatePicker.Listener {
                override fun onInteraction() {
                    dismissRatePickerHint()
                }

                // Increments with value 0 are ignored. Any other move updates the duration and fee
                // and clears the shortcut selection. When no shortcut matches the new increment,
                // the shortcut picker's duration is set to 0.
                override fun onIncrementChanged(increment: Increment) {
                    if (increment.value == 0L) {
                        return
                    }
                    updateDuration(increment.durationMinutes)
                    updateParkButtonFee(increment.total)
                    val shortcutPicker = view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)
                    shortcutPicker?.clearSelection()
                    if (increment.shortcuts.isEmpty() && shortcutPicker != null) {
                        shortcutPicker.setDuration(0L)
                    }
                    analytics.logEvent("create_session_picker_change")
                }

                override fun onMaxReached(increment: Increment) {
                    activity?.let {
                        addMessages(ErrorMessage.warning(it.getString(R.string.max_duration_reached)))
                    }
                }

                override fun onMinReached(increment: Increment) {
                    println("We hit our min: $increment")
                }

                override fun onShortcutSelected(shortcut: PickerRate.Shortcut) {
                    view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)?.setDuration(shortcut.duration)
                }

                override fun onReady() {
                }
            })
        }
    }

    /**
     * Three valid layouts result. Shortcuts-only shows the shortcut picker, hides the rate picker
     * and selects the first shortcut. Shortcuts plus a picker shows both, since the rate picker is
     * hidden and then shown again. A picker without shortcuts hides the shortcut picker. Invalid
     * rates are logged and shown as an error.
     */
    private fun showRate(rate: Rate) {
        if (rate.hasValidRates) {
            val shortcutPicker = view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)
            if (!rate.isShortcutsOnly && !rate.hasShortcuts) {
                shortcutPicker?.isVisible = false
            } else {
                shortcutPicker?.setItems(rate.shortcuts)
                shortcutPicker?.isVisible = true
                view?.findViewById<FrameLayout>(R.id.ratePicker)?.isVisible = false
            }
            if (!rate.isShortcutsOnly) {
                view?.findViewById<FrameLayout>(R.id.ratePicker)?.isVisible = true
            } else {
                shortcutPicker?.select(0)
            }
        } else {
            Timber.e(Throwable("Rate for zone: " + viewModel.state.value!!.zone?.number + " is not valid"))
            showError(R.string.error_rates)
        }
    }

    /**
     * The stored duration is what fetchQuote later sends when the quote is fetched. This
     * requires a rate in the state.
     */
    fun updateDuration(duration: Long) {
        selectedDuration = duration
        val rate = viewModel.state.value!!.rate!!
        val durationText = FormatUtils.formatDuration(activity as Context, duration, rate.createdAt, rate.timezone)
        view?.findViewById<TextView>(R.id.durationTextFor)?.text = durationText.first
        view?.findViewById<TextView>(R.id.durationTextUntil)?.text = durationText.second
    }

    /**
     * The fee is formatted in the rate's currency into the park button's continue text; the rate
     * must be non-null.
     */
    fun updateParkButtonFee(fee: Float) {
        val rate = viewModel.state.value!!.rate!!
        view?.findViewById<LoadingButton>(R.id.parkButton)?.setButtonText(
                resources?.getString(
                        R.string.button_text_continue_fee,
                        FormatUtils.formatCurrency(fee, rate.currency, activity as Context)
                )
        )
    }

    /**
     * The vehicle picker is wired and made the inputPicker both right away and again when the
     * transition ends, when it also receives the vehicles, an empty list if none are loaded.
     */
    private fun showEnterVehicleScene(state: CreateSessionViewModel.SessionState, zone: Zone) {
        val vehicleScene = Scene.getSceneForLayout(view?.findViewById<ViewGroup>(R.id.sceneRoot)!!, R.layout.scene_enter_vehicle, activity!!)
        vehicleScene.setEnterAction {
            if (!viewModel.isZoneFixed) {
                view?.findViewById<TextView>(R.id.zoneText)?.text = zone.number
                view?.findViewById<TextView>(R.id.zoneTitleTextView)?.text = zone.name
            }
        }
        vehicleScene.goWithTransition(activity, R.transition.transition_vehicle_scene, object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                super.onTransitionEnd(transition)
                val vehiclePicker = view?.findViewById<VehiclePicker>(R.id.vehiclePicker)
                vehiclePicker?.setVehicles(state.vehicles ?: emptyList())
                vehiclePicker?.setListener(vehiclePickerListener)
                inputPicker = vehiclePicker
                showZoneInfoButton(state.zone!!)
            }
        })
        val vehiclePicker = view?.findViewById<VehiclePicker>(R.id.vehiclePicker)
        vehiclePicker?.setListener(vehiclePickerListener)
        inputPicker = vehiclePicker
        textEntryTarget = view?.findViewById(R.id.plateText)
    }

    private fun setPickerText(text: String, highlight: Boolean = false) {
        inputPicker?.setText(text, highlight)
    }

    /**
     * Centers the zone number under its title. For a non-fixed zone, it shows the info button,
     * which opens details for the zone passed in.
     */
    private fun showZoneInfoButton(zone: Zone) {
        val zoneText = view?.findViewById<TextView>(R.id.zoneText)
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        params.addRule(RelativeLayout.BELOW, R.id.zoneTitleTextView)
        zoneText?.layoutParams = params
        if (!viewModel.isZoneFixed) {
            val infoButton = view?.findViewById<ImageView>(R.id.infoButton)
            infoButton?.visibility = View.VISIBLE
            infoButton?.setOnClickListener {
                showZoneInfo(zone)
            }
        }
    }

    /**
     * Runs after every state. It re-centers the space number under its title. When a space exists,
     * it shows the space button, which opens the space's warnings if any, else its policy link.
     */
    private fun showStateScreen(state: CreateSessionViewModel.SessionState) {
        val spaceTextLayout = view?.findViewById<RelativeLayout>(R.id.spaceTextLayout)
        val spaceTextView = spaceTextLayout?.findViewById<TextView>(R.id.spaceTextView)
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        params.addRule(RelativeLayout.BELOW, R.id.spaceTitleTextView)
        spaceTextView?.layoutParams = params
        val notificationButton = view?.findViewById<ImageView>(R.id.spaceNotificationButton)
        val space = state.space
        if (space != null) {
            notificationButton?.visibility = View.VISIBLE
            notificationButton?.setOnClickListener {
                val notifications = state.spaceAvailability?.notifications
                if (!notifications.isNullOrEmpty()) {
                    showNotifications(notifications, NotificationStyle.WARNING)
                } else {
                    showSpacePolicy(space)
                }
            }
        }
    }

    /**
     * Opens the policy link in whatever app handles the URI. When no app can, a generic error is
     * shown. Spaces without a policy do nothing.
     */
    private fun showSpacePolicy(space: Space?) {
        if (space != null) {
            val spacePolicy = space.spacePolicy
            if (spacePolicy != null) {
                analytics.logEvent("create_session_space_policy", bundleOf("space_number" to space.number))
                try {
                    val uri = Uri.parse(spacePolicy)
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    showGenericError()
                }
            }
        }
    }

    /**
     * Builds a ZoneEntryPad over the pad with clearOnConfirm set to true. When the current layout
     * has no number pad, nothing is set up.
     */
    private fun setupNumberPad(numberPad: NumberPad?, onConfirmListener: NumberPadHandler.ConfirmListener) {
        if (numberPad != null) {
            ZoneEntryPad(numberPad, onConfirmListener, true)
        }
    }

    /**
     * Without fine-location permission, the view model is told there is no location. With it, the
     * cached last location is used when present; otherwise updates are requested on the main
     * looper, limited by locationInterval and locationTimeout.
     */
    private fun requestLocation(locationProvider: FusedLocationProviderClient) {
        activity?.let { activity ->
            if (ContextCompat.checkSelfPermission(activity as Context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                locationProvider.lastLocation.addOnSuccessListener { location ->
                    if (location != null) {
                        onLocationReceived(location)
                    } else {
                        val request = LocationRequest.create()
                                .setInterval(locationInterval)
                                .setExpirationDuration(locationTimeout)
                        locationProvider.requestLocationUpdates(request, locationCallback, activity.mainLooper)
                    }
                }
            } else {
                viewModel.setLocation(null)
            }
        }
    }

    /**
     * Any received location turns on the zone picker's location mode before the view model gets
     * the location.
     */
    private fun onLocationReceived(location: android.location.Location) {
        view?.findViewById<ZonePicker>(ViewIds.zonePicker)?.setLocationEnabled(true)
        viewModel.setLocation(location)
    }

    private fun showNotifications(notifications: List<Notification>, style: NotificationStyle = NotificationStyle.DEFAULT, combine: Boolean = false) {
        // Notifications with an empty message are dropped before anything is shown. With combine
        // set and more than one left, all messages are joined with "<br>" into a copy of the
        // first Notification, which becomes the only one shown. For example, messages "A" and "B"
        // become one message "A<br>B".
        var visibleNotifications = notifications.filter { it.message.isNotEmpty() }
        if (combine && visibleNotifications.size > 1) {
            // Several notifications are merged into the first one, separated by line breaks
            var combinedMessage = ""
            visibleNotifications.forEach { notification ->
                if (combinedMessage != "") {
                    combinedMessage += "<br>"
                }
                combinedMessage += notification.message
            }
            visibleNotifications = listOf(visibleNotifications[0].copy(message = combinedMessage))
        }
        // Each message's HTML is turned into plain text, so merged "<br>" joins become line
        // breaks. The three styles differ only in color and icon, and every action opens the
        // current zone's details and dismisses the message.
        val messages = visibleNotifications.map { notification ->
            val text = HtmlCompat.fromHtml(notification.message, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
            when (style) {
                NotificationStyle.WARNING -> ErrorMessage(
                        text,
                        R.drawable.notification_background_primary,
                        R.color.warn,
                        R.drawable.ic_warning,
                        action = { handle ->
                            showZoneInfo(viewModel.state.value?.zone)
                            handle.dismiss()
                        },
                        textColor = R.color.onAccent
                )
                NotificationStyle.DEFAULT -> ErrorMessage(
                        text,
                        R.drawable.notification_background_primary,
                        R.color.success,
                        R.drawable.ic_info_black_24dp,
                        action = { handle ->
                            showZoneInfo(viewModel.state.value?.zone)
                            handle.dismiss()
                        },
                        textColor = R.color.onAccent
                )
                NotificationStyle.ERROR -> ErrorMessage(
                        text,
                        R.drawable.notification_background_primary,
                        R.color.error,
                        R.drawable.ic_warning,
                        action = { handle ->
                            showZoneInfo(viewModel.state.value?.zone)
                            handle.dismiss()
                        },
                        textColor = R.color.onAccent
                )
            }
        }
        addMessages(*messages.toTypedArray())
    }

    /**
     * Rows reuse convertView when one is given. The city and state come from each zone's location,
     * and the icon follows isSelected, so notifyDataSetChanged redraws the selection.
     */
    private inner class ZoneAdapter(context: Context, private val dataSource: ArrayList<ZoneOption>) : BaseAdapter() {
        private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getCount(): Int {
            return dataSource.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItem(position: Int): Any {
            return dataSource[position]
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val rowView = convertView ?: inflater.inflate(R.layout.view_zone_multi_list_item, parent, false)
            val cityText = rowView.findViewById<TextView>(R.id.cityName)
            val stateText = rowView.findViewById<TextView>(R.id.stateName)

            val zoneSelectionOption: ZoneOption = getItem(position) as ZoneOption
            val checkboxImage = rowView.findViewById<ImageView>(R.id.zoneSelectCheckBoxImage)

            cityText.text = zoneSelectionOption.zone.location.city
            stateText.text = zoneSelectionOption.zone.location.state

            if (zoneSelectionOption.isSelected) {
                checkboxImage.setImageDrawable(resources?.getDrawable(R.drawable.ic_check, null))
                checkboxImage.setColorFilter(
                        ContextCompat.getColor(activity as Context, R.color.colorAccent),
                        PorterDuff.Mode.SRC_IN
                )
            } else {
                checkboxImage.setImageDrawable(resources?.getDrawable(R.drawable.code_circle_filled, null))
                checkboxImage.setColorFilter(
                        ContextCompat.getColor(activity as Context, R.color.unselectedRadioButton),
                        PorterDuff.Mode.SRC_IN
                )
            }
            return rowView
        }
    }

    /**
     * Number pad handler shared by zone entry and numeric space entry. Digits are appended and
     * delete removes the last character, with no change on empty text. Each change is mirrored
     * into inputPicker and the zone picker and clears any error styling.
     */
    private inner class ZoneEntryPad(
            numberPad: NumberPad,
            onConfirmListener: NumberPadHandler.ConfirmListener,
            clearOnConfirm: Boolean
    ) : NumberPadHandler(numberPad, onConfirmListener, clearOnConfirm) {
        override fun onValue(value: Int) {
            textEntryTarget?.append(value.toString())
            inputPicker?.setText(textEntryTarget?.text.toString())
            val zonePicker = this@CreateSessionController.view?.findViewById<ZonePicker>(ViewIds.zonePicker)
            zonePicker?.setZoneEntryText(textEntryTarget?.text?.toString())
            clearEntryError()
        }

        override fun onDelete() {
            var zoneText = textEntryTarget?.text.toString()
            if (zoneText.isNotEmpty()) {
                zoneText = zoneText.substring(0, zoneText.length - 1)
            }
            textEntryTarget?.text = zoneText
            inputPicker?.setText(zoneText)
            val zonePicker = this@CreateSessionController.view?.findViewById<ZonePicker>(ViewIds.zonePicker)
            zonePicker?.setZoneEntryText(zoneText)
            clearEntryError()
        }
    }

    /**
     * Pairs a zone with its checked state for the multi-zone list; setupMultiZoneDialog flips
     * isSelected as rows are tapped.
     */
    class ZoneOption {

        val zone: Zone

        var isSelected: Boolean = false

        constructor(zone: Zone, selected: Boolean) {
            this.zone = zone
            isSelected = selected
        }
    }

    companion object {
        private const val ShowMenu = "showMenu"
        private const val ZoneId = "zoneId"

        /**
         * A null zoneId leaves the key out of the Bundle, so showEnterZone reads 0 and treats the
         * zone as not preset.
         */
        fun newInstance(showMenu: Boolean, zoneId: Long?): CreateSessionController {
            return CreateSessionController(Bundle().apply {
                putBoolean(ShowMenu, showMenu)
                zoneId?.let {
                    putLong(ZoneId, it)
                }
            })
        }
    }
}
