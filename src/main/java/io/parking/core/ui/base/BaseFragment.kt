/*
 * Shared plumbing for the app's fragments: each fragment owns an Analytics instance and a
 * CompositeDisposable, logs its screen name on every resume, and clears its subscriptions when
 * destroyed. setupToolbar remembers the toolbar, prepares it and only then hands it to
 * configureToolbar, so subclasses add menus to a toolbar that is already set up. The message
 * helpers do nothing once the fragment has lost its context.
 */
package io.parking.core.ui.base

import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.analytics.Analytics
import io.parking.core.utils.keyboard.KeyboardHelper
import io.reactivex.disposables.CompositeDisposable

/**
 * Base of the app's fragment screens: analytics, disposables cleared with the fragment, toolbar set-up
 * and short error messages.
 */
abstract class BaseFragment : Fragment() {

    val analytics = Analytics()
    /**
     * Cleared in onDestroy rather than when the view goes, so subscriptions live as long as the
     * fragment itself.
     */
    val disposables = CompositeDisposable()

    var toolbar: Toolbar? = null
        private set

    /**
     * The name this screen is logged under each time it resumes; null logs nothing.
     */
    open fun getScreenName(): String? = null

    /**
     * Called by setupToolbar, for menus and their handlers.
     */
    open fun configureToolbar(toolbar: Toolbar) {}

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to the screen logs it again.
        getScreenName()?.let { analytics.logEvent(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.clear()
    }

    /**
     * A title replaces the toolbar's; showBack adds a back arrow that goes back as the Back key does.
     */
    fun setupToolbar(toolbar: Toolbar, showBack: Boolean = false, title: String? = null) {
        this.toolbar = toolbar
        prepareToolbar(toolbar, showBack, title) { activity?.onBackPressedDispatcher?.onBackPressed() }
        configureToolbar(toolbar)
    }

    fun hideKeyboard() {
        // Nothing happens while detached, since activity is then null.
        activity?.let { KeyboardHelper.hideKeyboard(it) }
    }

    fun showError(@StringRes message: Int) {
        context?.let { Toast.makeText(it, message, Toast.LENGTH_LONG).show() }
    }

    fun showSessionsUnavailable() {
        showError(R.string.sessions_unavailable)
    }

    /**
     * A dialog telling that the action could not be done, with an OK button.
     */
    fun showMessageDialog() {
        context?.let { AlertDialog.Builder(it).setMessage(R.string.generic_error).setPositiveButton(android.R.string.ok, null).show() }
    }
}
