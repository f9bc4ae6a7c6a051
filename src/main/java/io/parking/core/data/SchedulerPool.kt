package io.parking.core.data

import io.reactivex.Scheduler as w

/**
 * Callers pick schedulers by role, so tests can pass TestSchedulerPool instead.
 */
interface SchedulerPool {
    val computation: w
    val mainThread: w
    val io: w
}
