package io.parking.core.data

import g.b.k0.b_2
import g.b.w

/**
 * All three roles come from the same call, unlike AppSchedulerPool.
 */
class TestSchedulerPool : SchedulerPool {
    override val computation: w = b_2.d()
    override val mainThread: w = b_2.d()
    override val io: w = b_2.d()
}
