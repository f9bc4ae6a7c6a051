package io.parking.core.data.api

import io.reactivex.Flowable as h_2

interface AuthorizationEventProvider {
    fun push(event: Event)
    /**
     * CheckAuthorizationInterceptor reads this before each request to decide whether a refresh is
     * allowed.
     */
    fun latestEvent(): Event
    fun toFlowable(): h_2<Event>

    enum class Event {
        AUTHORIZATION_PENDING,
        AUTHORIZATION_COMPLETE,
        REFRESH_SUCCESSFUL,
        UNAUTHORIZED
    }
}
