/*
 * pay asks the session repository to create a session from a quote and a card, and passes every
 * answer back to the caller. On the final answer, it posts a ConfirmPaymentResult into result. The
 * app settings and the stored sessions are followed alongside, so their values can be read when
 * deciding on the app review. result and the two session ids stay set until reset clears them; pay
 * itself never clears them.
 */
package io.parking.core.ui.wallet

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.settings.AppSettingsRepository
import javax.inject.Inject

/**
 * Pays a quote and so starts its session. The screens that open the confirmation share it: each
 * sets screen to itself first and acts only on results while screen is its own.
 */
class ConfirmPaymentViewModel @Inject constructor(
    private val quoteRepository: QuoteRepository,
    private val cardRepository: CardRepository,
    private val sessionRepository: SessionRepository,
    private val appSettingsRepository: AppSettingsRepository
) : ViewModel() {

    enum class ConfirmPaymentResult {
        SUCCESS, QUOTE_EXPIRED, SUCCESS_SHOW_APP_REVIEW, SUCCESS_SHOW_SMS
    }

    enum class ConfirmPaymentScreen {
        CREATE_SESSION_SCREEN, ACTIVE_SESSION_SCREEN
    }

    /**
     * Only held here. Nothing in this class reads it, and it stays null until a screen sets it.
     */
    var screen: ConfirmPaymentScreen? = null

    /**
     * Null after reset. An error other than a timed-out quote leaves any earlier value in place.
     */
    val result = MutableLiveData<ConfirmPaymentResult?>()

    /**
     * The session just paid for, when the result asks for the app review or the SMS alerts.
     */
    var reviewSessionId: Long? = null
        private set
    var smsSessionId: Long? = null
        private set

    fun reset() {
        result.value = null
        reviewSessionId = null
        smsSessionId = null
    }

    fun getQuote(quoteId: Long): LiveData<Quote> = quoteRepository.getQuote(quoteId)

    fun getCards(): LiveData<Resource<List<Card>>> = cardRepository.getCards()

    /**
     * Pays with the card and reports the result: SMS alerts are offered where the zone sends them,
     * else the app review, where the settings ask for reviews, once the device holds its
     * REVIEW_SESSION_COUNT-th session. A quote that timed out is QUOTE_EXPIRED; other refusals only
     * come back in the answer.
     */
    fun pay(quoteId: Long, cardId: Long?, smsEnabled: Boolean): LiveData<Resource<Session>> {
        val answer = MediatorLiveData<Resource<Session>>()
        val settings = appSettingsRepository.loadAppSettings(false)
        val stored = sessionRepository.dao.getAll()
        // The no-op observers keep these two active while answer is observed, so settings.value
        // and stored.value can be read in the callback below.
        answer.addSource(settings) {}
        answer.addSource(stored) {}
        answer.addSource(sessionRepository.createSession(quoteId, cardId)) { resource ->
            val session = resource?.data
            if (resource?.status == Status.SUCCESS && session != null) {
                // The new session's own id is left out of the count, so the result is the same
                // whether or not stored already holds it. For example, 2 earlier sessions give 2 +
                // 1 = 3 and the review is offered, while 3 earlier give 4 and it is not. Settings
                // that have not loaded count as reviews off.
                val review = settings.value?.data?.isAppReviewsEnabled == true &&
                        stored.value.orEmpty().count { it.id != session.id } + 1 == REVIEW_SESSION_COUNT
                // SMS wins over the review when both apply. Only the chosen result records its
                // session id.
                result.value = when {
                    smsEnabled -> ConfirmPaymentResult.SUCCESS_SHOW_SMS.also { smsSessionId = session.id }
                    review -> ConfirmPaymentResult.SUCCESS_SHOW_APP_REVIEW.also { reviewSessionId = session.id }
                    else -> ConfirmPaymentResult.SUCCESS
                }
            } else if (resource?.status == Status.ERROR && resource.message == QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorType) {
                // Matched on the error type text of REQUEST_TIMED_OUT.
                result.value = ConfirmPaymentResult.QUOTE_EXPIRED
            }
            // Every emission goes to the caller, LOADING and errors included.
            answer.value = resource
        }
        return answer
    }

    companion object {
        const val REVIEW_SESSION_COUNT = 3
    }
}
