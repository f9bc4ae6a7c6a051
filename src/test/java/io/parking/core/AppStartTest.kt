package io.parking.core

import android.os.Looper
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.RouterTransaction

import io.parking.core.ui.bottomsheet.FindParkingFragment
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.zone.detail.ZoneDetailFragment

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
        assertNotNull(app.idSetter)
        assertNotNull(app.tree)
        assertNotNull(app.controllerInjector())

        val activity = Robolectric.buildActivity(PagerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val page = activity.supportFragmentManager.fragments.first { it.isResumed }
        assertTrue(page is FindParkingFragment)
        assertNotNull((page as FindParkingFragment).findParkingViewModel)
    }

    @Test
    fun controllerInjectorInjectsAControllerWhenItIsAttached() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val container = FrameLayout(activity).also { it.id = android.R.id.custom; activity.setContentView(it) }
        val controller = ZoneDetailFragment.newInstance(101)
        Conductor.attachRouter(activity, container, null).setRoot(RouterTransaction.with(controller))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(controller.viewModel)
    }
}
