package io.parking.core.ui.addcard

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.payments.cards.Card
import io.parking.core.ui.session.create.CreateSessionViewModel

class AddCardSharedViewModel : ViewModel() {

    /**
     * When true, the added card goes out through addedCard instead of the other paths.
     */
    var resultPending = false

    val addedCard = MutableLiveData<Card>()

    /**
     * The create-session state parked while the card is being added; taken back once it arrives.
     */
    var pendingState: CreateSessionViewModel.SessionState? = null

    var paymentListener: CreateSessionViewModel.PaymentMethodListener? = null

    fun reset() {
        resultPending = false
        addedCard.value = null
        paymentListener = null
    }

    /**
     * The added card has been taken up: later cards go the other ways again.
     */
    fun clearPendingState() {
        resultPending = false
        pendingState = null
    }
}
