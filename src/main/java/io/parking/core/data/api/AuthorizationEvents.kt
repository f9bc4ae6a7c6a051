/*
 * Wraps a BehaviorProcessor: push emits to current subscribers and becomes the latest value, which
 * latestEvent reads back synchronously.
 */
package io.parking.core.data.api

import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor

/**
 * The app's authorization event bus: keeps the latest event (AUTHORIZATION_COMPLETE at first)
 * and replays it to each new subscriber.
 */
class AuthorizationEvents : AuthorizationEventProvider {

    private val events = BehaviorProcessor.createDefault(AuthorizationEventProvider.Event.AUTHORIZATION_COMPLETE)

    override fun push(event: AuthorizationEventProvider.Event) = events.onNext(event)

    override fun latestEvent(): AuthorizationEventProvider.Event = events.value!!

    /**
     * A slow subscriber drops the events in between and gets only the newest when it asks for
     * more.
     */
    override fun toFlowable(): Flowable<AuthorizationEventProvider.Event> = events.onBackpressureLatest()
}
