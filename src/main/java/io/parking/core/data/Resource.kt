/*
 * Wraps a value with SUCCESS, ERROR or LOADING. Only the error factory sets a message, and as a
 * data class, two Resources with equal fields are equal.
 */
package io.parking.core.data

enum class Status { SUCCESS, ERROR, LOADING }

/**
 * A value with its loading state: data may be present while loading (cached) or with an error.
 */
data class Resource<out T>(val status: Status, val data: T?, val message: String?, val error: Error? = null) {

    /** The HTTP code of a failed request; 500 when no response came. */
    data class Error(val code: Int)

    companion object {
        /**
         * success and loading leave both message and error null.
         */
        fun <T> success(data: T?): Resource<T> = Resource(Status.SUCCESS, data, null)

        fun <T> error(msg: String?, data: T?, error: Error? = null): Resource<T> = Resource(Status.ERROR, data, msg, error)

        fun <T> loading(data: T?): Resource<T> = Resource(Status.LOADING, data, null)
    }
}
