package io.parking.core.settings

import g.b.x

/* App-defined settings interface */
interface AppSettingsProvider {

    /**
     * Each implementation decides what forceRemoteFetch changes.
     */
    fun getAppSettings(forceRemoteFetch: Boolean): x<AppSettings>

}
