package io.parking.core.ui.base

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler

/**
 * The transactions Navigator hands to its routers.
 */
open class BaseNavigator {

    /**
     * The controller swaps in and out without an animation.
     */
    fun transaction(controller: Controller): RouterTransaction = RouterTransaction.with(controller)

    /**
     * The controller slides in from the side, and out the same way.
     */
    fun pushTransaction(controller: Controller): RouterTransaction =
        RouterTransaction.with(controller).pushChangeHandler(HorizontalChangeHandler()).popChangeHandler(HorizontalChangeHandler())
}
