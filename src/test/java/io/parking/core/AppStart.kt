/*
 * Runs the app under Robolectric with a ParkingApiServer up, and follows each activity the app
 * starts until no new one is started. It then prints the visible view tree of the last activity.
 * The server is stopped in finally, so a crash during launch doesn't leave it running.
 */
package io.parking.core

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import io.parking.stub.ParkingApiServer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: the README's start command (`mvn -B test -Dtest=AppStart`). It does the host's part:
 * starts the stand-in API server, launches the app's launcher activity as Android would, lets it
 * settle and prints the view tree of the screen left in front.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val server = ParkingApiServer()
        server.start(8089)
        try {
            val app = RuntimeEnvironment.getApplication()
            // Starts from the manifest's launcher intent, so the run begins wherever the app's
            // manifest says it does.
            var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            var activity: Activity? = null
            // Each pass builds the activity the intent names and runs it to resumed; the loop ends
            // when nothing new was started, leaving activity as the last one.
            while (intent != null) {
                activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
                // About three seconds per screen: idle runs the posted main-thread work, and the
                // sleeps give background answers time to arrive and post their results.
                repeat(30) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(100)
                }
                intent = shadowOf(app).nextStartedActivity
            }
            println("Screen in front: ${activity!!.javaClass.name}")
            print(activity.window.decorView, "")
        } finally {
            server.stop()
        }
    }

    private fun print(view: View, indent: String) {
        // A hidden view is skipped together with all of its children.
        if (view.visibility != View.VISIBLE) return
        // Only positive ids are looked up, and runCatching turns an id without a resource entry
        // into null instead of an exception.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }
        // e.g. a visible Button with id signIn and text "Go" prints as Button #signIn "Go", two
        // more spaces of indent per level.
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}${text?.let { " \"$it\"" } ?: ""}")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), "$indent  ") }
    }
}
