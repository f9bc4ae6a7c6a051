/*
 * Holds three executors, passed in or built by the default constructor, and hands each out through
 * its accessor.
 */
package io.parking.core.data

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The app's thread pools: disk work one at a time, network work in parallel, results on the main thread.
 */
class AppExecutors(private val diskIO: Executor, private val networkIO: Executor, private val mainThread: Executor) {

    /**
     * One disk thread runs disk tasks one after another in order, three threads serve network
     * calls, and the main-thread executor posts each task to a Handler on the main Looper.
     */
    constructor() : this(Executors.newSingleThreadExecutor(), Executors.newFixedThreadPool(3),
        Handler(Looper.getMainLooper()).let { handler -> Executor { handler.post(it) } })

    fun diskIO() = diskIO

    fun networkIO() = networkIO

    fun mainThread() = mainThread
}
