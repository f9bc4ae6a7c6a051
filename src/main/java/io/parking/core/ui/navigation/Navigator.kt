/*
 * Each method builds a Conductor controller, a fragment or an activity intent and hands it to a
 * Router, a FragmentManager or the activity. Controllers are wrapped by the transaction or
 * pushTransaction helpers, by ControllerTransitioner, or by a RouterTransaction with fade
 * handlers. The router call chosen sets the back stack: pushController adds on top, setRoot
 * replaces the whole stack and replaceTopController swaps only the top. Where a screen reports
 * back, the caller's controller is set as targetController or passed into newInstance.
 */
package io.parking.core.ui.navigation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler

import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.base.BaseNavigator
import io.parking.core.ui.screens.account.AccountController
import io.parking.core.ui.screens.checkout.payment.PaymentController
import io.parking.core.ui.scenes.vehicle.add.ReservationController
import io.parking.core.ui.screens.checkout.vehicle.VehicleController
import io.parking.core.ui.screens.country.picker.CountryPickerController
import io.parking.core.ui.session.create.CreateSessionController
import io.parking.core.ui.screens.createsession.zones.map.ZoneMapController
import io.parking.core.ui.screens.findparking.main.FindParkingController
import io.parking.core.ui.screens.help.HelpController
import io.parking.core.ui.screens.home.HomeController
import io.parking.core.ui.bottomsheet.NearbyZonesFragment
import io.parking.core.ui.bottomsheet.PoiDetailBottomSheet
import io.parking.core.ui.bottomsheet.ZoneDetailBottomSheetFragment
import io.parking.core.ui.screens.receipt.ReceiptController
import io.parking.core.ui.screens.receiptdetail.ReceiptDetailController
import io.parking.core.ui.screens.review.AppReviewDialogFragment
import io.parking.core.ui.screens.session.SessionController
import io.parking.core.ui.screens.session.settings.SettingsController
import io.parking.core.ui.wallet.payments.NewSessionController
import io.parking.core.ui.screens.sessions.detail.SessionDetailController
import io.parking.core.ui.addcard.AddCardFragment
import io.parking.core.ui.screens.sessions.history.ParkingHistoryController
import io.parking.core.ui.screens.sms.SmsPreferencesFragment
import io.parking.core.ui.support.SupportFragment
import io.parking.core.ui.screens.wallet.detail.WalletController
import io.parking.core.ui.wallet.ParkingSpaceController
import io.parking.core.ui.wallet.SelectWalletController
import io.parking.core.ui.wallet.ZoneListController
import io.parking.core.ui.widgets.dialog.MessageDialogController
import io.parking.core.ui.widgets.dialog.applyTransitions
import io.parking.core.ui.widgets.transition.ControllerTransitioner
import io.parking.core.utils.events.EventRelay

/**
 * Opens the app's screens, bottom sheets and dialogs.
 */
class Navigator : BaseNavigator() {

    /**
     * Kinds of event an EventBundle can carry; within this class only SESSION is published.
     */
    enum class EventType {
        ACCOUNT,
        SESSION,
        NEW_SESSION,
        FIND_PARKING,
        FIND_PARKING_CREATE_SESSION,
        LOGOUT
    }

    /**
     * Private to this navigator; publishSessionEvent is the only member here that posts to it.
     */
    private val eventRelay = EventRelay<EventBundle>()

    /**
     * bundle defaults to null, so an event can carry only its type.
     */
    data class EventBundle(val event: EventType, val bundle: Bundle? = null)

    fun openOnboarding(activity: Activity) {
        // Unlike AppLauncher.launchOnboarding, no extras are added and no transition is
        // overridden.
        val intent = Intent(activity, OnBoardingActivity::class.java)

        activity.run {
            startActivity(intent)
            finish()
        }
    }

    /**
     * replaceRoot selects which of the two router calls receives the same transaction.
     * editWallet is only handed on to the new controller.
     */
    fun openNewSession(router: Router, targetController: Controller?, editWallet: Boolean = false, replaceRoot: Boolean = false) {
        // The target is set before the transaction is built, so the new controller can report back
        // to the caller; a null target leaves it without one.
        val fragment = NewSessionController.newInstance(editWallet)
        fragment.targetController = targetController
        // With replaceRoot true the stack is cleared and back leaves the router; with false the
        // screen goes on top and back returns to the caller.
        router.run { if (replaceRoot) setRoot(transaction(fragment)) else pushController(transaction(fragment)) }
    }

    fun openHome(router: Router) {
        router.pushController(transaction(HomeController()))
    }

    fun openVehicle(router: Router) {
        // setRoot discards the whole stack, so back does not return to the screen that called
        // this.
        router.setRoot(transaction(VehicleController()))
    }

