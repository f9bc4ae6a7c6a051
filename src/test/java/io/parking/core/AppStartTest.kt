/*
 * Robolectric tests of startup: the application's injected members, the route from the pager
 * through sign-in and back to the pages, and injection into a Conductor controller. A token under
 * "access_token" in the "tokens" shared preferences is what makes a test count as signed in. The
 * sign-in test starts a ParkingApiServer itself and stops it in finally, so a failed step doesn't
 * leave it running.
 */
package io.parking.core

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.RouterTransaction
import com.passportparking.mobile.cincyezpark.R

import io.parking.core.data.until
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.bottomsheet.FindParkingFragment
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.zone.detail.ZoneDetailFragment
import io.parking.stub.ParkingApiServer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startsFromTheManifestAndShowsTheFindParkingPage() {
        val app = RuntimeEnvironment.getApplication() as ParkingApplication
        // Robolectric runs the application's onCreate before the test, so these must already be
        // set by then.
        assertNotNull(app.idSetter)
        assertNotNull(app.tree)
        assertNotNull(app.controllerInjector())

        // commit() writes at once, so the token is in place before PagerActivity is built.
        app.getSharedPreferences("tokens", 0).edit().putString("access_token", "signed-in").commit()
        val activity = Robolectric.buildActivity(PagerActivity::class.java).setup().get()
        // Runs the posted main-thread work so the pager's first page can reach the resumed state.
        shadowOf(Looper.getMainLooper()).idle()

        // first throws if no fragment is resumed, which fails the test before the type check.
        val page = activity.supportFragmentManager.fragments.first { it.isResumed }
        assertTrue(page is FindParkingFragment)
        assertNotNull((page as FindParkingFragment).findParkingViewModel)
    }

    @Test
    fun withNobodySignedInSignInComesFirstThenThePages() {
        val app = RuntimeEnvironment.getApplication()
        // With no token saved, the pager is expected to finish itself and start onboarding.
        val pager = Robolectric.buildActivity(PagerActivity::class.java).setup().get()
        val onboarding = shadowOf(app).nextStartedActivity
        assertTrue(pager.isFinishing)
        assertEquals(OnBoardingActivity::class.java.name, onboarding.component!!.className)

        val server = ParkingApiServer()
        server.start(8089)
        try {
            // Built from the started intent itself, so onboarding gets whatever extras the pager
            // put in it.
            val activity = Robolectric.buildActivity(OnBoardingActivity::class.java, onboarding).setup().get()
            activity.findViewById<EditText>(R.id.loginId).setText("5550100")
            activity.findViewById<EditText>(R.id.pin).setText("9999")
            activity.findViewById<Button>(R.id.signIn).performClick()
            val error = activity.findViewById<TextView>(R.id.signInError)
            // The sign-in answer comes off the main thread, so until keeps running the looper
            // until the error text appears or five seconds pass.
            until { error.text.isNotEmpty() }
            assertEquals(activity.getString(R.string.onboarding_failed), error.text.toString())
            // A second attempt with the other PIN is expected to succeed, which shows up as the
            // activity finishing.
            activity.findViewById<EditText>(R.id.pin).setText("1234")
            activity.findViewById<Button>(R.id.signIn).performClick()
            until { activity.isFinishing }
        } finally {
            server.stop()
        }
        // Checked after the server stops: a successful sign-in must have saved a token and started
        // PagerActivity again.
        assertNotNull(app.getSharedPreferences("tokens", 0).getString("access_token", null))
        assertEquals(PagerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun controllerInjectorInjectsAControllerWhenItIsAttached() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // A bare container with a framework id is enough for the router; no layout from the app is
        // needed.
        val container = FrameLayout(activity).also { it.id = android.R.id.custom; activity.setContentView(it) }
        val controller = ZoneDetailFragment.newInstance(101)
        // setRoot attaches the controller, and the idle below lets the attach run.
        Conductor.attachRouter(activity, container, null).setRoot(RouterTransaction.with(controller))
        shadowOf(Looper.getMainLooper()).idle()
        // The test's claim is that attaching alone, with no other call, sets the controller's
        // viewModel.
        assertNotNull(controller.viewModel)
    }
}
