/*
 * Stores and reads long values keyed by string in the Preference table through Room.
 * insertPreference writes one row inside its own transaction using the insertion adapter built in
 * the constructor. getLongValue runs a pooled one-parameter query and returns the first long_value
 * or null.
 */
package app.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class PreferenceDao implements PreferenceDaoContract {
    private final RoomDatabase database;
    private final EntityInsertionAdapter<Preference> insertionAdapter;

    public PreferenceDao(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<Preference>(database) {
            @Override
            public String createQuery() {
                // OR REPLACE means a row that conflicts on a unique or primary key is replaced, so
                // writing the same key twice keeps the latest value.
                return "INSERT OR REPLACE INTO `Preference` (`key`,`long_value`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Preference value) {
                bindValues(statement, value);
            }

            public void bindValues(SupportSQLiteStatement statement, Preference entity) {
                String key = entity.key;
                // Null fields bind SQL NULL rather than failing; the binding order matches the
                // placeholders in createQuery.
                if (key == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, key);
                }
                Long longValue = entity.longValue;
                if (longValue == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, longValue);
                }
            }
        };
    }

    @Override
    public Long getLongValue(String key) {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT long_value FROM Preference where `key`=?", 1);
        if (key == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, key);
        }
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            // Null is returned both when no row matches and when long_value is NULL, so callers
            // can tell an absent value from 0. A null key binds NULL, which never equals anything,
            // so it also yields null.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
            return null;
        } finally {
            // Both calls run on every path, including exceptions, so the pooled query is always
            // handed back.
            cursor.close();
            statement.release();
        }
    }

    @Override
    public void insertPreference(Preference preference) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            insertionAdapter.insert(preference);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
