package io.parking.core.data.wallet

import com.google.gson.annotations.SerializedName

/** Prepaid parking money the user holds. */
data class Wallet(val id: Long, val name: String?, val balance: Float, val currency: String)

/**
 * Buying a wallet offer with a card: walletValue goes onto the wallet, cost is charged.
 */
data class WalletPurchaseData(
    @SerializedName("card_id") val cardId: Long,
    @SerializedName("card_type") val cardType: String,
    @SerializedName("offer_id") val offerId: Long,
    val key: String,
    val currency: String,
    @SerializedName("wallet_value") val walletValue: Float,
    val cost: Float,
    val name: String,
    val extra: String?
)
