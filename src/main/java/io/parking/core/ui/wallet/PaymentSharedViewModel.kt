/*
 * Shares the purchase choices between screens. The selected card and the purchase are LiveData
 * that observers follow. The wallet item is a plain field that is read on demand.
 */
package io.parking.core.ui.wallet

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.payments.cards.Card

/**
 * Activity-scoped choices of the wallet purchase: the card to pay with, the wallet offer, and the
 * purchase once confirmed.
 */
class PaymentSharedViewModel : ViewModel() {

    /**
     * Written only through selectCard. Other classes see it through the read-only selectedCard.
     */
    private val card = MutableLiveData<Card?>()
    val selectedCard: LiveData<Card?> = card

    /**
     * Not LiveData, so selectWalletItem notifies nobody. It stays null until an item is chosen.
     */
    private var walletItem: WalletPagerAdapter.WalletItem? = null

    /** Set when the purchase was made from the card list, so that list can reload. */
    val cardListUpdated = MutableLiveData<Boolean>()

    val purchase = MutableLiveData<ParkingSpaceController.WalletPurchase>()

    fun selectCard(card: Card?) {
        // Uses setValue, so calls must come from the main thread.
        this.card.value = card
    }

    fun selectWalletItem(item: WalletPagerAdapter.WalletItem) {
        walletItem = item
    }

    fun getWalletItem(): WalletPagerAdapter.WalletItem? = walletItem

    fun setCardListUpdated(updated: Boolean) {
        cardListUpdated.value = updated
    }

    fun setPurchase(purchase: ParkingSpaceController.WalletPurchase) {
        this.purchase.value = purchase
    }
}
