/*
 * Sends the clicks of a NumberPad to hooks that subclasses supply. onEvent sorts each PressEvent
 * by its kind into onValue, onDelete or onConfirm. By default, onConfirm passes the confirm on to
 * the optional ConfirmListener. When registerImmediately is true, init subscribes; otherwise a
 * subclass must call subscribe itself.
 */
package io.parking.core.ui.widgets.numberpad

import android.annotation.SuppressLint
import io.parking.core.ui.widgets.numberpad.NumberPad.PressEvent.ButtonKind
import io.reactivex.functions.Consumer
import timber.log.Timber

abstract class NumberPadHandler(
        private val numberPad: NumberPad,
        private val listener: ConfirmListener?,
        registerImmediately: Boolean
) {
    open fun onEvent(event: NumberPad.PressEvent) {
        when(event.getType()) {
            ButtonKind.VALUE -> this.onValue(event.getValue())
            ButtonKind.DELETE -> this.onDelete()
            ButtonKind.CONFIRM -> this.onConfirm()
        }
    }

    abstract fun onValue(value: Int)
    abstract fun onDelete()

    open fun onConfirm() {
        listener?.onConfirm()
    }

    interface ConfirmListener {
        fun onConfirm()
    }

    /**
     * This runs while the base class is being built, before any property initializers in the
     * subclass have run.
     */
    init {
        if (registerImmediately) {
            subscribe()
        }
    }

    @SuppressLint("CheckResult")
    protected fun subscribe() {
        // Each call creates a new subscription and discards its Disposable, so calling this twice
        // delivers every press twice.
        numberPad.clicks()
                .subscribe(this::onEvent, ErrorConsumer)
    }

    private object ErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            Timber.e(t, "Error event from NumberPadHandler")
        }
    }
}