    fun openSettings(router: Router) {
        router.setRoot(transaction(SettingsController()))
    }

    fun openAccount(router: Router) {
        // Only the top controller is swapped, so whatever lay beneath it is still reached by back.
        router.replaceTopController(transaction(AccountController()))
    }

    fun openSelectWallet(router: Router, quoteId: Long, target: Controller, showWalletList: Boolean = false) {
        // The caller is set as target so the selected wallet can be reported back.
        val fragment = SelectWalletController.newInstance(quoteId, showWalletList)
        fragment.targetController = target

        router.pushController(transaction(fragment))
    }

    fun openZoneList(multiSelect: Boolean, selections: List<Boolean>?, router: Router, zoneId: Long, sessionId: Long,
                     labels: List<String>?, ids: List<Long>?, target: Controller) {
        // Parameters reach newInstance in a different order than they arrive; the nullable lists
        // are passed through as they are.
        val fragment = ZoneListController.newInstance(zoneId, sessionId, labels, ids, selections, multiSelect)
        fragment.targetController = target

        router.pushController(transaction(fragment))
    }

    fun openParkingSpace(router: Router, zoneId: Long, sessionId: Long? = null, loginLicensePlate: Boolean = false, zoneName: String, spaceOrLPN: String, zoneNumber: String, requiresReservation: Boolean? = false, integrateZone: Boolean = false, reservationProviderType: Long? = null) {
        val fragment = ParkingSpaceController.newInstance(zoneName, zoneNumber, spaceOrLPN, zoneId, sessionId, loginLicensePlate, requiresReservation, integrateZone, reservationProviderType)

        // integrateZone picks a plain push with pushTransaction; otherwise ControllerTransitioner
        // decides how the screen appears.
        if (integrateZone) {
            router.pushController(pushTransaction(fragment))
        } else {
            ControllerTransitioner.show(router, fragment)

        }
    }

    fun openZoneMap(router: Router, requestCode: Long, target: Controller) {
        // Here the request code and target are given to newInstance instead of being set as
        // targetController.
        val routerTransaction = RouterTransaction.with(ZoneMapController.newInstance(requestCode, target))
        // FadeChangeHandler(false) keeps the previous view attached on push, so the map fades in
        // over it; pop uses the default handler.
        routerTransaction.pushChangeHandler(FadeChangeHandler(false))
        routerTransaction.popChangeHandler(FadeChangeHandler())

        router.pushController(routerTransaction)
    }

    fun openReservation(router: Router) {
        ControllerTransitioner.show(router, ReservationController())
    }

    fun openPayment(router: Router, parkingSessionId: Long, target: Controller) {
        // Session-based overload of PaymentController.newInstance; openConfirmPayment uses the
        // quote-based one.
        router.pushController(transaction(PaymentController.newInstance(parkingSessionId, target)))
    }

    /**
     * Confirm and pay for a quote: the payment screen, with what the quote is for.
     */
    fun openConfirmPayment(router: Router, quoteId: Long, target: Controller?, zoneName: String, description: String, zoneNumber: String, cardId: Long?) {
        // cardId may be null, and that null is passed on to the payment screen.
        router.pushController(transaction(PaymentController.newInstance(quoteId, target, zoneName, description, zoneNumber, cardId)))
    }

    /**
     * The app review and SMS preference screens are fragments: they go over the router's activity.
     */
    fun openAppReview(router: Router, quoteId: Long) {
        showOverActivity(router, AppReviewDialogFragment.newInstance(quoteId), "APP_REVIEW_DIALOG_FRAGMENT")
    }

    fun openSms(router: Router, quoteId: Long) {
        showOverActivity(router, SmsPreferencesFragment.newInstance(quoteId), "SMS_PREFERENCES_FRAGMENT")
    }

    private fun showOverActivity(router: Router, fragment: Fragment, tag: String) {
        (router.activity as? FragmentActivity)?.supportFragmentManager?.beginTransaction()
            ?.add(android.R.id.content, fragment, tag)?.addToBackStack(null)?.commit()
    }

    fun openParkingSession(router: Router, sessionId: Long) {
        router.pushController(transaction(SessionController.newInstance(sessionId)))
    }

    fun openActiveSession(router: Router, sessionId: Long) {
        // Differs from openParkingSession by the true flag and by using pushTransaction in place
        // of transaction.
        router.pushController(pushTransaction(SessionController.newInstance(sessionId, true)))
    }

    fun openSession(router: Router, sessionId: Long) {
        // Pushes the same controller with the same transaction as openSessionDetail.
        router.pushController(transaction(SessionDetailController.newInstance(sessionId)))
    }

