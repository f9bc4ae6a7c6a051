/*
 * Turns a Retrofit response or a thrown error into one object with the status code, body,
 * X-Total-Count value and error message. Successful responses keep the body and no message. Failed
 * ones keep only a message, and a Throwable becomes code 500 with its message.
 */
package io.parking.core.data.api

import timber.log.Timber

import retrofit2.Response

/**
 * Common class used by API responses.
 * @param <T> the type of the response object
 */
class ApiResponse<T> {
    val code: Int
    val body: T?
    val totalCount: Int?
    val errorMessage: String?

    constructor(response: Response<T>, errorParser: ErrorParser) {
        code = response.code()
        // An absent header gives a null totalCount.
        totalCount = response.headers().get("X-Total-Count")?.toInt()
        if (response.isSuccessful()) {
            body = response.body()
            errorMessage = null
        } else {
            val errorBody = response.errorBody()
            // Message order: the parsed error body if it is not blank, else response.message(),
            // else the fixed fallback; a body that parses to spaces, with message "Not Found",
            // yields "Not Found".
            errorMessage = (if (errorBody != null) {
                try {
                    errorParser.getError(errorBody.string())
                } catch (e: Exception) {
                    Timber.e(e, "Could not parse error")
                    null
                }
            } else {
                null
            })
                    .takeIf {
                        it != null && it.trim { c -> c <= ' ' }.isNotEmpty()
                    }
                    ?: response.message()
                    ?: "An error occurred"
            body = null
        }
    }

    /**
     * Derived from code alone, so the Throwable constructor's 500 reads as unsuccessful; 204
     * counts as successful and 300 does not.
     */
    val isSuccessful: Boolean
        get() = code in 200 until 300

    constructor(error: Throwable) {
        code = 500
        body = null
        totalCount = null
        errorMessage = error.message
    }

    override fun toString(): String =
            "ApiResponse(code=$code, totalCount=$totalCount, body=$body, errorMessage=$errorMessage)"
}
