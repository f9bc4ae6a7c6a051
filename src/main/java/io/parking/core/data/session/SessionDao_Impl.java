/*
 * Carries out SessionDao over the sessions table. Writes bind each Session field to a replacing
 * INSERT, or run a shared DELETE, each inside a transaction. Reads go through one private query
 * helper whose LiveData runs its SELECT again on Room's query executor whenever the sessions table
 * changes. getSession reuses that helper and maps its list to a single row or null.
 */
package io.parking.core.data.session;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import io.parking.core.data.db.DbConverters;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * SessionDao backed by Room. The zone, space, vehicle and transactions are stored as JSON text
 * and the times as ISO-8601 text, through DbConverters.
 */
@SuppressWarnings("unchecked")
public final class SessionDao_Impl extends SessionDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfSession;

    /**
     * A reusable DELETE statement, borrowed with acquire and handed back with release after each
     * deleteAll.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public SessionDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSession = new EntityInsertionAdapter<Session>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `sessions`(`id`,`zone`,`space`,`vehicle`,`startTime`,`endTime`,`currency`,`total`,`transactions`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Session value) {
                // The indexes follow the column order in createQuery; a changed order would store
                // fields in the wrong columns.
                stmt.bindLong(1, value.getId());
                stmt.bindString(2, DbConverters.fromZone(value.getZone()));
                bindNullable(stmt, 3, DbConverters.fromSpace(value.getSpace()));
                bindNullable(stmt, 4, DbConverters.fromVehicle(value.getVehicle()));
                stmt.bindString(5, DbConverters.fromTime(value.getStartTime()));
                stmt.bindString(6, DbConverters.fromTime(value.getEndTime()));
                stmt.bindString(7, value.getCurrency());
                stmt.bindDouble(8, value.getTotal());
                bindNullable(stmt, 9, DbConverters.fromTransactions(value.getTransactions()));
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM sessions";
            }
        };
    }

    /**
     * Turns a null converted value into SQL NULL; it is used for the nullable space, vehicle and
     * transactions.
     */
    private static void bindNullable(SupportSQLiteStatement stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    @Override
    public void insert(final Session... sessions) {
        __db.beginTransaction();
        try {
            // All sessions of one call share this transaction, so a failure on any row keeps none
            // of them.
            __insertionAdapterOfSession.insert(sessions);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // The statement is released after endTransaction, and also when the delete throws.
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public void replaceAll(final List<Session> sessions) {
        __db.beginTransaction();
        try {
            // deleteAll and insert open their own transactions inside this one. These nest, so
            // both commit only when this outer transaction succeeds, and a failed insert also
            // undoes the delete.
            SessionDao_Impl.super.replaceAll(sessions);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public LiveData<List<Session>> getAll() {
        // The query has no arguments to bind, so the statement is acquired with zero slots.
        return query(RoomSQLiteQuery.acquire("SELECT * FROM sessions", 0));
    }

    @Override
    public LiveData<Session> getSession(final long id) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM sessions WHERE id = ? LIMIT 1", 1);
        _statement.bindLong(1, id);
        final LiveData<List<Session>> _rows = query(_statement);
        final MediatorLiveData<Session> _result = new MediatorLiveData<>();
        // An empty result from a missing id is passed on as null; otherwise the single row allowed
        // by LIMIT 1 is passed on.
        _result.addSource(_rows, rows -> _result.setValue(rows.isEmpty() ? null : rows.get(0)));
        return _result;
    }

    /** The rows of the query, computed again whenever the sessions table changes. */
    private LiveData<List<Session>> query(final RoomSQLiteQuery _statement) {
        return new ComputableLiveData<List<Session>>(__db.getQueryExecutor()) {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<Session> compute() {
                // Created on the first compute and kept in a field, since the tracker holds
                // observers only weakly.
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("sessions") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            // Any write to sessions, to any row, triggers a new compute of every
                            // open query.
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = __db.query(_statement);
                try {
                    // Sized from the row count; no rows gives an empty list, never null.
                    final List<Session> _result = new ArrayList<Session>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        _result.add(new Session(
                                _cursor.getLong(_cursor.getColumnIndexOrThrow("id")),
                                DbConverters.toZone(_cursor.getString(_cursor.getColumnIndexOrThrow("zone"))),
                                DbConverters.toSpace(_cursor.getString(_cursor.getColumnIndexOrThrow("space"))),
                                DbConverters.toVehicle(_cursor.getString(_cursor.getColumnIndexOrThrow("vehicle"))),
                                DbConverters.toTime(_cursor.getString(_cursor.getColumnIndexOrThrow("startTime"))),
                                DbConverters.toTime(_cursor.getString(_cursor.getColumnIndexOrThrow("endTime"))),
                                _cursor.getString(_cursor.getColumnIndexOrThrow("currency")),
                                _cursor.getFloat(_cursor.getColumnIndexOrThrow("total")),
                                DbConverters.toTransactions(_cursor.getString(_cursor.getColumnIndexOrThrow("transactions")))));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Each compute reuses the statement, so it is returned to Room's pool only at
                // finalization.
                _statement.release();
            }
        }.getLiveData();
    }
}
