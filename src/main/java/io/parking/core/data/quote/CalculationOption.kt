/*
 * One pricing choice, which Gson writes as "default" in request bodies.
 */
package io.parking.core.data.quote

import com.google.gson.annotations.SerializedName

/**
 * How the server prices a quote; sent as "option".
 */
enum class CalculationOption {
    @SerializedName("default") DefaultOption
}
