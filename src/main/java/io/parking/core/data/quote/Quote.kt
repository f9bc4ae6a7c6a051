/*
 * Quote rows stored in Room and filled from the server by Gson, plus read-only helpers that pick
 * payment options out of paymentOptions by comparing each key with a PaymentOptionKeys name.
 */
package io.parking.core.data.quote

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import io.parking.core.data.payments.PaymentOption
import org.threeten.bp.OffsetDateTime

/**
 * A priced parking request; paying it starts (or extends) a session. updated is the local save time.
 */
@Entity(tableName = "quotes")
data class Quote(
    @PrimaryKey val id: Long,
    @SerializedName("zone_id") val zoneId: Long,
    @SerializedName("start_time") val startTime: OffsetDateTime,
    @SerializedName("end_time") val endTime: OffsetDateTime,
    val currency: String,
    val total: Float,
    @SerializedName("payment_options") val paymentOptions: List<PaymentOption>?,
    var updated: Long
)

/** The card types the card option accepts, lowercased ("visa"). */
val Quote.acceptedPaymentMethods: List<String>?
    get() = paymentOptions?.firstOrNull { it.key == PaymentOption.PaymentOptionKeys.CARD.name }?.paymentMethods

/**
 * Every option whose key is the OFFER name, in server order; an absent paymentOptions gives an
 * empty list, never null.
 */
val Quote.offerOptions: List<PaymentOption>
    get() = paymentOptions.orEmpty().filter { it.key == PaymentOption.PaymentOptionKeys.OFFER.name }

/** The option that sells the offer, whose paymentMethods are the cards it can be bought with. */
fun Quote.getAcceptedOfferPaymentMethods(offerId: Long): PaymentOption? = offerOptions.firstOrNull { it.offer?.id == offerId }
