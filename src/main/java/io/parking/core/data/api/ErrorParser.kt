/*
 * A present "error" key wins even when it is JSON null, which yields null.
 * {"error":"X","message":"m"} yields "X", and a body that is not a JSON object throws.
 */
package io.parking.core.data.api

import com.google.gson.JsonParser

/**
 * Reads an error body {"error": "TYPE", "message": "text"}: the type code, else the message.
 */
class ErrorParser {

    fun getError(body: String): String? {
        val json = JsonParser.parseString(body).asJsonObject
        return (json.get("error") ?: json.get("message"))?.takeUnless { it.isJsonNull }?.asString
    }
}
