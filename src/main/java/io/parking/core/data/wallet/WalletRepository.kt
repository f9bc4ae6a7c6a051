/*
 * Exposes the user's wallets as LiveData of Resource. NetworkUnboundResource fetches them from
 * WalletService on every getWallets call, with no local copy.
 */
package io.parking.core.data.wallet

import androidx.lifecycle.LiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource

class WalletRepository(private val service: WalletService, private val appExecutors: AppExecutors) {

    fun getWallets(): LiveData<Resource<List<Wallet>>> = object : NetworkUnboundResource<List<Wallet>>(appExecutors) {
        override fun createCall() = service.getWallets()
    }.asLiveData()
}
