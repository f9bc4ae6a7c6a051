/*
 * Copies a validation-code answer for an active session into result; loading and errors are
 * forwarded without data, and errors keep their message and cause.
 */
package io.parking.core.data.quote

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.session.Session

/**
 * Turns the validation answer into the session's state: loading and errors pass through, and
 * once the code is applied the session (now with its lower total) is loaded into result.
 */
class AddValidationCodeToActiveSessionObserver(
    private val repository: QuoteRepository,
    private val result: MediatorLiveData<Resource<Session>>,
    private val sessionId: Long
) : Observer<Resource<Quote>> {

    override fun onChanged(value: Resource<Quote>) {
        when (value.status) {
            Status.LOADING -> result.value = Resource.loading(null)
            Status.ERROR -> result.value = Resource.error(value.message, null, value.error)
            // The returned Quote is not used; on success the session's own resource for sessionId
            // is attached, and every value it emits, loading included, is passed to result
            // unchanged.
            Status.SUCCESS -> result.addSource(repository.sessionRepository.getSession(sessionId)) { result.value = it }
        }
    }
}
