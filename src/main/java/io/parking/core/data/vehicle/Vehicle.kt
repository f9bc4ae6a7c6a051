/*
 * One vehicle as the server returns it; the plate comes under the license_plate_number key.
 */
package io.parking.core.data.vehicle

import com.google.gson.annotations.SerializedName

data class Vehicle(
    val id: Long,
    val nickname: String?,
    @SerializedName("license_plate_number") val licensePlateNumber: String,
    val state: String?
)
