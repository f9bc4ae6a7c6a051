/*
 * Table-driven tests for the card rules: ExpirationDateValidator.isInvalid, brand detection from
 * leading digits with fromCardNumber, and brand lookup for saved cards with fromCard. Each table
 * maps inputs to expected outputs. The whole map is compared in one assertion, so a failure shows
 * every mismatching input at once.
 */
package io.parking.core.ui.wallet.payments

import io.parking.core.data.payments.cards.Card
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar

class CardRulesTest {

    @Test
    fun expiryMustBeMonthOfTwoDigitsAndNotPast() {
        val now = Calendar.getInstance()
        // Calendar.MONTH is zero-based, hence the +1. The year keeps only its last two digits,
        // giving MM/YY for the current month.
        val thisMonth = "%02d/%02d".format(now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100)
        val lastYear = "%02d/%02d".format(now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100 - 1)
        val cases = mapOf(thisMonth to false, "12/99" to false, lastYear to true, "13/99" to true,
            "00/99" to true, "1/99" to true, "12/9" to true, "1299" to true, "" to true)
        assertEquals(cases, cases.mapValues { ExpirationDateValidator.isInvalid(it.key) })
    }

    @Test
    fun brandFromLeadingDigitsFirstMatchWins() {
        // These numbers probe the Mastercard 2221–2720 range at both ends; 2721 falls outside and
        // gives OTHER. Two-digit prefixes "34" and "65" are enough for Amex and Discover, and
        // "3530" matches no rule.
        val cases = mapOf("5105105105105100" to CardType.MASTERCARD, "2221000000000009" to CardType.MASTERCARD,
            "2720990000000000" to CardType.MASTERCARD, "2721000000000000" to CardType.OTHER, "378282246310005" to CardType.AMEX,
            "34" to CardType.AMEX, "6011111111111117" to CardType.DISCOVER, "65" to CardType.DISCOVER, "4111" to CardType.VISA,
            "3530111333300000" to CardType.OTHER, "" to CardType.OTHER)
        assertEquals(cases, cases.mapValues { fromCardNumber(it.key) })
    }

    /**
     * Only the final call may throw IllegalArgumentException. If the assertion before it fails, it
     * throws AssertionError, which does not match and fails the test.
     */
    @Test(expected = IllegalArgumentException::class)
    fun savedCardBrandByNameUnknownThrows() {
        // Brand names are matched without regard to case, so "AMEX" maps like "amex" would.
        assertEquals(listOf(CardType.VISA, CardType.OTHER, CardType.AMEX),
            listOf("visa", "other", "AMEX").map { fromCard(Card(1, it, null, "1111")) })
        fromCard(Card(2, "jcb", null, "0000"))
    }
}
