/*
 * Declares the Room schema: five entities at version 1, the converters that store their non-SQLite
 * fields, and one DAO per area; Room supplies the implementation.
 */
package io.parking.core.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import io.parking.core.data.query.QueryDao
import io.parking.core.data.query.QueryResult
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteDao
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionDao
import io.parking.core.data.space.Space
import io.parking.core.data.space.SpaceAvailability
import io.parking.core.data.space.SpaceDao
import io.parking.core.data.zone.NotificationTypeConverter

@Database(
    entities = [Space::class, SpaceAvailability::class, Quote::class, Session::class, QueryResult::class],
    version = 1,
    exportSchema = false
)
/**
 * Both converter classes apply to every entity and DAO of this database.
 */
@TypeConverters(NotificationTypeConverter::class, DbConverters::class)
abstract class ParkingDb : RoomDatabase() {

    abstract fun spaceDao(): SpaceDao

    abstract fun queryDao(): QueryDao

    abstract fun quoteDao(): QuoteDao

    abstract fun sessionDao(): SessionDao

    /**
     * Room builds the instance without opening the file; the first query opens it and creates the
     * tables.
     */
    companion object {
        /** The app's database file; tests build one with Room.inMemoryDatabaseBuilder instead. */
        fun create(context: Context): ParkingDb = Room.databaseBuilder(context, ParkingDb::class.java, "parking.db").build()
    }
}
