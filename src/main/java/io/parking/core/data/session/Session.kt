/*
 * Room entity and Gson model of a session; the nested zone, space, vehicle and transactions each
 * take a single column and are converted in SessionDao_Impl.
 */
package io.parking.core.data.session

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import io.parking.core.data.space.Space
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.zone.Zone
import org.threeten.bp.OffsetDateTime

/**
 * A paid parking session; transactions are its purchase and each extension, in order.
 */
@Entity(tableName = "sessions")
data class Session(
    @PrimaryKey val id: Long,
    val zone: Zone,
    val space: Space?,
    val vehicle: Vehicle?,
    @SerializedName("start_time") val startTime: OffsetDateTime,
    @SerializedName("end_time") val endTime: OffsetDateTime,
    val currency: String,
    val total: Float,
    val transactions: List<Transaction>?
)

/**
 * One payment within a session, which covers its own time window and charges its own total.
 */
data class Transaction(
    @SerializedName("start_time") val startTime: OffsetDateTime,
    @SerializedName("end_time") val endTime: OffsetDateTime,
    val total: Float
)
