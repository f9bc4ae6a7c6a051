package io.parking.core.ui.wallet.payments

import io.parking.core.data.payments.cards.Card
import java.util.Locale
import java.util.regex.Pattern

/**
 * The first match wins. AMERICANEXPRESS shares AMEX's pattern, which is checked first, so it is
 * never returned. An empty or unmatched number gives OTHER.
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
    // Uppercasing with Locale.ROOT keeps the result locale-independent. An unknown type name makes
    // valueOf throw IllegalArgumentException.
    return CardType.valueOf(card.type.uppercase(Locale.ROOT))
}
