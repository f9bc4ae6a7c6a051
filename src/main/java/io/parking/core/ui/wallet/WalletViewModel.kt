/*
 * Supplies a wallet screen with a quote, fetched by id from the quote repository, and the user's
 * cards from the card repository. Cards load once per ViewModel and are shared by all callers,
 * while each quote call fetches anew.
 */
package io.parking.core.ui.wallet

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import javax.inject.Inject

/**
 * The quote whose wallet offers are on sale, and the user's cards to pay with.
 */
class WalletViewModel @Inject constructor(
    private val quoteRepository: QuoteRepository,
    private val cardRepository: CardRepository
) : ViewModel() {

    /** The card to preselect when the offer accepts its type; none is ever chosen here. */
    val selectedCardId: Long? = null

    /**
     * The repository is not called until getCards first runs, and every later call returns this
     * same LiveData.
     */
    private val cardList: LiveData<Resource<List<Card>>> by lazy { cardRepository.getCards() }

    fun loadQuote(quoteId: Long): LiveData<Quote> = quoteRepository.getQuote(quoteId)

    /** One load of the cards, shared by every caller. */
    fun getCards(): LiveData<Resource<List<Card>>> = cardList
}
