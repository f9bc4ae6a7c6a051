/*
 * Requires an upgrade when the running version sorts below the minimum or appears in the forced
 * list. Both checks use VersionNumber comparison and equality.
 */
package io.parking.core.settings

class DefaultVersionChecker : VersionChecker {

    override fun isUpgradeRequired(minVersion: VersionNumber, currentVersion: VersionNumber, forceUpgradeVersions: List<VersionNumber>): Boolean {
        if (currentVersion < minVersion || forceUpgradeVersions.contains(currentVersion)) {
            return true
        }
        return false
    }

}
