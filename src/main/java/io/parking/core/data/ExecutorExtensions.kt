package io.parking.core.data

import g.b.k0.b_2
import g.b.w

import java.util.concurrent.Executor

/**
 * Adapts this executor to the scheduler type w used by SchedulerPool.
 */
fun Executor.toScheduler(): w =
    b_2.a(this)
