package io.parking.core.ui.addcard

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.payments.cards.Card
import io.parking.core.ui.session.create.CreateSessionViewModel

class AddCardSharedViewModel : ViewModel() {

    /**
     * When true, the added card goes out through cardResult instead of the other paths.
     */
    var resultPending = false

    val cardResult = MutableLiveData<Card>()

    var paymentListener: CreateSessionViewModel.PaymentMethodListener? = null

    fun reset() {
        resultPending = false
        cardResult.value = null
        paymentListener = null
    }
}
