/*
 * Production SchedulerPool: computation and io use RxJava's shared schedulers, and mainThread uses
 * the Android main-thread scheduler.
 */
package io.parking.core.data

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AppSchedulerPool : SchedulerPool {
    override val computation: Scheduler = Schedulers.computation()

    override val mainThread: Scheduler = AndroidSchedulers.mainThread()
    override val io: Scheduler = Schedulers.io()
}
