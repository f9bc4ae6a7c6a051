/*
 * Validates typed card expiry strings, and also holds the event type sent when a payment is
 * picked.
 */
package io.parking.core.ui.wallet.payments

import java.util.Calendar

/**
 * Checks a card's "MM/YY" expiry: the month must be 01-12 and the card still valid this month.
 */
object ExpirationDateValidator {

    /**
     * What a tap on the payments list chose: a Card (CARD) or a Wallet (WALLET) as item.
     */
    class PaymentSelectionEvent(val type: PaymentSelectionType, val item: Any) {
        enum class PaymentSelectionType { CARD, WALLET }
    }

    private val FORMAT = Regex("(\\d{2})/(\\d{2})")

    fun isInvalid(expiration: String): Boolean {
        // Anything that isn't exactly two digits, a slash and two digits, including empty input,
        // is invalid.
        val (month, year) = FORMAT.matchEntire(expiration)?.destructured ?: return true
        val now = Calendar.getInstance()
        // Months are counted from year zero: the card's month is (2000+YY)*12+MM, and today's
        // month adds 1 because Calendar.MONTH starts at 0. A card that expires this month
        // therefore compares equal and passes.
        return month.toInt() !in 1..12 ||
            (2000 + year.toInt()) * 12 + month.toInt() < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
    }
}
