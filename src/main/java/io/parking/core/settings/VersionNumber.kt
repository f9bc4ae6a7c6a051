/*
 * Dotted version string ordered part by part as numbers, while equality and hashing use the raw
 * string.
 */
package io.parking.core.settings

import kotlin.math.sign

@Suppress("unused")
class VersionNumber(private val versionString: String) : Comparable<VersionNumber> {

    /**
     * Skips leading parts that match as strings, then compares the first differing parts as
     * integers. If one list runs out first, the longer version is greater. For example, 1.10 vs
     * 1.9 gives 10 > 9, so 1, and 1.2 vs 1.2.0 gives -1. A non-numeric differing part makes toInt
     * throw.
     */
    override fun compareTo(other: VersionNumber): Int {
        val compList = versionString.split(".")
        val compVersionList: List<String> = other.versionString.split(".")
        var pos = 0
        while (pos < compList.size && pos < compVersionList.size && compList[pos] == compVersionList[pos]) {
            pos++
        }
        return when {
            pos < compList.size && pos < compVersionList.size -> compList[pos].toInt().compareTo(compVersionList[pos].toInt()).sign
            compList.size < compVersionList.size -> -1
            compList.size > compVersionList.size -> 1
            else -> 0
        }
    }

    /**
     * Because equality is on the raw text, 1.0 and 1.00 are unequal even though compareTo returns
     * 0 for them.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is VersionNumber) {
            return false
        }
        return versionString == other.versionString
    }

    override fun hashCode(): Int {
        return versionString.hashCode()
    }

    override fun toString(): String {
        return "VersionNumber(versionString=$versionString)"
    }

}
