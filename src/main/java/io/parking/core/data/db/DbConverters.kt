/*
 * Room calls the @JvmStatic pairs to turn each field type into TEXT and back. Times use toString
 * and parse; everything else goes through ApiClient.gson, so stored JSON has the API's field names
 * and time format.
 */
package io.parking.core.data.db

import androidx.room.TypeConverter
import com.google.gson.reflect.TypeToken
import io.parking.core.data.api.ApiClient
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.session.Transaction
import io.parking.core.data.space.Space
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.zone.Zone
import org.threeten.bp.OffsetDateTime

/**
 * Room columns for the types SQLite lacks: times as ISO-8601 text, nested objects and lists as
 * JSON text (the API's own shapes). Null stays null.
 */
object DbConverters {

    /**
     * A null value becomes a null column rather than the text null.
     */
    internal fun write(value: Any?): String? = value?.let { ApiClient.gson.toJson(it) }

    /**
     * This is inline and reified so the TypeToken keeps the full generic type: "[1,2]" reads back
     * as List<Long>, while an erased List would give Gson no element type.
     */
    internal inline fun <reified T> read(json: String?): T? = json?.let { ApiClient.gson.fromJson<T>(it, object : TypeToken<T>() {}.type) }

    /**
     * This is the same ISO-8601 text as the API adapter, so times in rows and times in nested JSON
     * agree.
     */
    @TypeConverter @JvmStatic fun fromTime(value: OffsetDateTime?): String? = value?.toString()
    @TypeConverter @JvmStatic fun toTime(value: String?): OffsetDateTime? = value?.let { OffsetDateTime.parse(it) }
    @TypeConverter @JvmStatic fun fromPaymentOptions(value: List<PaymentOption>?) = write(value)
    @TypeConverter @JvmStatic fun toPaymentOptions(value: String?): List<PaymentOption>? = read(value)
    @TypeConverter @JvmStatic fun fromTransactions(value: List<Transaction>?) = write(value)
    @TypeConverter @JvmStatic fun toTransactions(value: String?): List<Transaction>? = read(value)
    @TypeConverter @JvmStatic fun fromIds(value: List<Long>?) = write(value)
    @TypeConverter @JvmStatic fun toIds(value: String?): List<Long>? = read(value)
    @TypeConverter @JvmStatic fun fromZone(value: Zone?) = write(value)
    @TypeConverter @JvmStatic fun toZone(value: String?): Zone? = read(value)
    @TypeConverter @JvmStatic fun fromSpace(value: Space?) = write(value)
    @TypeConverter @JvmStatic fun toSpace(value: String?): Space? = read(value)
    @TypeConverter @JvmStatic fun fromVehicle(value: Vehicle?) = write(value)
    @TypeConverter @JvmStatic fun toVehicle(value: String?): Vehicle? = read(value)
}
