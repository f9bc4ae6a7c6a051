package io.parking.core.data

import io.reactivex.Scheduler as w
import io.reactivex.schedulers.Schedulers

/**
 * All three roles come from the same call, unlike AppSchedulerPool.
 */
class TestSchedulerPool : SchedulerPool {
    override val computation: w = Schedulers.trampoline()
    override val mainThread: w = Schedulers.trampoline()
    override val io: w = Schedulers.trampoline()
}
