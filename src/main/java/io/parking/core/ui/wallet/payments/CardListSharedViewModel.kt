/*
 * Holds one MutableLiveData, empty until first set, that screens of the same activity share.
 */
package io.parking.core.ui.wallet.payments

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Activity-scoped flag: true asks the payments list to load its cards and wallets again.
 */
class CardListSharedViewModel : ViewModel() {
    val loading = MutableLiveData<Boolean>()
}
