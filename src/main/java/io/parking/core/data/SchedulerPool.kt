/*
 * Groups the three Rx schedulers that callers use for computation, main-thread and io work.
 */
package io.parking.core.data

import io.reactivex.Scheduler

interface SchedulerPool {
    val computation: Scheduler
    val mainThread: Scheduler
    val io: Scheduler
}
