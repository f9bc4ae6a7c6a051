/*
 * Contract for publishing authorization events, reading the latest one, and streaming them as a
 * Flowable.
 */
package io.parking.core.data.api

import io.reactivex.Flowable

interface AuthorizationEventProvider {
    fun push(event: Event)
    fun latestEvent(): Event
    fun toFlowable(): Flowable<Event>

    enum class Event {
        AUTHORIZATION_PENDING,
        AUTHORIZATION_COMPLETE,
        REFRESH_SUCCESSFUL,
        UNAUTHORIZED
    }
}
