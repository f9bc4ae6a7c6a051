/*
 * SchedulerPool whose three schedulers are all trampoline, so work runs queued on the calling
 * thread.
 */
package io.parking.core.data

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

class TestSchedulerPool : SchedulerPool {
    override val computation: Scheduler = Schedulers.trampoline()
    override val mainThread: Scheduler = Schedulers.trampoline()
    override val io: Scheduler = Schedulers.trampoline()
}
