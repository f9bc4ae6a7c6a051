/*
 * Checks Navigator on a Conductor router attached to a Robolectric ControllerActivity: which calls
 * push, which replace the top and which reset the backstack, plus the change handlers, target
 * controllers and arguments they set. It also checks that sheets and the review dialog go into the
 * activity's fragment manager. JUnit builds a new instance for each test, so every test gets its
 * own activity, container and router from the fields.
 */
package io.parking.core.ui.navigation

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.scenes.vehicle.add.ReservationController
import io.parking.core.ui.screens.account.AccountController
import io.parking.core.ui.screens.checkout.payment.PaymentController
import io.parking.core.ui.screens.country.picker.CountryPickerController
import io.parking.core.ui.screens.home.HomeController
import io.parking.core.ui.screens.review.AppReviewDialogFragment
import io.parking.core.ui.screens.session.SessionController
import io.parking.core.ui.screens.session.settings.SettingsController
import io.parking.core.ui.bottomsheet.PoiDetailBottomSheet
import io.parking.core.ui.bottomsheet.ZoneDetailBottomSheetFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigatorTest {

    private val navigator = Navigator()
    /**
     * The SESSION_DETAIL_CONTROLLER extra gives the activity a controller to start, and setup runs
     * it to resumed, so controllerContainer exists for the router below.
     */
    private val activity = Robolectric.buildActivity(ControllerActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ControllerActivity::class.java)
            .putExtra("CONTROLLER_KEY", ControllerActivity.ControllerExtras.ControllerType.SESSION_DETAIL_CONTROLLER)).setup().get()
    /**
     * A container with a real id is added so fragments can be placed by id and found with
     * findFragmentById.
     */
    private val container = FrameLayout(activity).also { it.id = android.R.id.primary; activity.addContentView(it, ViewGroup.LayoutParams(-1, -1)) }
    /**
     * Binds to the activity's controllerContainer with no saved state; the tests drive this router
     * directly and read its backstack.
     */
    private val router: Router = Conductor.attachRouter(activity, activity.findViewById(R.id.controllerContainer), null)

    /**
     * The last backstack transaction is the topmost, visible controller.
     */
    private fun top() = router.backstack.last().controller
    /**
     * Fragment transactions and controller attachment are posted to the main looper, so checks on
     * them must come after idling it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun routesPushSetRootAndReplaceTop() {
        navigator.openSettings(router)
        navigator.openHome(router)
        // openHome pushes, so Settings stays below Home.
        assertEquals(listOf(SettingsController::class, HomeController::class), router.backstack.map { it.controller::class })
        navigator.openAccount(router)
        // openAccount replaces the top controller instead of pushing, so Home is dropped and
        // Settings stays the root.
        assertEquals(listOf(SettingsController::class, AccountController::class), router.backstack.map { it.controller::class })
        navigator.openActiveSession(router, 7)
        // The Int 7 is stored as a Long under "sessionId", with isActive set to true.
        assertEquals(7L, top().args.getLong("sessionId"))
        assertTrue(top().args.getBoolean("isActive"))
        navigator.openSettings(router)
        // A second openSettings resets the backstack to Settings alone.
        assertEquals(listOf(SettingsController::class), router.backstack.map { it.controller::class })
        idle()
        // The new root attaches only after the looper runs.
        assertTrue(top().isAttached)
    }

    @Test
    fun cardsAndDialogsKeepTheirTransitionsTargetsAndArguments() {
        navigator.openHome(router)
        val home = top()
        navigator.openReservation(router)
        // The reservation is pushed as a card with a vertical change handler.
        assertTrue(router.backstack.last().pushChangeHandler() is VerticalChangeHandler)
        assertTrue(top() is ReservationController)
        navigator.openCountryPicker(router, home, "US")
        // The picker keeps home as its target controller and gets the current ISO code in its
        // args.
        assertSame(home, top().targetController)
        assertEquals("US", (top() as CountryPickerController).args.getString("currentCountryISO"))
        navigator.openZoneMap(router, 3, home)
        // The fade used for the zone map keeps the view beneath on push, so home stays in the view
        // hierarchy under the map.
        assertFalse((router.backstack.last().pushChangeHandler() as FadeChangeHandler).removesFromViewOnPush())
        assertSame(home, top().targetController)
        navigator.openConfirmPayment(router, 11, null, zoneName = "Main", description = "AB12", zoneNumber = "101", cardId = 5)
        val payment = top() as PaymentController
        // Numbers passed as Int come back as Long (11 and 5); the null second argument is not
        // among the checked keys.
        assertEquals(listOf(11L, "Main", "AB12", "101", 5L), listOf("quoteId", "zoneName", "description", "zoneNumber", "cardId").map { payment.args.get(it) })
    }

    @Test
    fun sheetsAndFragmentScreensGoIntoTheActivity() {
        val fm = activity.supportFragmentManager
        navigator.showZoneDetailSheet(fm, container)
        idle()
        // The zone detail sheet is found by its tag; the POI sheet below is found by the
        // container's id.
        assertTrue(fm.findFragmentByTag("ZONE_DETAIL_BOTTOM_SHEET_FRAGMENT") is ZoneDetailBottomSheetFragment)
        navigator.showPoiDetailSheet(fm, container)
        idle()
        assertTrue(fm.findFragmentById(container.id) is PoiDetailBottomSheet)
        // Each sheet transaction is added to the back stack, which gives two entries.
        assertEquals(2, fm.backStackEntryCount)
        // openAppReview takes the router but shows a dialog fragment in the router's activity,
        // found by tag, with quoteId 9 stored as a Long.
        navigator.openAppReview(router, 9)
        idle()
        val review = fm.findFragmentByTag("APP_REVIEW_DIALOG_FRAGMENT") as AppReviewDialogFragment
        assertEquals(9L, review.requireArguments().getLong("quoteId"))
        assertEquals("Rate the app", review.toolbar?.title)
    }
}
