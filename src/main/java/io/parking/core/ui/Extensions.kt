/*
 * Small Kotlin extensions shared by screens: adding Rx subscriptions to a CompositeDisposable,
 * showing and hiding views, app bar scrolling, throttled clicks, scene transitions and building
 * Epoxy models. Each one is independent, and none keeps state of its own.
 */
package io.parking.core.ui

import android.app.Activity
import android.text.Editable
import android.view.View
import androidx.annotation.TransitionRes
import androidx.transition.AutoTransition
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import com.airbnb.epoxy.EpoxyController
import com.airbnb.epoxy.EpoxyRecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Same as disposables.add(disposable), for call sites that prefer a plain function.
 */
fun addDisposable(disposables: CompositeDisposable, disposable: Disposable) {
    disposables.add(disposable)
}

/**
 * Lets a caller write disposables += subscription.
 */
operator fun CompositeDisposable.plusAssign(disposable: Disposable) {
    add(disposable)
}

/**
 * Adds the argument to the receiver, as += does; the receiver is the composite, not the
 * disposable.
 */
fun CompositeDisposable.addTo(disposable: Disposable) {
    add(disposable)
}

/**
 * A null disposable (a subscription that was never made) is skipped.
 */
fun CompositeDisposable.safeAdd(disposable: Disposable?) {
    disposable?.let { add(it) }
}

/**
 * Uses GONE rather than INVISIBLE, so a hidden view also gives up its space in the layout.
 */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Without scrolling the bar's content keeps its place while the page below scrolls.
 */
fun AppBarLayout.setScrollingEnabled(enabled: Boolean) {
    // Every child must carry AppBarLayout.LayoutParams, or the cast below throws; flags of 0 pin
    // the child in place.
    for (i in 0 until childCount) {
        val params = getChildAt(i).layoutParams as AppBarLayout.LayoutParams
        params.scrollFlags = if (enabled) AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED else 0
    }
}

/**
 * Clicks, at most one a second, so a double tap acts once.
 */
fun View.throttledClicks(): Observable<Any> = RxView.clicks(this).throttleFirst(1, TimeUnit.SECONDS)

/**
 * Enters the scene with the transition resource, or an AutoTransition when none is given or there
 * is no activity to inflate it with.
 */
fun Scene.goWithTransition(activity: Activity?, @TransitionRes transition: Int = 0, listener: Transition.TransitionListener?) {
    // A zero resource id, which is the default, takes the AutoTransition branch even when an
    // activity is given. The listener has no default, so callers always pass it, null included.
    val sceneTransition = if (activity != null && transition != 0) TransitionInflater.from(activity).inflateTransition(transition) else AutoTransition()
    listener?.let { sceneTransition.addListener(it) }
    TransitionManager.go(this, sceneTransition)
}

/**
 * The text, or null when it is empty.
 */
fun Editable.toStringValue(): String? = toString().ifEmpty { null }

/**
 * Each call replaces the view's controller with a fresh anonymous one and builds once;
 * modelBuilder runs again whenever that controller rebuilds its models.
 */
fun EpoxyRecyclerView.withModels(modelBuilder: EpoxyController.() -> Unit) {
    setControllerAndBuildModels(object : EpoxyController() {
        override fun buildModels() {
            modelBuilder()
        }
    })
}
