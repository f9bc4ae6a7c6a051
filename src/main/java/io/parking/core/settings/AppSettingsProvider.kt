/*
 * Source of AppSettings as an RxJava Single, optionally refreshed remotely first.
 */
package io.parking.core.settings

import io.reactivex.Single

/* App-defined settings interface */
interface AppSettingsProvider {

    fun getAppSettings(forceRemoteFetch: Boolean): Single<AppSettings>

}
