package io.parking.core.data.wallet

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface WalletService {
    @GET("/v1/payments/wallets")
    fun getWallets(): LiveData<ApiResponse<List<Wallet>>>

    @POST("/v1/payments/wallets")
    fun purchase(@Body purchase: WalletPurchaseData): LiveData<ApiResponse<Wallet>>
}
