/*
 * Fetches parking quotes through QuoteService, stores results in QuoteDao, and exposes them as
 * LiveData, mostly wrapped in Resource. Each network method builds an anonymous
 * NetworkUnboundResource or NetworkBoundResource on appExecutors and returns its asLiveData().
 * getQuote reads only from the DAO. Validating an active session goes through a private network
 * call whose quote stream feeds a MediatorLiveData of session resources.
 */
package io.parking.core.data.quote

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkBoundResource
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import org.threeten.bp.OffsetDateTime

class QuoteRepository(
        val dao: QuoteDao,
        val service: QuoteService,
        val appExecutors: AppExecutors,
        val sessionRepository: SessionRepository
) {

    /**
     * The request body is built inside createCall from the captured arguments, and nullable ids
     * are passed unchanged. A returned quote is stamped and inserted by saveCallResult.
     */
    fun requestQuote(startTime: OffsetDateTime, duration: Long, zoneId: Long?, vehicleId: Long?, spaceId: Long?, sessionId: Long? = null, option: CalculationOption = CalculationOption.DefaultOption): LiveData<Resource<Quote>> {
        return object : NetworkUnboundResource<Quote>(appExecutors) {
            override fun saveCallResult(item: Quote) {
                // The stamp is the current time in epoch milliseconds, set just before the insert.
                item.updated = System.currentTimeMillis()
                dao.insert(item)
            }

            override fun createCall(): LiveData<ApiResponse<Quote>> {
                val body = QuoteService.RequestBody(zoneId, vehicleId, sessionId, spaceId, startTime, duration, option)
                return service.getQuote(body)
            }
        }.asLiveData()

    }

    fun getQuote(id: Long): LiveData<Quote> {
        return dao.getQuote(id)
    }

    // create the validation code on the server
    fun addValidationCode(quoteId: Long, code: String, option: CalculationOption = CalculationOption.DefaultOption): LiveData<Resource<Quote>> {
        return object : NetworkBoundResource<Quote, Quote>(appExecutors) {

            /**
             * This starts as quoteId and is replaced by the id the server returns, so loadFromDb
             * reads whichever id is current when it runs. For example, validating quote 5 with a
             * response of id 9 makes later reads look up 9.
             */
            var newId = quoteId

            override fun saveCallResult(item: Quote) {
                newId = item.id
                dao.insert(item)
            }

            /**
             * This always returns true, so the server is called even when the quote is already
             * cached.
             */
            override fun shouldFetch(quote: Quote?) = true

            override fun loadFromDb() = dao.getQuote(newId)

            override fun createCall(): LiveData<ApiResponse<Quote>> {
                // The call always uses the original quoteId, never the updated newId.
                return service.addValidation(quoteId, QuoteService.ValidationQuote(code, option))
            }
        }.asLiveData()
    }

    fun addValidationCodeToActiveSession(sessionId: Long, validationCode: String): MediatorLiveData<Resource<Session>> {
        val result = MediatorLiveData<Resource<Session>>()
        val sessionUpdate = addActiveSessionValidation(sessionId, validationCode)
        // The observer gets this repository, the result mediator and the session id, and it reacts
        // to each emission of the quote stream.
        result.addSource(sessionUpdate, AddValidationCodeToActiveSessionObserver(this, result, sessionId))
        return result
    }

    /**
     * This anonymous resource overrides only createCall, so none of this code inserts the returned
     * quote into the DAO.
     */
    private fun addActiveSessionValidation(sessionId: Long, code: String, option: CalculationOption = CalculationOption.DefaultOption): LiveData<Resource<Quote>> {
        return object : NetworkUnboundResource<Quote>(appExecutors) {

            override fun createCall(): LiveData<ApiResponse<Quote>> {
                return service.activeSessionValidation(QuoteService.ValidationBody(code, sessionId, option))
            }
        }.asLiveData()
    }

}
