/*
 * Checks the behaviour of BaseController that screens share: lifecycle hooks, the message list,
 * the toolbar and back navigation, and message dialogs. Each test attaches a Conductor router to a
 * plain AppCompatActivity under Robolectric. ProbeController records the order of its hooks and of
 * LiveData deliveries, while HomeController serves as an ordinary screen. After each push or pop
 * the main looper is idled, so transitions and posted work finish before anything is asserted.
 */
package io.parking.core.ui.base

import android.app.Application
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.MutableLiveData
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ViewIds
import io.parking.core.ui.screens.home.HomeController
import io.parking.core.ui.widgets.dialog.MessageDialogController
import io.parking.core.ui.widgets.dialog.applyTransitions
import io.parking.core.ui.widgets.messages.ErrorMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import io.parking.core.ui.viewsOf

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BaseControllerTest {

    /** Records its hooks and what an observed LiveData delivers. */
    class ProbeController : BaseController() {
        /**
         * An append-only log; the tests read it in order.
         */
        val events = mutableListOf<String>()
        /**
         * Set before the probe attaches, so the value waits until observation becomes active.
         */
        val data = MutableLiveData<String>()

        override fun injectDependencies() {
            events += "inject"
            // Observes with the controller itself as lifecycle owner, so delivery follows its
            // attach state; a value set earlier arrives once it becomes active.
            data.observe(this) { events += "data $it" }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
            events += "createView"
            // A bare container is enough, since the probe needs a view only in order to attach.
            return FrameLayout(container.context)
        }
    }

    private fun router(): Pair<AppCompatActivity, Router> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val container = FrameLayout(activity)
        activity.setContentView(container)
        // Passing null as the saved state gives a new router with an empty backstack.
        return activity to Conductor.attachRouter(activity, container, null)
    }

    /**
     * Includes hidden TextViews too, in layout order.
     */
    private fun texts(view: View): List<String> = viewsOf(TextView::class.java, view).map { it.text.toString() }

    @Test
    fun lifecycleInjectsOnceAndDeliversOnlyWhileAttached() {
        val (_, router) = router()
        val probe = ProbeController()
        probe.data.value = "a"
        router.setRoot(RouterTransaction.with(probe))
        // Injection runs before the view is created, and the pending "a" arrives only after
        // createView, once the probe is attached.
        assertEquals(listOf("inject", "createView", "data a"), probe.events)

        // Pushing another screen detaches the probe.
        router.pushController(RouterTransaction.with(HomeController()))
        shadowOf(Looper.getMainLooper()).idle()
        probe.data.value = "b"
        // A value set while the probe is detached is held back.
        assertFalse(probe.events.contains("data b"))
        router.popCurrentController()
        shadowOf(Looper.getMainLooper()).idle()
        // Popping back re-attaches the probe and delivers the held value.
        assertEquals("data b", probe.events.last())
        // Re-attaching must not inject a second time.
        assertEquals(1, probe.events.count { it == "inject" })
    }

    @Test
    fun messagesShowDismissAndRemoveByTag() {
        val (_, router) = router()
        val screen = HomeController()
        router.setRoot(RouterTransaction.with(screen))
        var tapped = 0

        // Messages appear under the Home title in the order they were added, with showError's text
        // between the two batches.
        screen.addMessages(ErrorMessage.info("info"), ErrorMessage("tagged", tag = "hint"))
        screen.showError(R.string.generic_error)
        // The action counts taps and dismisses its own message.
        screen.addMessages(ErrorMessage.warning("act").apply { setAction { tapped++; it.dismiss() } })
        val root = screen.view!!
        assertEquals(listOf("Home", "info", "tagged", "Something went wrong. Please try again.", "act"), texts(root))

        // Removing by tag drops only the message tagged "hint".
        screen.removeMessage("hint")
        assertFalse(texts(root).contains("tagged"))
        // Tapping the action message runs its action once.
        messageView(root, "act").performClick()
        assertEquals(1, tapped)
        // Tapping a plain info message dismisses it, leaving only the title and the error text.
        messageView(root, "info").performClick()
        assertEquals(listOf("Home", "Something went wrong. Please try again."), texts(root))
    }

    /**
     * last() takes the final matching text in layout order, and the click goes to its parent, the
     * message row.
     */
    private fun messageView(root: View, text: String): View =
        viewsOf(TextView::class.java, root).last { it.text.toString() == text }.parent as View

    @Test
    fun toolbarGetsTitleAndBackGoesBack() {
        val (activity, router) = router()
        router.setRoot(RouterTransaction.with(HomeController()))
        val pushed = HomeController()
        router.pushController(RouterTransaction.with(pushed))
        shadowOf(Looper.getMainLooper()).idle()
        // The pushed screen's toolbar must carry the title and a navigation icon.
        val toolbar = pushed.view!!.findViewById<Toolbar>(ViewIds.toolbar)
        assertEquals("Home", toolbar.title)
        assertNotNull(toolbar.navigationIcon)

        // Navigation pops back to the root and leaves the activity running.
        findNavButton(toolbar).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, router.backstackSize)
        assertFalse(activity.isFinishing)

        // close() on the only remaining screen must finish the activity.
        router.backstack[0].controller.let { it as HomeController }.close()
        assertTrue(activity.isFinishing)
    }

    /**
     * The first child that is not a TextView is taken as the navigation button; the title views
     * are TextViews.
     */
    private fun findNavButton(toolbar: Toolbar): View =
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it !is TextView }

    @Test
    fun messageDialogShowsTextOrANamedAssetAndCloses() {
        val (_, router) = router()
        router.setRoot(RouterTransaction.with(HomeController()))
        // The content names an asset file; its rendered text is checked for the page's heading.
        val asset = MessageDialogController.MessageDialogControllerFactory.newInstance(content = "terms.html")
        router.pushController(RouterTransaction.with(asset).also { applyTransitions(it) })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(asset.view!!).any { it.startsWith("Terms of Service") })
        // Plain content is read as HTML, so the tags are dropped: "<b>Plain</b> text" shows as
        // "Plain text".
        router.pushController(RouterTransaction.with(MessageDialogController.newInstance(content = "<b>Plain</b> text")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Plain text", texts(router.backstack.last().controller.view!!).first())

        // Closing the top dialog pops only that dialog, leaving Home and the asset dialog on the
        // backstack.
        router.backstack.last().controller.view!!.findViewById<View>(R.id.messageDialogClose).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, router.backstackSize)
    }
}
