/*
 * Describes each supported card brand by a display-name string, an icon, an optional regex on the
 * leading digits and an optional digit-grouping pattern. fromCardNumber tests those regexes in a
 * fixed order to classify a typed number. fromCard maps a stored card's type text onto an entry by
 * its constant name.
 */
package io.parking.core.ui.wallet.payments

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.google.gson.annotations.SerializedName
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.data.payments.cards.Card
import java.util.Locale
import java.util.regex.Pattern

enum class CardType(
        @StringRes val displayName: Int,
        @DrawableRes val icon: Int,
        val matchPattern: String?,
        val formatPattern: String?
) {
    @SerializedName("amex")
    AMEX(R.string.american_express, R.drawable.ic_amex, AMEX_MATCH_PATTERN, AMEX_CARD_NUMBER_PATTERN),

    AMERICANEXPRESS(R.string.american_express, R.drawable.ic_amex, AMEX_MATCH_PATTERN, AMEX_CARD_NUMBER_PATTERN),

    @SerializedName("visa")
    VISA(R.string.visa, R.drawable.ic_visa, VISA_MATCH_PATTERN, DEFAULT_CARD_NUMBER_PATTERN),

    @SerializedName("mastercard")
    MASTERCARD(R.string.mastercard, R.drawable.ic_mc, MASTERCARD_MATCH_PATTERN, DEFAULT_CARD_NUMBER_PATTERN),

    @SerializedName("paypal")
    PAYPAL(R.string.paypal, R.drawable.ic_paypal, null, null),

    OTHER(R.string.credit_card, R.drawable.ic_credit_card, null, null),

    @SerializedName("discover")
    DISCOVER(R.string.discover, R.drawable.ic_discover, DISCOVER_MATCH_PATTERN, DEFAULT_CARD_NUMBER_PATTERN),

    /**
     * With no match pattern, DINERS is never returned by fromCardNumber.
     */
    DINERS(R.string.diners_club, R.drawable.ic_credit_card, null, DEFAULT_CARD_NUMBER_PATTERN);
}

// Top level, not in a companion: enum entries may not read their own companion while it is uninitialised.
        private const val DEFAULT_CARD_NUMBER_PATTERN = "#### #### #### ####"

        const val AMEX_MATCH_PATTERN = "^3[47].*"

        /**
         * Groups fifteen digit positions as 4-6-5, against 4-4-4-4 in the default pattern.
         */
        private const val AMEX_CARD_NUMBER_PATTERN = "#### ###### #####"

        private const val VISA_MATCH_PATTERN = "^4.*"

        private const val MASTERCARD_MATCH_PATTERN = "^(5[1-5]|2720|222[1-9]|22[3-9]|2[3-6]|27[01]).*"

        private const val DISCOVER_MATCH_PATTERN = "(^6011|^65).*"

/**
 * Each regex must match the whole string, and the trailing .* absorbs the rest. For example,
 * '2221...' matches MASTERCARD through 222[1-9] and '4111...' falls through to VISA. An empty or
 * unmatched string yields OTHER. The regexes are compiled again on every call.
 */
fun fromCardNumber(cardNumber: String): CardType = when {
    CardType.MASTERCARD.matchPattern?.let { Pattern.compile(it).matcher(cardNumber).matches() } == true -> CardType.MASTERCARD
    CardType.AMEX.matchPattern?.let { Pattern.compile(it).matcher(cardNumber).matches() } == true -> CardType.AMEX
    CardType.AMERICANEXPRESS.matchPattern?.let { Pattern.compile(it).matcher(cardNumber).matches() } == true -> CardType.AMERICANEXPRESS
    CardType.DISCOVER.matchPattern?.let { Pattern.compile(it).matcher(cardNumber).matches() } == true -> CardType.DISCOVER
    CardType.VISA.matchPattern?.let { Pattern.compile(it).matcher(cardNumber).matches() } == true -> CardType.VISA
    else -> CardType.OTHER
}

fun fromCard(card: Card): CardType {
    // Uppercasing with Locale.ROOT keeps the result independent of the device locale, so "visa"
    // becomes VISA. A type text that names no constant makes valueOf throw
    // IllegalArgumentException.
    return CardType.valueOf(card.type.uppercase(Locale.ROOT))
}
