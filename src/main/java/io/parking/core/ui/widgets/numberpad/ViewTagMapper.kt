/*
 * Turns a click emission into a PressEvent that is built from a view's tag.
 */
package io.parking.core.ui.widgets.numberpad

import android.view.View
import io.reactivex.functions.Function

internal class ViewTagMapper(private val view: View) : Function<Any, NumberPad.PressEvent> {
    /**
     * The tag is read when each click arrives, not when the mapper is created.
     */
    override fun apply(t: Any): NumberPad.PressEvent = NumberPad.PressEvent(view.tag.toString())
}
