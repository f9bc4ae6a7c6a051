package io.parking.core.utils.events

/**
 * Takes published events; nothing listens for them, so publishing does nothing.
 */
class EventRelay<T : Any> {

    fun publish(event: T) {
    }
}
