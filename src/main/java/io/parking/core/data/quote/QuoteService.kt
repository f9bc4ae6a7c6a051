/*
 * Retrofit calls that price parking and apply validation codes, with their Gson bodies and the
 * error codes a failed request can carry. Each call answers with a Quote wrapped in ApiResponse
 * and LiveData.
 */
package io.parking.core.data.quote

import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.data.api.ApiResponse
import org.threeten.bp.OffsetDateTime
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface QuoteService {

    /** A session id asks for an extension of that session, priced from its end. */
    class RequestBody(
        @SerializedName("zone_id") val zoneId: Long?,
        @SerializedName("vehicle_id") val vehicleId: Long?,
        @SerializedName("session_id") val sessionId: Long?,
        @SerializedName("space_id") val spaceId: Long?,
        @SerializedName("start_time") val startTime: OffsetDateTime,
        val duration: Long,
        val option: CalculationOption
    )

    /**
     * Body for adding a code to an unpaid quote; the quote itself is named by the path id.
     */
    class ValidationQuote(val code: String, val option: CalculationOption)

    /**
     * Body for adding a code to a session already running, which is named by sessionId instead of
     * by a quote.
     */
    class ValidationBody(val code: String, @SerializedName("session_id") val sessionId: Long, val option: CalculationOption)

    /** The error codes a quote request can answer, with the message shown for each. */
    enum class QuoteErrorType(val errorType: String, @StringRes val errorString: Int) {
        /**
         * errorType repeats each constant's name, so fromErrorType finds a constant by the
         * server's string. USER_VALIDATION_CODE_REUSE shares its message with
         * VALIDATION_CODE_REUSE, and ARGUMENT_MISSING shares its message with BAD_REQUEST.
         */
        INVALID_SESSION("INVALID_SESSION", R.string.quote_error_invalid_session),
        INVALID_VEHICLE("INVALID_VEHICLE", R.string.quote_error_invalid_vehicle),
        BAD_REQUEST("BAD_REQUEST", R.string.quote_error_bad_request),
        ZONE_CLOSED("ZONE_CLOSED", R.string.quote_error_zone_closed),
        SESSION_NOT_FOUND("SESSION_NOT_FOUND", R.string.quote_error_session_not_found),
        ZONE_NOT_VEHICLE_BASED("ZONE_NOT_VEHICLE_BASED", R.string.quote_error_zone_not_vehicle_based),
        VALIDATION_NOT_ENABLED("VALIDATION_NOT_ENABLED", R.string.quote_error_validation_not_enabled),
        VALIDATION_CODE_REUSE("VALIDATION_CODE_REUSE", R.string.quote_error_validation_code_reuse),
        NOT_FOUND("NOT_FOUND", R.string.quote_error_not_found),
        INVALID_VALIDATION_CODE("INVALID_VALIDATION_CODE", R.string.quote_error_invalid_validation_code),
        USER_VALIDATION_CODE_REUSE("USER_VALIDATION_CODE_REUSE", R.string.quote_error_validation_code_reuse),
        ARGUMENT_MISSING("ARGUMENT_MISSING", R.string.quote_error_bad_request),
        REQUEST_TIMED_OUT("REQUEST_TIMED_OUT", R.string.quote_error_request_timed_out);

        /**
         * A null or unknown code matches no entry, because every errorType is a listed non-null
         * string, so the lookup yields null.
         */
        companion object {
            /** The type with this error code, or null for a code not listed. */
            fun fromErrorType(errorType: String?): QuoteErrorType? = values().firstOrNull { it.errorType == errorType }
        }
    }

    @POST("/v1/parking/quotes")
    fun getQuote(@Body body: RequestBody): LiveData<ApiResponse<Quote>>

    /**
     * quoteId fills {id}, so the code is applied to that existing quote.
     */
    @POST("/v1/parking/quotes/{id}/validations")
    fun addValidation(@Path("id") quoteId: Long, @Body body: ValidationQuote): LiveData<ApiResponse<Quote>>

    /**
     * The path carries no id; the session comes from sessionId in the body.
     */
    @POST("/v1/parking/sessions/validations")
    fun activeSessionValidation(@Body body: ValidationBody): LiveData<ApiResponse<Quote>>
}
