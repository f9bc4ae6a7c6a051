/*
 * Retrofit endpoints for the user's saved cards: GET lists them, and POST with a NewCard body
 * stores one.
 */
package io.parking.core.data.payments.cards

import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.ApiResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface CardService {

    /**
     * Gson sends month and year as exp_month and exp_year and leaves null fields out, since
     * ApiClient.gson does not serialize nulls.
     */
    class NewCard(
        val number: String,
        val cvv: Int?,
        @SerializedName("exp_month") val month: Int,
        @SerializedName("exp_year") val year: Int,
        val zip: String?,
        val nickname: String?,
        val region: String?
    )

    @GET("/v1/payments/cards")
    fun getCards(): LiveData<ApiResponse<List<Card>>>

    @POST("/v1/payments/cards")
    fun addCard(@Body card: NewCard): LiveData<ApiResponse<Card>>
}
