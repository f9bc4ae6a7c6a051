/*
 * Carries out QuoteDao over the quotes table. insert binds each Quote field to a replacing INSERT
 * inside a transaction. getQuote returns LiveData that runs its SELECT on Room's query executor
 * and runs it again whenever the quotes table is written. Times and payment options pass through
 * DbConverters on the way in and on the way out.
 */
package io.parking.core.data.quote;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.sqlite.db.SupportSQLiteStatement;

import io.parking.core.data.db.DbConverters;

import java.util.Set;

/**
 * QuoteDao backed by Room. Times and payment options are stored as text through DbConverters.
 */
@SuppressWarnings("unchecked")
public final class QuoteDao_Impl extends QuoteDao {
    private final RoomDatabase __db;

    /**
     * Created once in the constructor; its column order must match the bind indexes below.
     */
    private final EntityInsertionAdapter __insertionAdapterOfQuote;

    public QuoteDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfQuote = new EntityInsertionAdapter<Quote>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `quotes`(`id`,`zoneId`,`startTime`,`endTime`,`currency`,`total`,`paymentOptions`,`updated`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Quote value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getZoneId());
                stmt.bindString(3, DbConverters.fromTime(value.getStartTime()));
                stmt.bindString(4, DbConverters.fromTime(value.getEndTime()));
                stmt.bindString(5, value.getCurrency());
                // total is a Float bound as a double and read back with getFloat, so it keeps only
                // float precision.
                stmt.bindDouble(6, value.getTotal());
                // Null payment options are stored as SQL NULL instead of a converted string.
                final String _tmp = DbConverters.fromPaymentOptions(value.getPaymentOptions());
                if (_tmp == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, _tmp);
                }
                stmt.bindLong(8, value.getUpdated());
            }
        };
    }

    @Override
    public void insert(final Quote quote) {
        // A failure inside insert skips setTransactionSuccessful, so endTransaction rolls the
        // write back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfQuote.insert(quote);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public LiveData<Quote> getQuote(final long id) {
        final String _sql = "SELECT * FROM quotes WHERE id = ? LIMIT 1";
        // The statement is bound once here and reused by every later compute.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, id);
        return new ComputableLiveData<Quote>(__db.getQueryExecutor()) {
            private InvalidationTracker.Observer _observer;

            @Override
            protected Quote compute() {
                // The table observer is made on the first compute and kept in a field, because the
                // invalidation tracker holds it only weakly; without the field it could be
                // collected and the LiveData would stop updating.
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("quotes") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            // Any write to quotes, even to another id, schedules a new compute
                            // that reads the row again.
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = __db.query(_statement);
                try {
                    if (!_cursor.moveToFirst()) {
                        // A missing id yields null, so observers must allow a null Quote.
                        return null;
                    }
                    return new Quote(
                            _cursor.getLong(_cursor.getColumnIndexOrThrow("id")),
                            _cursor.getLong(_cursor.getColumnIndexOrThrow("zoneId")),
                            DbConverters.toTime(_cursor.getString(_cursor.getColumnIndexOrThrow("startTime"))),
                            DbConverters.toTime(_cursor.getString(_cursor.getColumnIndexOrThrow("endTime"))),
                            _cursor.getString(_cursor.getColumnIndexOrThrow("currency")),
                            _cursor.getFloat(_cursor.getColumnIndexOrThrow("total")),
                            DbConverters.toPaymentOptions(_cursor.getString(_cursor.getColumnIndexOrThrow("paymentOptions"))),
                            _cursor.getLong(_cursor.getColumnIndexOrThrow("updated")));
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Because every compute reuses the statement, it goes back to Room's pool only
                // when this object is finalized.
                _statement.release();
            }
        }.getLiveData();
    }
}
