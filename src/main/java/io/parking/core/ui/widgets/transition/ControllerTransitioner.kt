/*
 * Wraps Conductor's pushController so every card gets a VerticalChangeHandler for both the push
 * and the pop.
 */
package io.parking.core.ui.widgets.transition

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler

/**
 * Shows a controller as a card over the current screen: it slides up on push and down on pop.
 */
object ControllerTransitioner {

    fun show(router: Router, controller: Controller) {
        // The pop handler is stored on the transaction, so a later pop of this controller slides
        // it back down without the caller naming a handler.
        router.pushController(
            RouterTransaction.with(controller).pushChangeHandler(VerticalChangeHandler()).popChangeHandler(VerticalChangeHandler())
        )
    }
}
