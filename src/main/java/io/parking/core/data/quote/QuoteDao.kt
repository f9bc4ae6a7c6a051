/*
 * Room contract for the quotes table: insert overwrites a quote with the same id, and getQuote
 * watches one id.
 */
package io.parking.core.data.quote

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class QuoteDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(quote: Quote)

    @Query("SELECT * FROM quotes WHERE id = :id LIMIT 1")
    abstract fun getQuote(id: Long): LiveData<Quote>
}
