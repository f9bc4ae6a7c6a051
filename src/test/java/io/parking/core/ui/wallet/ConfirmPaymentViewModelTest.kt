/*
 * Tests that pay quotes through ConfirmPaymentViewModel against a fresh StandInApi and check the
 * result it publishes. JUnit creates a new instance for each test, so each test gets its own
 * server and empty database. Every quote asks for 60 minutes with ids 101 and 201, and every
 * payment uses card 301.
 */
package io.parking.core.ui.wallet

import android.app.Application
import io.parking.core.data.Status
import io.parking.core.data.result
import io.parking.core.ui.session.create.StandInApi
import io.parking.core.ui.wallet.ConfirmPaymentViewModel.ConfirmPaymentResult
import io.parking.core.utils.TimeSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Paying a quote against the stand-in server, and the result each payment reports. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConfirmPaymentViewModelTest {

    private val api = StandInApi()
    private val viewModel = api.confirmPayment()

    @After
    fun stop() = api.stop()

    /**
     * requestQuote completes inline because of the StandInApi executors. The id of the stored
     * quote is returned for paying.
     */
    private fun quote() = api.quotes.requestQuote(TimeSource.now(), 60, 101, 201, null).result().data!!.id

    private fun pay(quoteId: Long, smsEnabled: Boolean = false) = viewModel.pay(quoteId, 301, smsEnabled).result()

    @Test
    fun smsZonesOfferAlertsAndTheThirdSessionAsksForAReview() {
        // A payment with SMS enabled must report SUCCESS_SHOW_SMS and remember its session id.
        // reset clears that result before the next payment.
        val sms = pay(quote(), smsEnabled = true).data!!
        assertEquals(ConfirmPaymentResult.SUCCESS_SHOW_SMS, viewModel.result.value)
        assertEquals(sms.id, viewModel.smsSessionId)
        viewModel.reset()
        // No reset between the second and third payments. The third result simply overwrites the
        // second; the review prompt depends on this being the driver's third session.
        pay(quote())
        assertEquals(ConfirmPaymentResult.SUCCESS, viewModel.result.value)
        val third = pay(quote()).data!!
        assertEquals(ConfirmPaymentResult.SUCCESS_SHOW_APP_REVIEW, viewModel.result.value)
        assertEquals(third.id, viewModel.reviewSessionId)
    }

    @Test
    fun aRefusedPaymentReportsNoResult() {
        val quoteId = quote()
        // The first payment uses up the quote, so paying the same id again is refused.
        pay(quoteId)
        viewModel.reset()
        assertEquals(Status.ERROR, pay(quoteId).status)
        // After reset the result is null, and a failed payment must leave it null.
        assertEquals(null, viewModel.result.value)
    }
}
