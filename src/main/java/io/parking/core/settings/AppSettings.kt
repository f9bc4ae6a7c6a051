/*
 * Read-only app configuration: version data for upgrade checks, map style, locale and country
 * lists, in-app links, feature flags and session-screen messages.
 */
package io.parking.core.settings

import io.parking.core.data.InAppLink

interface AppSettings {

    val currentVersion: VersionNumber

    val minVersion: VersionNumber

    /**
     * Versions that must upgrade even when they are not below minVersion.
     */
    val forceUpgradeVersions: List<VersionNumber>

    val mapboxStyleUrl: String

    val enabledLocales: List<String>

    val commonCountries: List<String>

    val inAppLinks: List<InAppLink>

    val isInAppLinksEnabled: Boolean

    val mapboxPoiJson: String?

    val isAppReviewsEnabled: Boolean

    val quickParkDisabledZoneIds: List<String>

    val isQuickParkEnabled: Boolean

    val isHelpshiftContactUsEnabled: Boolean

    val sessionScreenMessages: List<LocalizedMessage>

    val sessionExpiryWarningThresholdMinutes: Long

}
