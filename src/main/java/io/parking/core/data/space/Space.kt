package io.parking.core.data.space

import com.google.gson.annotations.SerializedName

import kotlin.jvm.Transient

/**
 * Gson skips the transient updated field, and zoneId carries no JSON name because the repository
 * sets it before saving.
 */
data class Space(
    @SerializedName(value = "id")
    val id: Long,

    var zoneId: Long,

    @SerializedName("policy_url")
    val spacePolicy: String? = null,

    @SerializedName("number")
    val number: String,

    @Transient
    var updated: Long
)
