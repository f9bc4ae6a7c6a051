/*
 * Room type converter for notification-list columns such as SpaceAvailability.notifications. Both
 * directions go through DbConverters, and @JvmStatic lets Room call the methods without an
 * instance.
 */
package io.parking.core.data.zone

import androidx.room.TypeConverter
import io.parking.core.data.db.DbConverters

/**
 * Stores a notification list as one JSON text column; null stays null.
 */
object NotificationTypeConverter {
    @TypeConverter
    @JvmStatic
    fun toJsonString(list: ArrayList<Notification>?): String? = DbConverters.write(list)

    @TypeConverter
    @JvmStatic
    fun fromJsonString(json: String?): ArrayList<Notification>? = DbConverters.read(json)
}
