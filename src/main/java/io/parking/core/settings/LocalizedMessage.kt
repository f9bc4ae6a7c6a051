/*
 * Pair of locale identifier and message text filled by Gson from JSON. It has value equality over
 * both fields.
 */
package io.parking.core.settings

import com.google.gson.annotations.SerializedName

class LocalizedMessage {
    @SerializedName("localeIdentifier")
    var localeIdentifier: String? = null
        /**
         * The private setters leave Gson's reflective field writes as the only way to set these
         * from outside.
         */
        private set

    @SerializedName("localizedMessage")
    var message: String? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocalizedMessage) return false
        return localeIdentifier == other.localeIdentifier && message == other.message
    }

    override fun hashCode(): Int {
        // A null field contributes 0, so two messages with both fields null hash alike.
        var result = if (localeIdentifier != null) localeIdentifier!!.hashCode() else 0
        result = 31 * result + if (message != null) message!!.hashCode() else 0
        return result
    }

    override fun toString(): String {
        return "LocalizedMessage(localeIdentifier=$localeIdentifier, message=$message)"
    }
}
