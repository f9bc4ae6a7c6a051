/*
 * Robolectric tests that build widgets directly from the application context and drive them. They
 * cover: how StatusViews switches state and calls its refresh handler; NumberPad keys forwarded to
 * NumberPadHandler; DiffListAdapter applying queued lists in order; the settling flag of
 * DragSettleListener; and ToolbarElevationListener animating toolbar elevation as a list scrolls.
 */
package io.parking.core.ui.widgets

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.elevation.ToolbarElevationListener
import org.robolectric.RuntimeEnvironment
import io.parking.core.ViewIds
import io.parking.core.ui.widgets.numberpad.NumberPad
import io.parking.core.ui.widgets.numberpad.NumberPadHandler
import io.parking.core.ui.widgets.pager.DragSettleListener
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WidgetsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun statusViewsShowEachStateAndRefreshThroughTheHandler() {
        val status = StatusViews(context)
        val refresh = status.findViewById<View>(ViewIds.refreshButton)
        // The refresh button stays hidden until a handler is assigned. Setting one makes it
        // visible.
        assertEquals(View.GONE, refresh.visibility)
        var refreshes = 0
        status.refreshHandler = object : StatusViews.RefreshListener {
            override fun onRefresh() {
                refreshes++
            }
        }
        assertEquals(View.VISIBLE, refresh.visibility)
        refresh.performClick()
        assertEquals(1, refreshes)

        // Visibility of the progress, empty and load-failed views, in that order.
        fun shown() = listOf(ViewIds.progressBar, ViewIds.emptyStateView, ViewIds.loadFailedView)
            .map { status.findViewById<View>(it).visibility == View.VISIBLE }
        status.setState(StatusViews.ViewState.ERROR)
        status.showLoadFailed("payments", null)
        assertEquals(listOf(false, false, true), shown())
        // "payments" is put into the load-failed message.
        assertEquals("Could not load payments.", status.findViewById<TextView>(ViewIds.text).text.toString())
        status.setState(StatusViews.ViewState.LOADING)
        assertEquals(listOf(true, false, false), shown())
        status.setState(StatusViews.ViewState.EMPTY)
        assertEquals(listOf(false, true, false), shown())
        // currentState reports the last state that was set.
        assertEquals(StatusViews.ViewState.EMPTY, status.currentState)
    }

    @Test
    fun numberPadKeysReachTheHandler() {
        val pad = NumberPad(context)
        val seen = mutableListOf<String>()
        // The handler is constructed but never stored. The test relies on its constructor hooking
        // the pad's buttons to onValue, onDelete and the confirm listener.
        object : NumberPadHandler(pad, object : NumberPadHandler.ConfirmListener {
            override fun onConfirm() {
                seen += "confirm"
            }
        }, true) {
            override fun onValue(value: Int) {
                seen += "$value"
            }

            override fun onDelete() {
                seen += "delete"
            }
        }
        assertEquals("7", pad.findViewById<Button>(ViewIds.button7).text.toString())
        // The click order fixes the order of entries in seen.
        listOf(ViewIds.button7, ViewIds.button0, ViewIds.buttonDelete, ViewIds.buttonConfirm).forEach { pad.findViewById<View>(it).performClick() }
        assertEquals(listOf("7", "0", "delete", "confirm"), seen)
    }

    /** Strings compared by their first letter for identity, by their whole text for contents. */
    class LetterAdapter : DiffListAdapter<String, Unit>() {
        /**
         * "b1" and "b2" count as the same item with changed contents, so the diff reports a change
         * rather than a removal and an insertion.
         */
        override fun areItemsTheSame(oldItem: String, newItem: String) = oldItem[0] == newItem[0]
        override fun areContentsTheSame(oldItem: String, newItem: String) = oldItem == newItem
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(parent.context)) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }

    @Test
    fun diffListAdapterAppliesQueuedListsInOrder() {
        val adapter = LetterAdapter()
        val changes = mutableListOf<String>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { changes += "insert $positionStart $itemCount" }
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) { changes += "change $positionStart" }
        })
        // Both lists are submitted before any diff has been applied. The adapter must apply them
        // in order so the later list wins.
        adapter.submitList(listOf("a1", "b1"))
        adapter.submitList(listOf("a1", "b2", "c1"))
        adapter.requestRefresh()
        // Polls at most 50 times, 20 ms apart (about one second). Each pass idles the main looper
        // so diff results posted from a background thread get applied.
        for (i in 0 until 50) {
            if (adapter.items?.size == 3) break
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("a1", "b2", "c1"), adapter.items)
        // The first list inserts two items at 0. The second list inserts c1 at 2 and changes b1 to
        // b2 at position 1.
        assertEquals(listOf("insert 0 2", "insert 2 1", "change 1"), changes)
    }

    @Test
    fun pagerSettlingAndToolbarElevation() {
        val pager = object : DragSettleListener() {
            override fun onPageSelected(position: Int) {}
        }
        // These are ViewPager's scroll states: 0 idle, 1 dragging, 2 settling. Settling with no
        // drag before it does not count. Dragging then settling does, and idle clears it.
        pager.onPageScrollStateChanged(2)
        assertFalse(pager.isSettling())
        pager.onPageScrollStateChanged(0)
        pager.onPageScrollStateChanged(1)
        pager.onPageScrollStateChanged(2)
        assertTrue(pager.isSettling())
        pager.onPageScrollStateChanged(0)
        assertFalse(pager.isSettling())

        val toolbar = Toolbar(context)
        val list = RecyclerView(context)
        val elevation = ToolbarElevationListener(toolbar, context)
        // A scroll of 40 pixels down raises the toolbar to raised_elevation, and scrolling back up
        // by 40 lowers it to 0. Idling 300 ms lets each elevation animation finish before the
        // check.
        elevation.onScrolled(list, 0, 40)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(context.resources.getDimension(R.dimen.raised_elevation), toolbar.elevation, 0.01f)
        elevation.onScrolled(list, 0, -40)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(0f, toolbar.elevation, 0.01f)
    }
}
