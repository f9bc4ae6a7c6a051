package io.parking.core.data.zone

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Stores a notification list as one JSON text column; null stays null.
 */
object NotificationTypeConverter {
    private val type = object : TypeToken<ArrayList<Notification>>() {}.type

    @TypeConverter
    @JvmStatic
    fun toJsonString(list: ArrayList<Notification>?): String? = list?.let { Gson().toJson(it) }

    @TypeConverter
    @JvmStatic
    fun fromJsonString(json: String?): ArrayList<Notification>? = json?.let { Gson().fromJson(it, type) }
}
