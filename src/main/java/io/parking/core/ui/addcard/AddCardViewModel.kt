/*
 * Sends a new card to CardRepository together with the stored map region, and copies the request's
 * progress into loading.
 */
package io.parking.core.ui.addcard

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.ui.map.preferences.MapPreferences
import javax.inject.Inject

class AddCardViewModel @Inject constructor(
    private val repository: CardRepository,
    private val preferences: MapPreferences
) : ViewModel() {

    val loading = MutableLiveData<Boolean>()

    /**
     * Posts false at creation so observers first see an idle state.
     */
    init {
        loading.postValue(false)
    }

    fun addCard(
        cardNumber: String,
        cvvCode: Int?,
        expirationMonth: Int,
        expirationYear: Int,
        zip: String?,
        nickname: String?
    ): LiveData<Resource<Card>> = (
        repository
            .addNew(
                cardNumber,
                cvvCode,
                expirationMonth,
                expirationYear,
                zip,
                nickname,
                preferences.region
            )
    ).map {
        // Posts true only while the status is LOADING; both SUCCESS and ERROR post false. The map
        // runs only while the returned LiveData has an active observer.
        loading.postValue(it.status == Status.LOADING)
        return@map it
    }
}
