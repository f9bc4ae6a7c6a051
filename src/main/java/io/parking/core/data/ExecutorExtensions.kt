package io.parking.core.data

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Executor

/**
 * Adapts this executor to the Scheduler type used by SchedulerPool.
 */
fun Executor.toScheduler(): Scheduler =
    Schedulers.from(this)
