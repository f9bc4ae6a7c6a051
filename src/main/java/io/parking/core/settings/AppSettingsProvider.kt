package io.parking.core.settings

import io.reactivex.Single as x

/* App-defined settings interface */
interface AppSettingsProvider {

    /**
     * Each implementation decides what forceRemoteFetch changes.
     */
    fun getAppSettings(forceRemoteFetch: Boolean): x<AppSettings>

}
