/*
 * Plain fields that screens of one activity read and write; updateFavoritePayment only records the
 * card, and nothing is saved.
 */
package io.parking.core.ui.wallet.payments.edit

import androidx.lifecycle.ViewModel
import io.parking.core.data.payments.cards.Card

/**
 * Activity-scoped state of editing a wallet's favorite payment card.
 */
class SharedEditWalletViewModel : ViewModel() {
    var isEdit = false
    var selectedCard: Card? = null

    fun updateFavoritePayment(card: Card) {
        selectedCard = card
    }
}
