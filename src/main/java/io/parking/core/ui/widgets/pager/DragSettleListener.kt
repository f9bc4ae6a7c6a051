package io.parking.core.ui.widgets.pager

import androidx.viewpager.widget.ViewPager

abstract class DragSettleListener : ViewPager.OnPageChangeListener {
    private var settling: Boolean = false
    private var lastState: Int = 0

    fun isSettling(): Boolean = settling

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // unused
    }

    override fun onPageScrollStateChanged(state: Int) {
        // The states are ViewPager's 0 idle, 1 dragging and 2 settling. Only a drag that goes
        // straight into settling sets the flag, so a settle that starts from idle never does.
        if (lastState == 1 && state == 2) {
            // Drag released, the pager is settling
            settling = true
        } else if (lastState == 2 && state == 0) {
            // Settled back to idle
            settling = false
        }
        lastState = state
    }
}
