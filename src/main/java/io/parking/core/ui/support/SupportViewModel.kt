/*
 * Exposes the support screen's data: terms documents and app settings as LiveData taken from the
 * repositories at construction, plus a citation URL read from map preferences on each call.
 */
package io.parking.core.ui.support

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import io.parking.core.data.Resource
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.settings.AppSettings
import io.parking.core.settings.AppSettingsRepository
import io.parking.core.ui.map.preferences.MapPreferences
import javax.inject.Inject

class SupportViewModel @Inject constructor(
    appSettingsRepository: AppSettingsRepository,
    termsRepo: TermsAndConditionsRepository,
    private val preferences: MapPreferences
): ViewModel() {

    val termsDocuments: LiveData<Resource<List<TermsAndConditions>>> = termsRepo.documents
    val appSettings: LiveData<Resource<AppSettings>> = appSettingsRepository.loadAppSettings()

    fun getCitationUrl(): String? = preferences.getCitationUrl()
    /**
     * Calls preferences again rather than caching, so a URL stored after construction is still
     * seen.
     */
    fun hasCitationUrl(): Boolean = preferences.getCitationUrl() != null
}
