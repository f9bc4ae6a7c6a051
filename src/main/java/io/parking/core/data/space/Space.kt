/*
 * Room entity for the spaces table that Gson also fills from API JSON; the repository sets zoneId
 * after fetching, and Gson skips the JVM-transient updated field.
 */
package io.parking.core.data.space

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

import kotlin.jvm.Transient

@Entity(tableName = "spaces")
data class Space(
    @PrimaryKey
    @SerializedName(value = "id")
    val id: Long,

    var zoneId: Long,

    @SerializedName("policy_url")
    val spacePolicy: String? = null,

    @SerializedName("number")
    val number: String,

    // Room keeps a transient field only with @ColumnInfo.
    @ColumnInfo
    @Transient
    var updated: Long
)
