/*
 * Retrofit calls that list active sessions, fetch one session by id, and create a session by
 * paying a quote.
 */
package io.parking.core.data.session

import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.ApiResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface SessionService {

    /** Pays a quote with a card or a wallet. */
    class PaymentBody(
        @SerializedName("quote_id") val quoteId: Long,
        @SerializedName("card_id") val cardId: Long?,
        @SerializedName("wallet_id") val walletId: Long?
    )

    @GET("/v1/parking/sessions")
    fun getActiveSessions(): LiveData<ApiResponse<List<Session>>>

    @GET("/v1/parking/sessions/{id}")
    fun getSession(@Path("id") id: Long): LiveData<ApiResponse<Session>>

    /**
     * The body names the quote and its card or wallet ids, and the server answers with the created
     * Session.
     */
    @POST("/v1/parking/sessions")
    fun createSession(@Body body: PaymentBody): LiveData<ApiResponse<Session>>
}
