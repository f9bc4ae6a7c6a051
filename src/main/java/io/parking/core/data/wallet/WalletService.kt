/*
 * Retrofit endpoint that lists the user's payment wallets.
 */
package io.parking.core.data.wallet

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.GET

interface WalletService {
    @GET("/v1/payments/wallets")
    fun getWallets(): LiveData<ApiResponse<List<Wallet>>>
}
