/*
 * Room access to the cached spaces and space availability rows. Freshness is decided at read time:
 * each query takes a cutoff and compares it with the updated column, so stale rows are filtered
 * out rather than deleted. Reads return LiveData, which Room emits again when the table changes.
 * The insert(zoneId, ...) helper stamps rows before the REPLACE insert, and getSpaces reads them
 * back with the one-week cutoff.
 */
package io.parking.core.data.space

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.parking.core.data.CachePolicy

@Dao
abstract class SpaceDao {

    @Query("DELETE FROM spaces")
    abstract fun deleteAll()

    /**
     * CAST makes numbers sort as integers, so "2" comes before "10". Under SQLite's cast rules,
     * text with no leading digits becomes 0 and sorts first. The comparison is strict, so a row
     * stamped exactly at the cutoff is left out.
     */
    @Query("SELECT * From spaces where zoneId = :zoneId AND updated > :updated ORDER BY CAST(number AS INTEGER)")
    abstract fun getAll(zoneId: Long, updated: Long): LiveData<List<Space>>

    @Query("SELECT * From spaces where zoneId = :zoneId  and id = :id LIMIT 1")
    abstract fun getSpace(zoneId: Long, id: Long): LiveData<Space>

    @Query("SELECT * From spaces_availability where id = :id AND updated > :updated LIMIT 1")
    abstract fun getSpaceAvailability(id: Long, updated: Long): LiveData<SpaceAvailability>

    @Query("SELECT * From spaces where zoneId = :zoneId  and number = :number LIMIT 1")
    abstract fun getSpaceByNumber(zoneId: Long, number: String): LiveData<Space>

    @Delete
    abstract fun delete(space: Space)

    @Update
    abstract fun update(space: Space)

    /**
     * REPLACE overwrites any row that has the same primary key, so saving a space again refreshes
     * it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(space: Space): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(vararg spaces: Space): Array<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(spaceAvailability: SpaceAvailability)

    /**
     * Saves the spaces under the zone they were fetched for, stamped now.
     */
    fun insert(zoneId: Long, vararg spaces: Space) {
        // One timestamp for the whole batch, so every row in it expires at the same moment.
        val now = System.currentTimeMillis()
        // This changes the caller's objects: each row takes the zone passed in, whatever zoneId it
        // held before.
        spaces.forEach { it.zoneId = zoneId; it.updated = now }
        insert(*spaces)
    }

    /**
     * The zone's spaces saved within the last week, in number order.
     */
    fun getSpaces(zoneId: Long): LiveData<List<Space>> = getAll(zoneId, CachePolicy.WEEK.minValidTime())
}
