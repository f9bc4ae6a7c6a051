/*
 * Decides from minimum, current and forced-upgrade versions whether an upgrade is required.
 */
package io.parking.core.settings

interface VersionChecker {

    fun isUpgradeRequired(minVersion: VersionNumber, currentVersion: VersionNumber, forceUpgradeVersions: List<VersionNumber>): Boolean

}
