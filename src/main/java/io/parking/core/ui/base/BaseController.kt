/*
 * Base Conductor screen that adds what the app's controllers share. The controller's callbacks
 * drive a LifecycleRegistry, so LiveData can be observed with the controller as owner. Subclasses
 * get a one-time injectDependencies hook, a view-creation pair and toolbar setup. Errors show as
 * views stacked in a bottom list owned by the wrapper view, and a CompositeDisposable holds
 * subscriptions until the controller is destroyed.
 */
package io.parking.core.ui.base

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.bluelinelabs.conductor.Controller
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ViewIds
import io.parking.core.analytics.Analytics
import io.parking.core.ui.widgets.messages.ErrorMessage
import io.reactivex.disposables.CompositeDisposable

/**
 * Base of the app's Conductor screens. It is a LifecycleOwner: created once the controller has its
 * activity, started while its view is attached, destroyed with the controller. Its view is the
 * subclass's view with a list of messages over its bottom edge.
 */
abstract class BaseController(args: Bundle? = null) : Controller(args), LifecycleOwner {

    /**
     * Driven only by the overrides below; observers registered with this owner follow it.
     */
    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry

    val analytics = Analytics()
    /**
     * Cleared in onDestroy, not when the view goes, so subscriptions outlive view recreation.
     */
    val disposables = CompositeDisposable()

    /**
     * Non-null only between view creation and view destruction.
     */
    private var messageList: LinearLayout? = null

    /**
     * The name this screen is logged under each time it is shown; null logs nothing.
     */
    open fun getScreenName(): String? = null

    /**
     * Runs once, when the controller first gets its activity and before its view is created:
     * subclasses inject their dependencies and register their observers here.
     */
    open fun injectDependencies() {}

    /**
     * Builds the subclass's content; container is the wrapper FrameLayout it will be added to.
     */
    abstract fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View

    open fun onViewCreated(view: View) {}

    open fun onDestroyView() {}

    /**
     * Called by setupToolbar, for menus and their handlers.
     */
    open fun configureToolbar(toolbar: Toolbar) {}

    override fun onContextAvailable(context: Context) {
        super.onContextAvailable(context)
        // onContextAvailable can be called again, for example when the activity is recreated; the
        // guard keeps creation and injection to the first call.
        if (registry.currentState == Lifecycle.State.INITIALIZED) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
            injectDependencies()
        }
    }

    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val root = FrameLayout(container.context)
        // The subclass content goes in first, so the message list added next draws over it.
        root.addView(onCreateView(inflater, root))
        val messages = LinearLayout(container.context)
        messages.orientation = LinearLayout.VERTICAL
        root.addView(messages, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // Set before onViewCreated, so subclasses can show messages from there; onViewCreated
        // receives the wrapper, not the subclass's own view.
        messageList = messages
        onViewCreated(root)
        return root
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // ON_RESUME moves the registry through STARTED to RESUMED, and observers bound to this
        // owner start receiving values.
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        getScreenName()?.let { analytics.logEvent(it) }
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // ON_STOP drops back through paused to CREATED, so observers stop receiving values while
        // the view is detached.
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        onDestroyView()
        // Later message calls do nothing until a new view exists.
        messageList = null
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.clear()
        // A controller that never got a context is still INITIALIZED and gets no destroy event.
        if (registry.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        }
    }

    /**
     * A title replaces the toolbar's; showBack adds a back arrow that goes back as the Back key does.
     */
    fun setupToolbar(toolbar: Toolbar, showBack: Boolean = false, title: String? = null) {
        prepareToolbar(toolbar, showBack, title) { navigateBack() }
        configureToolbar(toolbar)
    }

    /**
     * Messages show in the order given, under the ones already shown, until tapped or removed.
     */
    fun addMessages(vararg messages: ErrorMessage) {
        // Does nothing while there is no view.
        messageList?.let { list -> messages.forEach { list.addView(it.createView(list)) } }
    }

    fun removeMessage(tag: String) {
        // The matches are collected with toList before removal, so the children are not changed
        // while being walked; every view with the tag is removed.
        messageList?.let { list -> list.children.filter { it.tag == tag }.toList().forEach(list::removeView) }
    }

    fun showErrors(errors: Array<ErrorMessage>) {
        addMessages(*errors)
    }

    fun showError(@StringRes message: Int) {
        // resources is null while the controller has no activity, and then nothing shows.
        resources?.let { showErrors(arrayOf(ErrorMessage.fromString(it.getString(message)))) }
    }

    fun showGenericError() {
        showError(R.string.generic_error)
    }

    fun hideProgress() {
        // Hides the view with that id if the current view has one; otherwise nothing happens.
        view?.findViewById<View>(ViewIds.progressBar)?.visibility = View.GONE
    }

    /**
     * Removes this screen; the last screen of the activity's own router closes the activity.
     */
    fun close() {
        // Example: a root screen with no parent finishes the activity, while a pushed screen or a
        // child screen is popped.
        if (router.backstackSize > 1 || parentController != null) router.popController(this) else activity?.finish()
    }

    /**
     * Goes back as the Back key does: the router pops its top screen, or the activity closes.
     */
    fun navigateBack() {
        if (!router.handleBack()) activity?.finish()
    }
}

internal fun prepareToolbar(toolbar: Toolbar, showBack: Boolean, title: String?, onBack: () -> Unit) {
    // A null title leaves the toolbar's own title.
    title?.let { toolbar.title = it }
    if (showBack) {
        // Without showBack, the navigation icon and listener are left as they were.
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        toolbar.setNavigationOnClickListener { onBack() }
    }
}
