package io.parking.core.ui.wallet.payments

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar

class CardRulesTest {

    @Test
    fun expiryMustBeMonthOfTwoDigitsAndNotPast() {
        val now = Calendar.getInstance()
        val thisMonth = "%02d/%02d".format(now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100)
        val lastYear = "%02d/%02d".format(now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100 - 1)
        val cases = mapOf(thisMonth to false, "12/99" to false, lastYear to true, "13/99" to true,
            "00/99" to true, "1/99" to true, "12/9" to true, "1299" to true, "" to true)
        assertEquals(cases, cases.mapValues { ExpirationDateValidator.isInvalid(it.key) })
    }
}
