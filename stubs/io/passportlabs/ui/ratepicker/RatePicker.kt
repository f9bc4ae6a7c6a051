// Stand-in for the rate picker library io.passportlabs.ui.ratepicker (not served): steps through a rate's increments.
package io.passportlabs.ui.ratepicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.Log
import android.view.MotionEvent
import android.view.View

/** A tap on the right half steps up one increment, on the left half down one. */
class RatePicker(context: Context) : View(context) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    textSize = 18 * resources.displayMetrics.density
    textAlign = Paint.Align.CENTER
  }
  private var listener: Listener? = null
  private var logLevel = LogLevel.NONE
  private var increments = emptyList<Increment>()
  private var index = 0

  fun setLogLevel(level: LogLevel) {
    logLevel = level
  }

  fun setListener(listener: Listener?) {
    this.listener = listener
  }

  fun setRateState(state: RateState) {
    val steps = listOf(PickerRate.Step(0, 0f)) + state.rate.steps
    increments = steps.mapIndexed { i, step ->
      Increment(i.toLong(), step.durationMinutes, step.total, state.rate.shortcuts.filter { it.duration == step.durationMinutes })
    }
    index = state.selected?.let { selected -> increments.indexOfFirst { it.durationMinutes == selected.durationMinutes } }?.coerceAtLeast(0) ?: 0
    log("rate set with ${increments.size} increments")
    invalidate()
    listener?.onReady()
  }

  fun reset(notify: Boolean = false) {
    moveTo(0, notify)
  }

  /** Moves to the first increment at least [minutes] long, else the last one. */
  fun scrollToDuration(minutes: Long) {
    moveTo(atLeast(minutes), true)
  }

  /** Moves to the shortcut's duration without reporting an increment change, then reports the shortcut. */
  fun selectShortcut(shortcut: PickerRate.Shortcut) {
    moveTo(atLeast(shortcut.duration), false)
    listener?.onShortcutSelected(shortcut)
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (event.actionMasked == MotionEvent.ACTION_UP && increments.isNotEmpty()) {
      listener?.onInteraction()
      val target = index + if (event.x >= width / 2f) 1 else -1
      when {
        target < 0 -> listener?.onMinReached(increments[index])
        target > increments.lastIndex -> listener?.onMaxReached(increments[index])
        else -> moveTo(target, true)
      }
    }
    return true
  }

  override fun onDraw(canvas: Canvas) {
    val increment = increments.getOrNull(index) ?: return
    canvas.drawText("-   ${increment.durationMinutes} min   +", width / 2f, height / 2f, paint)
  }

  /** The index of the first increment at least [minutes] long, else of the last one. */
  private fun atLeast(minutes: Long): Int {
    val at = increments.indexOfFirst { it.durationMinutes >= minutes }
    return if (at < 0) increments.lastIndex else at
  }

  private fun moveTo(target: Int, notify: Boolean) {
    if (target !in increments.indices) return
    index = target
    log("at ${increments[index]}")
    invalidate()
    if (notify) listener?.onIncrementChanged(increments[index])
  }

  private fun log(message: String) {
    if (logLevel == LogLevel.VERBOSE) Log.v("RatePicker", message)
  }

  interface Listener {
    fun onInteraction()
    fun onIncrementChanged(increment: Increment)
    fun onMaxReached(increment: Increment)
    fun onMinReached(increment: Increment)
    fun onShortcutSelected(shortcut: PickerRate.Shortcut)
    fun onReady()
  }
}
