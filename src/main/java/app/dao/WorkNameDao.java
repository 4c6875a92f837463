/*
 * Links work spec ids to names in Room's WorkName table. insertWorkName adds one pair in its own
 * transaction, and getNames lists every name stored for a given work_spec_id. Both check that they
 * are not inside a suspending transaction before touching the database.
 */
package app.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class WorkNameDao implements WorkNameDaoContract {
    private final RoomDatabase database;
    private final EntityInsertionAdapter<WorkName> insertionAdapter;

    public WorkNameDao(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<WorkName>(database) {
            @Override
            public String createQuery() {
                // OR IGNORE leaves an existing row untouched when the new pair conflicts on a
                // constraint, so a repeated insert of a conflicting pair is silently dropped
                // rather than raising an error.
                return "INSERT OR IGNORE INTO `WorkName` (`name`,`work_spec_id`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, WorkName value) {
                bindValues(statement, value);
            }

            public void bindValues(SupportSQLiteStatement statement, WorkName entity) {
                String name = entity.name;
                if (name == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, name);
                }
                String workSpecId = entity.workSpecId;
                if (workSpecId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, workSpecId);
                }
            }
        };
    }

    @Override
    public void insertWorkName(WorkName workName) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            insertionAdapter.insert(workName);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<String> getNames(String workSpecId) {
        // SQLite table names are case-insensitive, so workname here reads the same table the
        // adapter writes as WorkName.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT name FROM workname WHERE work_spec_id=?", 1);
        if (workSpecId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, workSpecId);
        }
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            // Capacity is presized to the row count. moveToNext starts from before the first row,
            // so an empty result returns an empty list, never null. A null workSpecId binds NULL,
            // which matches no row, so it also gives an empty list.
            List<String> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
            return result;
        } finally {
            cursor.close();
            statement.release();
        }
    }
}
