/*
 * Both methods wrap one CardService call in a NetworkUnboundResource, so each call sends a fresh
 * request, caches nothing, and answers LOADING, then SUCCESS or ERROR.
 */
package io.parking.core.data.payments.cards

import androidx.lifecycle.LiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import javax.inject.Inject

class CardRepository @Inject constructor(private val service: CardService, private val appExecutors: AppExecutors) {

    fun getCards(): LiveData<Resource<List<Card>>> = object : NetworkUnboundResource<List<Card>>(appExecutors) {
        override fun createCall() = service.getCards()
    }.asLiveData()

    /** Saves a card; the server checks the number and expiry and answers the stored card. */
    fun addNew(cardNumber: String, cvv: Int?, month: Int, year: Int, zip: String?, nickname: String?, region: String?): LiveData<Resource<Card>> =
        object : NetworkUnboundResource<Card>(appExecutors) {
            // The card details go out in the request body as CardService.NewCard.
            override fun createCall() = service.addCard(CardService.NewCard(cardNumber, cvv, month, year, zip, nickname, region))
        }.asLiveData()
}
