package io.parking.core.ui.widgets.payment

import android.app.Application
import android.text.Spanned
import androidx.appcompat.app.AppCompatActivity
import io.parking.core.ui.wallet.payments.CardType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CardEntryTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /** Indices of the digits followed by a gap. */
    private fun gaps(text: Spanned) = text.getSpans(0, text.length, SpacingSpan::class.java).map { text.getSpanStart(it) }.sorted()

    @Test
    fun cardNumberShowsBrandAndGroupsDigitsAsTyped() {
        val field = CreditCardEditText(activity)
        field.append("41111111")
        assertEquals(CardType.VISA, field.cardType)
        assertEquals(listOf(3), gaps(field.text!!))
        field.setText("")
        "378282246310005".forEach { field.append(it.toString()) }
        assertEquals(CardType.AMEX, field.cardType)
        assertEquals(listOf(3, 9), gaps(field.text!!))
        assertEquals("378282246310005", field.text.toString())
    }
}
