/*
 * Tests QuoteRepository and SessionRepository against queued JSON answers: a quote request's body
 * and stored result, validation codes that return a new quote or reload an active session, a paid
 * session that can't be stored, and error answers that carry their type and HTTP code. Both
 * repositories share one DataTestSupport, so one database and one mock server serve both.
 */
package io.parking.core.data

import android.app.Application
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.quote.acceptedPaymentMethods
import io.parking.core.data.quote.getAcceptedOfferPaymentMethods
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.SessionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QuoteRepositoryTest {

    private val t = DataTestSupport()
    private val sessions = SessionRepository(t.executors, t.db.sessionDao(), t.retrofit.create(SessionService::class.java))
    private val repository = QuoteRepository(t.db.quoteDao(), t.retrofit.create(QuoteService::class.java), t.executors, sessions)
    /**
     * Fixed start at UTC-5, matching the quote JSON's start_time, so the request body can be
     * checked by its exact text.
     */
    private val start = OffsetDateTime.of(2026, 12, 15, 10, 0, 0, 0, ZoneOffset.ofHours(-5))

    /**
     * A quote answer for zone 101 with a CARD option priced at total and an OFFER option for offer
     * 901; only id and total change between calls.
     */
    private fun quote(id: Long, total: Float) = """{"id":$id,"zone_id":101,"start_time":"2026-12-15T10:00-05:00",
        "end_time":"2026-12-15T11:00-05:00","currency":"USD","total":$total,"payment_options":[
        {"key":"CARD","total":$total,"payment_methods":["visa"]},
        {"key":"OFFER","total":20,"offer":{"id":901,"name":"Starter","cost":20,"value":22},"payment_methods":["amex"]}]}"""

    @Test
    fun requestQuoteSendsTheRequestAndSavesTheAnswer() {
        t.enqueue(quote(7, 2.35F))
        // The body check below ties the arguments to fields: start, 60, 101 and 201 become
        // start_time, duration, zone_id and vehicle_id.
        val resource = repository.requestQuote(start, 60, 101, 201, null).result()

        assertEquals(Status.SUCCESS, resource.status)
        val body = t.server.takeRequest().body.readUtf8()
        assertTrue(body, body.contains("\"zone_id\":101") && body.contains("\"vehicle_id\":201") &&
            body.contains("\"start_time\":\"2026-12-15T10:00-05:00\"") && body.contains("\"duration\":60") && body.contains("\"option\":\"default\""))
        // await skips nulls, so it returns once quote 7 is in the database.
        val saved = repository.getQuote(7).await { it != null }
        // A positive updated value shows the time of saving was stored with the quote.
        assertTrue(saved.updated > 0)
        assertEquals(listOf("visa"), saved.acceptedPaymentMethods)
        // Payment methods are kept per option: visa for CARD, amex for offer 901.
        assertEquals(listOf("amex"), saved.getAcceptedOfferPaymentMethods(901)?.paymentMethods)
    }

    @Test
    fun validationCodeFollowsTheNewQuote() {
        t.enqueue(quote(7, 2.35F))
        repository.requestQuote(start, 60, 101, 201, null).result()
        t.enqueue(quote(8, 1.18F))
        // The validation answer is a new quote, 8 at 1.18, and the resource carries that quote,
        // not quote 7.
        val resource = repository.addValidationCode(7, "HALFOFF").result()

        assertEquals(8L, resource.data?.id)
        assertEquals(1.18F, resource.data!!.total)
        // Drops the first recorded request, the quote request, so the next take is the validation.
        t.server.takeRequest()
        assertEquals("/v1/parking/quotes/7/validations", t.server.takeRequest().requestUrl!!.encodedPath())
    }

    @Test
    fun validationCodeOnAnActiveSessionLoadsTheSession() {
        t.enqueue(quote(9, 1.0F))
        // Two answers in order: the quote for the validation, then session 55, which includes its
        // zone.
        t.enqueue("""{"id":55,"zone":{"id":101,"number":"1001","time_zone":"America/New_York","location":{"lat":1,"lng":2},
            "settings":{}},"start_time":"2026-12-15T10:00-05:00","end_time":"2026-12-15T11:00-05:00","currency":"USD","total":1.0}""")
        // Waits for data rather than for a status, since the session arrives after the validation
        // answer.
        val resource = repository.addValidationCodeToActiveSession(55, "HALFOFF").await { it?.data != null }

        assertEquals("1001", resource.data!!.zone.number)
        // The validation request carries session_id 55, and the session is then fetched by that
        // id.
        assertTrue(t.server.takeRequest().body.readUtf8().contains("\"session_id\":55"))
        assertEquals("/v1/parking/sessions/55", t.server.takeRequest().requestUrl!!.encodedPath())
    }

    @Test
    fun aPaidSessionThatCannotBeSavedIsAnError() {
        // A session answer with no zone and no times; the expected result is an error with code
        // 500.
        t.enqueue("""{"id":56,"currency":"USD","total":1.0}""")
        val resource = sessions.createSession(9, 301).result()

        assertEquals(Status.ERROR, resource.status)
        assertEquals(Resource.Error(500), resource.error)
    }

    @Test
    fun anErrorAnswerCarriesItsTypeAndCode() {
        // A 400 with an error field: the message becomes ZONE_CLOSED's error type string and the
        // code stays 400.
        t.enqueue("""{"error":"ZONE_CLOSED","message":"Zone 3003 is closed"}""", 400)
        val resource = repository.requestQuote(start, 60, 104, 201, null).result()

        assertEquals(Status.ERROR, resource.status)
        assertEquals(QuoteService.QuoteErrorType.ZONE_CLOSED.errorType, resource.message)
        assertEquals(400, resource.error?.code)
    }
}