    fun openSessionDetail(router: Router, sessionId: Long) {
        router.pushController(transaction(SessionDetailController.newInstance(sessionId)))
    }

    fun openZoneSearch(router: Router, zoneId: Long?, showAsRoot: Boolean) {
        // Fades in both directions, unlike the receipt and zone-map screens, which keep the
        // previous view on push.
        val routerTransaction = RouterTransaction.with(CreateSessionController.newInstance(showMenu = false, zoneId = zoneId))
        routerTransaction.pushChangeHandler(FadeChangeHandler())
        routerTransaction.popChangeHandler(FadeChangeHandler())

        // showAsRoot clears the stack so the search screen becomes the only one; otherwise it is
        // pushed on top.
        router.run { if (showAsRoot) setRoot(routerTransaction) else pushController(routerTransaction) }
    }


    fun openReceipt(router: Router, receiptId: Long) {
        // Same fade setup as openZoneMap: the previous view stays attached while the receipt fades
        // in.
        val routerTransaction = RouterTransaction.with(ReceiptController.newInstance(receiptId))
        routerTransaction.pushChangeHandler(FadeChangeHandler(false))
        routerTransaction.popChangeHandler(FadeChangeHandler())

        router.pushController(routerTransaction)
    }

    fun openReceiptDetail(router: Router, receiptId: Long) {
        // Same transition pattern as openReceipt, for the detail controller.
        val routerTransaction = RouterTransaction.with(ReceiptDetailController.newInstance(receiptId))
        routerTransaction.pushChangeHandler(FadeChangeHandler(false))
        routerTransaction.popChangeHandler(FadeChangeHandler())

        router.pushController(routerTransaction)
    }

    fun showZoneDetailSheet(supportFragmentManager: FragmentManager, view: View) {
        // The view's id names the container; the view must have an id that lies in this manager's
        // hierarchy.
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(view.id, ZoneDetailBottomSheetFragment(), "ZONE_DETAIL_BOTTOM_SHEET_FRAGMENT")
        // On the back stack, so back removes the sheet and restores what the container held.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    fun showNearbyZones(supportFragmentManager: FragmentManager, view: View) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // No addToBackStack here, so back does not undo this replace, unlike the two detail
        // sheets.
        fragmentTransaction.replace(view.id, NearbyZonesFragment(), "NEARBY_ZONES_FRAGMENT")
        fragmentTransaction.commit()
    }

    fun showPoiDetailSheet(supportFragmentManager: FragmentManager, view: View) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(view.id, PoiDetailBottomSheet(), "POI_DETAIL_BOTTOM_SHEET_FRAGMENT")
        // Like the zone sheet, back dismisses it.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    fun openParkingHistory(router: Router, accountId: Long) {
        // The account id is handed to the history controller as its only argument.
        router.pushController(transaction(ParkingHistoryController.newInstance(accountId)))
    }

    /**
     * The transaction is configured by applyTransitions before it is handed to the router.
     */
    fun openSupport(router: Router) {

        val routerTransaction = RouterTransaction.with(SupportFragment())
        applyTransitions(routerTransaction)

        // setRoot makes support the only screen, so back leaves the router.
        router.setRoot(routerTransaction)
    }

    fun openAddCard(router: Router, fromPurchaseWallet: Boolean = false) {
        // fromPurchaseWallet defaults to false and is only passed on to the new screen.
        val fragment = AddCardFragment.newInstance(fromPurchaseWallet)
        ControllerTransitioner.show(router, fragment)
    }

    fun openFindParking(router: Router) {
        // setRoot discards the whole stack, as for the other root screens.
        router.setRoot(transaction(FindParkingController()))
    }

    fun showMessageDialog(router: Router, content: String?) {
        // content may be null and is passed by name, leaving newInstance's other parameters at
        // their defaults.
        router.pushController(transaction(MessageDialogController.newInstance(content = content)))
    }

    fun publishSessionEvent() {
        // Posts a SESSION event with no bundle.
        eventRelay.publish(EventBundle(EventType.SESSION))
    }

    fun openWallet(router: Router, cardId: Long, walletCurrency: String) {
        // Card id and currency code go to the wallet screen, which is pushed on top.
        router.pushController(transaction(WalletController.newInstance(cardId, walletCurrency)))
    }
    fun openHelp(router: Router) {
        // Help also replaces the whole stack.
        router.setRoot(transaction(HelpController()))
    }

    fun openCountryPicker(router: Router, targetController: Controller, currentCountryISO: String) {
        // The current country ISO code and the target go into newInstance, so the picked country
        // can be returned to the caller.
        val fragment = CountryPickerController.newInstance(currentCountryISO, targetController)
        ControllerTransitioner.show(router, fragment)
    }

}
