package io.parking.core.data.space

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import io.parking.core.data.zone.Notification

/**
 * Whether a space is open, with its notices; updated is the local save time.
 */
@Entity(tableName = "spaces_availability")
data class SpaceAvailability(
    @PrimaryKey val id: Long,
    @SerializedName("is_open") val isOpen: Boolean,
    val notifications: ArrayList<Notification>?,
    var updated: Long
)
