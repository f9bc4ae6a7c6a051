/*
 * Gson parses an option with payment_methods mapped to paymentMethods, and key stays plain text to
 * compare with the PaymentOptionKeys names. The two extension properties read amounts from the
 * offer first.
 */
package io.parking.core.data.payments

import com.google.gson.annotations.SerializedName

/**
 * One way to pay a quote: by card (key CARD) or by buying a wallet offer (key OFFER), with the
 * card types it accepts.
 */
data class PaymentOption(
    val key: String,
    val total: Float?,
    val offer: Offer?,
    @SerializedName("payment_methods") val paymentMethods: ArrayList<String>?
) {
    /** A wallet offer: cost is charged, value is credited to the wallet. */
    data class Offer(val id: Long, val name: String?, val cost: Float, val value: Float?)

    enum class PaymentOptionKeys { CARD, OFFER }

    /** Card types; lowercased, they are the names in paymentMethods. */
    enum class PaymentOptionCreditCards { VISA, MASTERCARD, AMEX, DISCOVER }
}

/** The wallet value the offer credits, if it says. */
val PaymentOption.offerBalance: Float? get() = offer?.value

/**
 * Falls back from the offer's cost to total, then to 0: no offer with total 5.0 gives 5.0, and
 * both missing gives 0.
 */
val PaymentOption.offerCost: Float get() = offer?.cost ?: total ?: 0F
