package io.parking.core.data.payments.cards

import com.google.gson.annotations.SerializedName

/** A saved card; type is its brand in lower case ("visa"). */
data class Card(val id: Long, val type: String, val name: String?, @SerializedName("last_four") val lastFour: String?)
