/*
 * Merges the card and wallet repositories into one observable State. Each load call swaps in a
 * fresh repository LiveData for its half and keeps the other half's latest value.
 */
package io.parking.core.ui.wallet.payments

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository
import javax.inject.Inject

/**
 * The user's saved cards and wallets, each loaded on request.
 */
class PaymentListViewModel @Inject constructor(
    private val cardRepository: CardRepository,
    private val walletRepository: WalletRepository
) : ViewModel() {

    class State(val cards: Resource<List<Card>>? = null, val wallets: Resource<List<Wallet>>? = null)

    private val result = MediatorLiveData<State>()
    val state: LiveData<State> = result

    private var cardSource: LiveData<Resource<List<Card>>>? = null
    private var walletSource: LiveData<Resource<List<Wallet>>>? = null

    fun loadCards() {
        // Drops the previous card source first, so an older load can no longer overwrite the
        // state.
        cardSource?.let { result.removeSource(it) }
        // Each emission rebuilds State from the new cards and the current wallets; for example,
        // cards arriving after wallets give State(cards, wallets). Sources only run while state is
        // observed.
        cardSource = cardRepository.getCards().also { source ->
            result.addSource(source) { result.value = State(it, result.value?.wallets) }
        }
    }

    fun loadWallets() {
        walletSource?.let { result.removeSource(it) }
        walletSource = walletRepository.getWallets().also { source ->
            result.addSource(source) { result.value = State(result.value?.cards, it) }
        }
    }
}
