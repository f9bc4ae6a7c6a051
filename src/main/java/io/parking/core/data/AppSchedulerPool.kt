package io.parking.core.data

import g.b.c0.c.a_2
import g.b.k0.b_2
import g.b.w

/**
 * These are the production schedulers. TestSchedulerPool fills every role from a single call
 * instead.
 */
class AppSchedulerPool : SchedulerPool {
    override val computation: w = b_2.a()

    override val mainThread: w = a_2.a()
    override val io: w = b_2.b()
}
