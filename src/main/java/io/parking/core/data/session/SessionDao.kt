/*
 * Room contract for the sessions table, in which replaceAll swaps the whole stored set for a new
 * one.
 */
package io.parking.core.data.session

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class SessionDao {

    @Query("SELECT * FROM sessions")
    abstract fun getAll(): LiveData<List<Session>>

    @Query("SELECT * FROM sessions WHERE id = :id LIMIT 1")
    abstract fun getSession(id: Long): LiveData<Session>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(vararg sessions: Session)

    @Query("DELETE FROM sessions")
    abstract fun deleteAll()

    /**
     * The server's active list replaces what was stored.
     */
    @Transaction
    open fun replaceAll(sessions: List<Session>) {
        // Delete runs first so that sessions missing from the new list disappear, and the
        // transaction hides the empty table between the two steps; an empty list leaves the table
        // empty.
        deleteAll()
        insert(*sessions.toTypedArray())
    }
}
