/*
 * Supplies AppSettings from Firebase Remote Config, set up at construction with developer mode off
 * and bundled XML defaults. getAppSettings either builds settings from the currently activated
 * values, or fetches, activates and then builds. A failed fetch becomes an error.
 * RemoteAppSettings reads most values once, when it is created. A few getters read remote config
 * on every access, so their results can change after a later activation.
 */
package io.parking.core.settings

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.passportparking.mobile.cincyezpark.R
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.parking.core.data.InAppLink

/* Remote config implementation of the settings provider interface */
class RemoteConfigSettingsProvider(private val remoteConfig: FirebaseRemoteConfig) : AppSettingsProvider {

    private val configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
        .setDeveloperModeEnabled(false)
        .build()

    init {
        // Setting defaults at construction means every getter returns a value even before any
        // fetch has succeeded.
        remoteConfig.setConfigSettings(configSettings)
        remoteConfig.setDefaults(R.xml.config_defaults)
    }

    override fun getAppSettings(forceRemoteFetch: Boolean): Single<AppSettings> {
        return Single.create(SingleOnSubscribe<AppSettings> { emitter ->
            // A false flag returns the current values without fetching first
            if (!forceRemoteFetch) {
                emitter.onSuccess(createAppSettings())
            } else {
                // Values are activated only after a successful fetch. On failure the Single errors
                // with a fixed message, and the task's own exception is not passed on.
                remoteConfig.fetch().addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        remoteConfig.activateFetched()
                        emitter.onSuccess(createAppSettings())
                    } else {
                        emitter.onError(Exception("Remote app settings fetch failed"))
                    }
                }
            }
        })
    }

    private fun createAppSettings(): AppSettings {
        return RemoteAppSettings()
    }

    private inner class RemoteAppSettings: AppSettings {

        /**
         * Hard-coded here rather than read from remote config.
         */
        override val currentVersion: VersionNumber = VersionNumber("1.35.0")

        override val minVersion: VersionNumber =
            VersionNumber(remoteConfig.getString("min_version"))

        /**
         * Comma-separated, e.g. "1.2.0,1.3.1" gives two versions. Only the whole string is
         * trimmed, so spaces after commas stay inside entries.
         */
        override val forceUpgradeVersions: List<VersionNumber> =
            remoteConfig.getString("force_upgrade").trim().split(",")
                .map { VersionNumber(it) }

        val termsAndConditionsLink: String =
            remoteConfig.getString("terms_and_conditions_link")
        val privacyPolicyLink: String =
            remoteConfig.getString("privacy_policy_link")

        override val isInAppLinksEnabled: Boolean = remoteConfig.getBoolean("in_app_links_enabled")

        /**
         * An empty value yields an empty list. Otherwise the JSON is parsed as a list of
         * InAppLink, with the element type supplied by the TypeToken subclass.
         */
        override val inAppLinks: List<InAppLink> =
            if (remoteConfig.getString("in_app_links_json").isNullOrEmpty()) listOf() else Gson()
                .fromJson(remoteConfig.getString("in_app_links_json"), InAppLinksTypeToken().type)

        /**
         * These getter-backed properties re-read remote config on each access, unlike the stored
         * ones computed when this object is built.
         */
        override val enabledLocales: List<String>
            get() = remoteConfig.getString("enabled_locales").trim().split(",")

        override val commonCountries: List<String>
            get() = remoteConfig.getString("common_countries").trim().split(",")

        override val isAppReviewsEnabled: Boolean
            get() = remoteConfig.getBoolean("app_reviews_enabled")

        override val quickParkDisabledZoneIds = remoteConfig.getString("quick_park_disabled_zone_ids").trim().split(",")

        override val isQuickParkEnabled = remoteConfig.getBoolean("quick_park_enabled")

        override val isHelpshiftContactUsEnabled = remoteConfig.getBoolean("helpshift_contact_us_enabled")

        /**
         * Falls back to a fixed style URL when the remote value is empty.
         */
        override val mapboxStyleUrl = if (remoteConfig.getString("mapbox_style_url").isNullOrEmpty())
            "mapbox://styles/example-user/cjs0u0n4h09vd1ftb8qpht0au"
        else remoteConfig.getString("mapbox_style_url")

        /**
         * Same rule as inAppLinks: an empty value gives an empty list, otherwise the JSON is
         * parsed into LocalizedMessage items.
         */
        override val sessionScreenMessages: List<LocalizedMessage> =
                if (remoteConfig.getString("session_screen_messages_json").isNullOrEmpty()) listOf() else Gson()
                    .fromJson(remoteConfig.getString("session_screen_messages_json"), LocalizedMessagesTypeToken().type)

        override val sessionExpiryWarningThresholdMinutes: Long
            get() = remoteConfig.getLong("session_expiry_warning_threshold_minutes")

        override val mapboxPoiJson: String? = remoteConfig.getString("mapbox_poi_json")

        /**
         * Subclassing TypeToken captures the full List type so Gson keeps the element type despite
         * erasure.
         */
        private inner class InAppLinksTypeToken : TypeToken<List<InAppLink>>()

        private inner class LocalizedMessagesTypeToken : TypeToken<List<LocalizedMessage>>()

    }

}
