/*
 * Compound view that shows loading, empty and load-failed indicators, inflated from one layout.
 * setState switches which indicator views are visible and records the state. showLoadFailed fills
 * in the failure message and image, and refresh forwards clicks on the refresh button to
 * refreshHandler. Only the constructor that takes attributes reads a custom empty image and text.
 */
package io.parking.core.ui.widgets

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.passportparking.mobile.cincyezpark.R

import io.parking.core.Styleables
import io.parking.core.ViewIds

class StatusViews : ConstraintLayout {

    private var emptyImageRes: Int? = null
    private var emptyText: String? = null

    enum class ViewState {
        LOADING, SUCCESS_LOAD, ERROR, EMPTY
    }

    interface RefreshListener {
        fun onRefresh()
    }

    /**
     * Setting a non-null handler shows the refresh button, and setting null hides it.
     */
    var refreshHandler: RefreshListener? = null
        set(value) {
            field = value
            if (field == null) {
                findViewById<AlphaButton>(R.id.refreshButton).visibility = View.GONE
            } else {
                findViewById<AlphaButton>(R.id.refreshButton).visibility = View.VISIBLE
            }
        }

    var currentState: ViewState = ViewState.LOADING

    constructor(context: Context) : super(context) {
        View.inflate(context, R.layout.view_status_views, this)
        findViewById<AlphaButton>(ViewIds.refreshButton).setOnClickListener { refresh() }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(context, R.layout.view_status_views, this)

        context.theme.obtainStyledAttributes(attrs, Styleables.StatusViews, 0, 0).apply {
            try {
                // Index 0 falls back to the search drawable, so emptyImageRes is always set here.
                // Index 1 may be null, and then the layout's own empty text is kept.
                emptyImageRes = getResourceId(0, R.drawable.search)
                emptyText = getString(1)

                emptyImageRes?.also {
                    findViewById<ImageView>(ViewIds.emptyImage).setImageResource(it)
                }
                emptyText?.also {
                    findViewById<TextView>(ViewIds.emptyText).text = it
                }

                findViewById<AlphaButton>(ViewIds.refreshButton).setOnClickListener { refresh() }
            } finally {
                // Recycling in finally returns the TypedArray even if a lookup throws.
                recycle()
            }
        }
    }

    fun refresh() {
        refreshHandler?.onRefresh()
    }

    fun setState(state: ViewState) {
        // Each state changes only the views it names. SUCCESS_LOAD just hides the progress bar,
        // and EMPTY does not hide the failed view, so empty and failed views shown earlier are
        // cleared only by LOADING.
        when (state) {
            ViewState.EMPTY -> {
                findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                findViewById<View>(ViewIds.emptyStateView).visibility = View.VISIBLE
            }
            ViewState.LOADING -> {
                findViewById<View>(ViewIds.loadFailedView).visibility = View.GONE
                findViewById<View>(ViewIds.emptyStateView).visibility = View.GONE
                findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
            }
            ViewState.SUCCESS_LOAD -> {
                findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
            }
            ViewState.ERROR -> {
                findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                findViewById<View>(ViewIds.loadFailedView).visibility = View.VISIBLE
            }
        }

        currentState = state
    }

    fun showLoadFailed(text: String?, image: Drawable?) {
        // A null text or image leaves what the failed view already shows. The text is placed into
        // the error_message_loading_failed format string rather than shown raw.
        text?.let {
            findViewById<View>(ViewIds.loadFailedView).findViewById<TextView>(ViewIds.text).text =
                context.resources.getString(R.string.error_message_loading_failed, it)
        }
        image?.let {
            findViewById<View>(ViewIds.loadFailedView)
                .findViewById<ImageView>(ViewIds.image)?.setImageDrawable(it)
        }
    }
}
