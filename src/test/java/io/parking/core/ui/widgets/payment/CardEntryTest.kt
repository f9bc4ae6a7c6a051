/*
 * Robolectric tests for the payment widgets inside a plain AppCompatActivity. CreditCardEditText
 * works out the brand as digits arrive and marks digit groups with SpacingSpan instead of
 * inserting spaces, so the text keeps only digits. PaymentSelector goes back to showing only the
 * add-payment prompt once its payment item is cleared.
 */
package io.parking.core.ui.widgets.payment

import android.app.Application
import android.text.Spanned
import androidx.appcompat.app.AppCompatActivity
import android.widget.TextView
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.data.payments.cards.Card
import io.parking.core.ui.viewsOf
import io.parking.core.ui.wallet.ParkingSpaceController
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
        // Eight Visa digits give one span at index 3, so the first four digits form a group.
        assertEquals(listOf(3), gaps(field.text!!))
        field.setText("")
        "378282246310005".forEach { field.append(it.toString()) }
        assertEquals(CardType.AMEX, field.cardType)
        assertEquals(listOf(3, 9), gaps(field.text!!))
        // The spans only change layout; the text itself holds no separators.
        assertEquals("378282246310005", field.text.toString())
    }

    @Test
    fun paymentSelectorClearedOfItsCardShowsOnlyTheAddPrompt() {
        val selector = PaymentSelector(activity).also { activity.setContentView(it) }
        // A card is set first so that clearing it must remove its row, not merely leave the
        // selector as it started.
        selector.paymentItem = ParkingSpaceController.CardPaymentItem(Card(301, "visa", "Visa", "1111"))
        selector.paymentItem = null
        // After clearing, the only visible text is the add_payment string.
        assertEquals(listOf(activity.getString(R.string.add_payment)), viewsOf(TextView::class.java, selector).filter { it.isShown }.map { it.text.toString() })
    }
}
