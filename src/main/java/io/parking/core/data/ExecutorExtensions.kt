package io.parking.core.data

import io.reactivex.Scheduler as w
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Executor

/**
 * Adapts this executor to the scheduler type w used by SchedulerPool.
 */
fun Executor.toScheduler(): w =
    Schedulers.from(this)
