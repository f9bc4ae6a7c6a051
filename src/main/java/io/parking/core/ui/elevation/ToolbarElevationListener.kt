/*
 * Each scroll callback adds dy to a running offset and starts a new ObjectAnimator on the
 * toolbar's elevation, running from the current elevation to one of two dimension resources.
 */
package io.parking.core.ui.elevation

import android.animation.ObjectAnimator
import android.content.Context

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.passportparking.mobile.cincyezpark.R

/**
 * Keeps the toolbar flat while the list sits at its initial position and raises it once the list is scrolled.
 */
class ToolbarElevationListener(
    private val toolbar: Toolbar,
    private val context: Context,
    private val duration: Long = 100
) : RecyclerView.OnScrollListener() {

    /**
     * Sum of every dy this listener has received; it is 0 again only when scrolling returns
     * exactly to the starting offset, e.g. +40 then -40.
     */
    private var scrolledDistance = 0
    private var previousElevation = 0f

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        scrolledDistance += dy
        // Read just before animating, so a new animation starts from wherever an unfinished
        // earlier one left the toolbar.
        previousElevation = toolbar.elevation

        animateElevation(
            if (scrolledDistance == 0) context.resources.getDimension(R.dimen.zero_elevation)
            else context.resources.getDimension(R.dimen.raised_elevation)
        )
    }

    private fun animateElevation(elevation: Float) {
        val elevationAnimator = ObjectAnimator.ofFloat(toolbar, "elevation", previousElevation, elevation)
        elevationAnimator.duration = duration
        elevationAnimator.start()
    }
}
