/*
 * Implements ParkingDb. createOpenHelper supplies the SQL that creates or drops the five tables,
 * and the invalidation tracker watches the same TABLES so that observed queries run again after
 * writes. Each DAO getter builds its DAO on first use and keeps it after that. Room calls
 * createOpenHelper and createInvalidationTracker while it sets up the database object, and the
 * DAOs run against the helper returned here.
 */
package io.parking.core.data.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import io.parking.core.data.query.QueryDao;
import io.parking.core.data.query.QueryDao_Impl;
import io.parking.core.data.quote.QuoteDao;
import io.parking.core.data.quote.QuoteDao_Impl;
import io.parking.core.data.session.SessionDao;
import io.parking.core.data.session.SessionDao_Impl;
import io.parking.core.data.space.SpaceDao;
import io.parking.core.data.space.SpaceDao_Impl;

import java.util.HashMap;
import java.util.Set;

/**
 * ParkingDb backed by Room: the schema of every entity, the invalidation tracker over its tables
 * and one DAO instance each.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ParkingDb_Impl extends ParkingDb {
    // One list drives dropping, clearing and invalidation; its names must match the CREATE TABLE
    // statements below.
    private static final String[] TABLES = {"spaces", "spaces_availability", "quotes", "sessions", "queries"};

    // volatile lets the double-checked getters below hand a fully built DAO to other threads
    // without taking the lock each time.
    private volatile SpaceDao _spaceDao;

    private volatile QueryDao _queryDao;

    private volatile QuoteDao _quoteDao;

    private volatile SessionDao _sessionDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(1) matches the version in ParkingDb's @Database annotation.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Every column uses a type SQLite has: times and nested objects are TEXT, as
                // DbConverters writes them, while isOpen and updated are INTEGER.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `spaces` (`id` INTEGER NOT NULL, `zoneId` INTEGER NOT NULL, `spacePolicy` TEXT, `number` TEXT NOT NULL, `updated` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `spaces_availability` (`id` INTEGER NOT NULL, `isOpen` INTEGER NOT NULL, `notifications` TEXT, `updated` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `quotes` (`id` INTEGER NOT NULL, `zoneId` INTEGER NOT NULL, `startTime` TEXT NOT NULL, `endTime` TEXT NOT NULL, `currency` TEXT NOT NULL, `total` REAL NOT NULL, `paymentOptions` TEXT, `updated` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`id` INTEGER NOT NULL, `zone` TEXT NOT NULL, `space` TEXT, `vehicle` TEXT, `startTime` TEXT NOT NULL, `endTime` TEXT NOT NULL, `currency` TEXT NOT NULL, `total` REAL NOT NULL, `transactions` TEXT, PRIMARY KEY(`id`))");
                // The two-part primary key keeps one row per (queryKey, key), which
                // QueryDao.insert replaces when a page is saved.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `queries` (`queryKey` TEXT NOT NULL, `key` TEXT NOT NULL, `ids` TEXT NOT NULL, `next` INTEGER, PRIMARY KEY(`queryKey`, `key`))");
                // RoomOpenHelper reads this table's identity hash on open to tell whether the
                // stored schema matches.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'parking-db-1')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only the entity tables are dropped; room_master_table stays.
                for (String _table : TABLES) {
                    _db.execSQL("DROP TABLE IF EXISTS `" + _table + "`");
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Both steps run on every open: mDatabase holds the open connection for
                // RoomDatabase, and without the tracker setup, observed queries would not run
                // again after writes.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "parking-db-1", "parking-db-1");
        // The file name comes from ParkingDb.create; an in-memory builder leaves it null.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The maps are empty because there are no shadow tables or views, so only the five real
        // tables are tracked.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), TABLES);
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        // All tables are cleared in one transaction: if a DELETE throws, setTransactionSuccessful
        // is skipped and endTransaction rolls every table back.
        try {
            super.beginTransaction();
            for (String _table : TABLES) {
                // The rows are deleted; the tables and room_master_table stay.
                _db.execSQL("DELETE FROM `" + _table + "`");
            }
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public SpaceDao spaceDao() {
        // Double-checked locking: the unlocked test skips the lock once the DAO is built, and the
        // locked test keeps two threads from building two DAOs.
        if (_spaceDao == null) {
            synchronized (this) {
                if (_spaceDao == null) {
                    _spaceDao = new SpaceDao_Impl(this);
                }
            }
        }
        return _spaceDao;
    }

    @Override
    public QueryDao queryDao() {
        if (_queryDao == null) {
            synchronized (this) {
                if (_queryDao == null) {
                    _queryDao = new QueryDao_Impl(this);
                }
            }
        }
        return _queryDao;
    }

    @Override
    public QuoteDao quoteDao() {
        if (_quoteDao == null) {
            synchronized (this) {
                if (_quoteDao == null) {
                    _quoteDao = new QuoteDao_Impl(this);
                }
            }
        }
        return _quoteDao;
    }

    @Override
    public SessionDao sessionDao() {
        if (_sessionDao == null) {
            synchronized (this) {
                if (_sessionDao == null) {
                    _sessionDao = new SessionDao_Impl(this);
                }
            }
        }
        return _sessionDao;
    }
}
