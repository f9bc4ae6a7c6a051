/*
 * find gives the saved paging state of one list, or null if there is none; insert overwrites the
 * row with the same queryKey and key.
 */
package io.parking.core.data.query

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class QueryDao {

    @Query("SELECT * FROM queries WHERE queryKey = :queryKey AND `key` = :key LIMIT 1")
    abstract fun find(queryKey: String, key: String): QueryResult?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(query: QueryResult)
}
