/*
 * Reads and writes rows of the queries table, each holding one list's saved paging state keyed by
 * queryKey and key. insert turns a QueryResult into a replacing INSERT through the adapter built
 * in the constructor, converting ids to text with DbConverters. find runs a one-row SELECT and
 * converts the row back the other way. Both are blocking calls on the caller's thread.
 */
package io.parking.core.data.query;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.sqlite.db.SupportSQLiteStatement;

import io.parking.core.data.db.DbConverters;

/**
 * QueryDao backed by Room; the ids are stored as JSON text through DbConverters.
 */
@SuppressWarnings("unchecked")
public final class QueryDao_Impl extends QueryDao {
    private final RoomDatabase __db;

    /**
     * Built once in the constructor and reused by every insert; it holds the SQL and the binding
     * of a QueryResult to its four placeholders.
     */
    private final EntityInsertionAdapter __insertionAdapterOfQueryResult;

    public QueryDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfQueryResult = new EntityInsertionAdapter<QueryResult>(__db) {
            @Override
            public String createQuery() {
                // queryKey and key form the table's primary key, so saving the same pair again
                // overwrites the old row; the ids written must be the whole list so far, not only
                // the newest page.
                return "INSERT OR REPLACE INTO `queries`(`queryKey`,`key`,`ids`,`next`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, QueryResult value) {
                stmt.bindString(1, value.getQueryKey());
                stmt.bindString(2, value.getKey());
                stmt.bindString(3, DbConverters.fromIds(value.getIds()));
                // A missing next page is stored as SQL NULL, and a present offset is widened to
                // long for bindLong.
                if (value.getNext() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.getNext());
                }
            }
        };
    }

    @Override
    public QueryResult find(final String queryKey, final String key) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM queries WHERE queryKey = ? AND `key` = ? LIMIT 1", 2);
        _statement.bindString(1, queryKey);
        _statement.bindString(2, key);
        final Cursor _cursor = __db.query(_statement);
        try {
            // No row for the pair gives null rather than an empty result.
            if (!_cursor.moveToFirst()) {
                return null;
            }
            // next is nullable, so the column is tested with isNull first; getInt returns a plain
            // int, so a last page and an offset of 0 would look alike without that test.
            final int _cursorIndexOfNext = _cursor.getColumnIndexOrThrow("next");
            return new QueryResult(
                    _cursor.getString(_cursor.getColumnIndexOrThrow("queryKey")),
                    _cursor.getString(_cursor.getColumnIndexOrThrow("key")),
                    DbConverters.toIds(_cursor.getString(_cursor.getColumnIndexOrThrow("ids"))),
                    _cursor.isNull(_cursorIndexOfNext) ? null : _cursor.getInt(_cursorIndexOfNext));
        } finally {
            // The cursor is closed and the statement goes back to Room's pool even when conversion
            // throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insert(final QueryResult query) {
        // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // write back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfQueryResult.insert(query);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
