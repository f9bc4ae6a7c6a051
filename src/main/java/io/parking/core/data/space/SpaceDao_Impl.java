/*
 * Stores and reads parking spaces and per-space availability in a Room database. The constructor
 * prepares one statement object per kind of write: insert-or-replace for each of the two tables,
 * delete and update by id for spaces, and a bulk delete of spaces. Each write method runs its
 * statement inside a transaction that commits only if the statement returns normally. Each read
 * method binds its arguments once and returns LiveData that reruns the query on the database's
 * query executor whenever the watched table changes, so observers see later writes without
 * querying again.
 */
package io.parking.core.data.space;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import io.parking.core.data.zone.Notification;
import io.parking.core.data.zone.NotificationTypeConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class SpaceDao_Impl extends SpaceDao {
    /**
     * Supplies the transactions, the query executor and the invalidation tracker that every method
     * here relies on.
     */
    private final RoomDatabase __db;

    /**
     * Uses INSERT OR REPLACE, so inserting a Space whose id already exists replaces that row
     * rather than failing.
     */
    private final EntityInsertionAdapter __insertionAdapterOfSpace;

    /**
     * Also uses INSERT OR REPLACE, keyed on id, so each space has at most one availability row and
     * a newer insert replaces the older one.
     */
    private final EntityInsertionAdapter __insertionAdapterOfSpaceAvailability;

    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfSpace;

    /**
     * Uses UPDATE OR ABORT, so a constraint violation aborts the statement and the exception
     * reaches update().
     */
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfSpace;

    /**
     * A single reusable statement for deleteAll(); it must be acquired before each use and
     * released afterwards.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public SpaceDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSpace = new EntityInsertionAdapter<Space>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `spaces`(`id`,`zoneId`,`spacePolicy`,`number`,`updated`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Space value) {
                // Bind positions follow the column list: 1 id, 2 zoneId, 3 spacePolicy, 4 number,
                // 5 updated. The nullable strings go through bindNull because bindString does not
                // take null.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getZoneId());
                if (value.getSpacePolicy() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getSpacePolicy());
                }
                if (value.getNumber() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getNumber());
                }
                stmt.bindLong(5, value.getUpdated());
            }
        };
        this.__insertionAdapterOfSpaceAvailability = new EntityInsertionAdapter<SpaceAvailability>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `spaces_availability`(`id`,`isOpen`,`notifications`,`updated`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SpaceAvailability value) {
                stmt.bindLong(1, value.getId());
                final int _tmp;
                // Stores the boolean as 1 or 0; getSpaceAvailability() reads any non-zero value
                // back as open.
                _tmp = value.isOpen() ? 1 : 0;
                stmt.bindLong(2, _tmp);
                final String _tmp_1;
                // The whole notification list is kept in one JSON text column; if the converter
                // returns null, the column is stored as SQL NULL.
                _tmp_1 = NotificationTypeConverter.toJsonString(value.getNotifications());
                if (_tmp_1 == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, _tmp_1);
                }
                stmt.bindLong(4, value.getUpdated());
            }
        };
        this.__deletionAdapterOfSpace = new EntityDeletionOrUpdateAdapter<Space>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `spaces` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Space value) {
                // Deletes by primary key only; the other fields of the given Space are ignored.
                stmt.bindLong(1, value.getId());
            }
        };
        this.__updateAdapterOfSpace = new EntityDeletionOrUpdateAdapter<Space>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `spaces` SET `id` = ?,`zoneId` = ?,`spacePolicy` = ?,`number` = ?,`updated` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Space value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getZoneId());
                if (value.getSpacePolicy() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getSpacePolicy());
                }
                if (value.getNumber() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getNumber());
                }
                stmt.bindLong(5, value.getUpdated());
                // The id is bound both as the new value and in the WHERE clause, and both come
                // from the same getId(), so this update can never change a row's id.
                stmt.bindLong(6, value.getId());
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Has no WHERE clause, so every row in spaces is removed; spaces_availability is
                // not touched.
                final String _query = "DELETE FROM spaces";
                return _query;
            }
        };
    }

    @Override
    public void deleteAll() {
        // The shared statement is acquired before the transaction and released in the finally
        // block after endTransaction, so it goes back even when execution throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            // Without this mark, endTransaction rolls the deletion back; the mark is skipped when
            // executeUpdateDelete throws.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public LiveData<List<Space>> getAll(final long zoneId, final long updated) {
        // Returns one zone's spaces whose updated value is strictly greater than the cutoff,
        // sorted by number read as an integer. For numbers "2", "10" and "9" the order is 2, 9, 10
        // rather than the text order "10", "2", "9". Text with no leading digits casts to 0 and
        // sorts first.
        final String _sql = "SELECT * From spaces where zoneId = ? AND updated > ? ORDER BY CAST(number AS INTEGER)";
        // The statement is acquired once with two arguments and reused for every recomputation; it
        // is released only in finalize() below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, zoneId);
        _argIndex = 2;
        // The cutoff is exclusive. With updated = 100, a row stored with 100 is left out and a row
        // stored with 101 is returned.
        _statement.bindLong(_argIndex, updated);
        return new ComputableLiveData<List<Space>>(__db.getQueryExecutor()) {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<Space> compute() {
                // The observer is registered on the first compute, so table watching starts only
                // once the LiveData is first computed. The tracker holds it weakly, so it stays
                // alive only while this wrapper keeps the field.
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("spaces") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            // Marks the current value stale, which makes the wrapper run compute()
                            // again on the query executor.
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // Runs on the query executor, not on the caller's thread.
                final Cursor _cursor = __db.query(_statement);
                try {
                    // Columns are looked up by name; getColumnIndexOrThrow throws if the result
                    // lacks any of them.
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfZoneId = _cursor.getColumnIndexOrThrow("zoneId");
                    final int _cursorIndexOfSpacePolicy = _cursor.getColumnIndexOrThrow("spacePolicy");
                    final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
                    final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
                    // Sized to the row count. With no matching rows the result is an empty list,
                    // not null.
                    final List<Space> _result = new ArrayList<Space>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Space _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final long _tmpZoneId;
                        _tmpZoneId = _cursor.getLong(_cursorIndexOfZoneId);
                        final String _tmpSpacePolicy;
                        _tmpSpacePolicy = _cursor.getString(_cursorIndexOfSpacePolicy);
                        final String _tmpNumber;
                        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
                        final long _tmpUpdated;
                        _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
                        _item = new Space(_tmpId,_tmpZoneId,_tmpSpacePolicy,_tmpNumber,_tmpUpdated);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // The cursor is closed even if reading a row throws.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Returns the reused statement to Room's pool only when this wrapper is garbage
                // collected.
                _statement.release();
            }
        }.getLiveData();
    }

    @Override
    public LiveData<Space> getSpace(final long zoneId, final long id) {
        // Matches on zone and id together, so an id that belongs to another zone yields no row;
        // LIMIT 1 stops after the first match.
        final String _sql = "SELECT * From spaces where zoneId = ?  and id = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, zoneId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, id);
        return new ComputableLiveData<Space>(__db.getQueryExecutor()) {
            private InvalidationTracker.Observer _observer;

            @Override
            protected Space compute() {
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("spaces") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfZoneId = _cursor.getColumnIndexOrThrow("zoneId");
                    final int _cursorIndexOfSpacePolicy = _cursor.getColumnIndexOrThrow("spacePolicy");
                    final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
                    final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
                    final Space _result;
                    // With no matching row, the LiveData emits null, so observers must handle
                    // null.
                    if(_cursor.moveToFirst()) {
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final long _tmpZoneId;
                        _tmpZoneId = _cursor.getLong(_cursorIndexOfZoneId);
                        final String _tmpSpacePolicy;
                        _tmpSpacePolicy = _cursor.getString(_cursorIndexOfSpacePolicy);
                        final String _tmpNumber;
                        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
                        final long _tmpUpdated;
                        _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
                        _result = new Space(_tmpId,_tmpZoneId,_tmpSpacePolicy,_tmpNumber,_tmpUpdated);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }

    @Override
    public LiveData<SpaceAvailability> getSpaceAvailability(final long id, final long updated) {
        // Looks up availability by id alone, subject to the same exclusive updated cutoff; a row
        // that is too old emits null, exactly like a missing row.
        final String _sql = "SELECT * From spaces_availability where id = ? AND updated > ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        _argIndex = 2;
        _statement.bindLong(_argIndex, updated);
        return new ComputableLiveData<SpaceAvailability>(__db.getQueryExecutor()) {
            private InvalidationTracker.Observer _observer;

            @Override
            protected SpaceAvailability compute() {
                if (_observer == null) {
                    // Watches spaces_availability rather than spaces, so writes to the spaces
                    // table do not rerun this query.
                    _observer = new InvalidationTracker.Observer("spaces_availability") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfIsOpen = _cursor.getColumnIndexOrThrow("isOpen");
                    final int _cursorIndexOfNotifications = _cursor.getColumnIndexOrThrow("notifications");
                    final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
                    final SpaceAvailability _result;
                    if(_cursor.moveToFirst()) {
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final boolean _tmpIsOpen;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsOpen);
                        // Any non-zero stored value reads as open, not just 1.
                        _tmpIsOpen = _tmp != 0;
                        final ArrayList<Notification> _tmpNotifications;
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfNotifications);
                        // A NULL column is passed to the converter as null; what comes back is
                        // decided by NotificationTypeConverter.
                        _tmpNotifications = NotificationTypeConverter.fromJsonString(_tmp_1);
                        final long _tmpUpdated;
                        _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
                        _result = new SpaceAvailability(_tmpId,_tmpIsOpen,_tmpNotifications,_tmpUpdated);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }

    @Override
    public LiveData<Space> getSpaceByNumber(long zoneId, final String number) {
        // Compares number as text, so "07" does not match a stored "7".
        final String _sql = "SELECT * From spaces where zoneId = ?  and number = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, zoneId);
        _argIndex = 2;
        // Binding null makes the condition number = NULL, which SQL never satisfies, so a null
        // number always emits null.
        if (number == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, number);
        }
        return new ComputableLiveData<Space>(__db.getQueryExecutor()) {
            private InvalidationTracker.Observer _observer;

            @Override
            protected Space compute() {
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("spaces") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfZoneId = _cursor.getColumnIndexOrThrow("zoneId");
                    final int _cursorIndexOfSpacePolicy = _cursor.getColumnIndexOrThrow("spacePolicy");
                    final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
                    final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
                    final Space _result;
                    if(_cursor.moveToFirst()) {
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final long _tmpZoneId;
                        _tmpZoneId = _cursor.getLong(_cursorIndexOfZoneId);
                        final String _tmpSpacePolicy;
                        _tmpSpacePolicy = _cursor.getString(_cursorIndexOfSpacePolicy);
                        final String _tmpNumber;
                        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
                        final long _tmpUpdated;
                        _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
                        _result = new Space(_tmpId,_tmpZoneId,_tmpSpacePolicy,_tmpNumber,_tmpUpdated);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * A Space whose id matches no row deletes nothing and raises no error.
     */
    @Override
    public void delete(final Space space) {
        __db.beginTransaction();
        try {
            __deletionAdapterOfSpace.handle(space);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * A Space whose id matches no row changes nothing; the update only fails when the statement
     * aborts.
     */
    @Override
    public void update(final Space space) {
        __db.beginTransaction();
        try {
            __updateAdapterOfSpace.handle(space);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Returns the row id of the inserted row; because of OR REPLACE, an existing row with the same
     * id is replaced rather than rejected.
     */
    @Override
    public long insert(final Space space) {
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfSpace.insertAndReturnId(space);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Inserts all spaces in one transaction, so a failure part-way rolls back the rows already
     * written. Ids come back boxed, in the same order as the arguments.
     */
    @Override
    public Long[] insert(final Space... spaces) {
        __db.beginTransaction();
        try {
            Long[] _result = __insertionAdapterOfSpace.insertAndReturnIdsArrayBox(spaces);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Replaces any existing availability row with the same id and returns no row id.
     */
    @Override
    public void insert(final SpaceAvailability spaceAvailability) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfSpaceAvailability.insert(spaceAvailability);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
