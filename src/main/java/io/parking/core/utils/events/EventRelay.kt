/*
 * Each event goes straight to an RxJava PublishSubject, which keeps no earlier event to replay.
 */
package io.parking.core.utils.events

import io.reactivex.subjects.PublishSubject

/**
 * A stream of events, published one at a time.
 */
class EventRelay<T : Any> {

    private val subject = PublishSubject.create<T>()

    fun publish(event: T) {
        subject.onNext(event)
    }
}
