package io.parking.core.data

import io.reactivex.Scheduler as w
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * These are the production schedulers. TestSchedulerPool fills every role from a single call
 * instead.
 */
class AppSchedulerPool : SchedulerPool {
    override val computation: w = Schedulers.computation()

    override val mainThread: w = AndroidSchedulers.mainThread()
    override val io: w = Schedulers.io()
}
