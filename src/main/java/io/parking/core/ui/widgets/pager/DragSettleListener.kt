/*
 * Tracks whether a ViewPager is settling after the user lets go of a drag, by following changes in
 * the scroll state.
 */
package io.parking.core.ui.widgets.pager

import androidx.viewpager.widget.ViewPager

abstract class DragSettleListener : ViewPager.OnPageChangeListener {
    private var settling: Boolean = false
    private var lastState: Int = ViewPager.SCROLL_STATE_IDLE

    fun isSettling(): Boolean = settling

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // unused
    }

    override fun onPageScrollStateChanged(state: Int) {
        // This only catches a settle that follows a drag; a settle that starts from idle leaves
        // the flag false.
        if (lastState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING) {
            // Drag released, the pager is settling
            settling = true
        } else if (lastState == ViewPager.SCROLL_STATE_SETTLING && state == ViewPager.SCROLL_STATE_IDLE) {
            // Settled back to idle
            settling = false
        }
        // This is updated after the checks, so each call compares the new state with the one
        // before it.
        lastState = state
    }
}
