/*
 * Removes WorkProgress rows through two reusable Room statements: one deletes the rows for a
 * single work_spec_id and one clears the table. Each delete acquires its compiled statement, binds
 * it, runs it inside its own transaction and releases it afterwards.
 */
package app.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class WorkProgressDao implements WorkProgressDaoContract {
    private final RoomDatabase database;
    private final EntityInsertionAdapter<WorkProgress> insertionAdapter;
    /**
     * SharedSQLiteStatement compiles its query once and hands the same statement out on acquire,
     * so each acquire must be paired with a release.
     */
    private final SharedSQLiteStatement deleteByIdStatement;
    private final SharedSQLiteStatement deleteAllStatement;

    public WorkProgressDao(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<WorkProgress>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `WorkProgress` (`work_spec_id`,`progress`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, WorkProgress value) {
                android.support.v4.media.session.b_2.a(value);
                bindValues(statement, null);
            }

            public void bindValues(SupportSQLiteStatement statement, WorkProgress entity) {
                throw null;
            }
        };
        this.deleteByIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE from WorkProgress where work_spec_id=?";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM WorkProgress";
            }
        };
    }

    @Override
    public void deleteByWorkSpecId(String workSpecId) {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = deleteByIdStatement.acquire();
        // A null id binds NULL; since NULL = NULL is not true in SQL, that call deletes nothing.
        if (workSpecId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, workSpecId);
        }
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteByIdStatement.release(statement);
        }
    }

    @Override
    public void deleteAll() {
        database.assertNotSuspendingTransaction();
        // Acquired before the transaction begins and released after it ends, as in
        // deleteByWorkSpecId; no parameters are bound.
        SupportSQLiteStatement statement = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteAllStatement.release(statement);
        }
    }
}
