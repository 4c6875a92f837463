/*
 * Runs a subclass's delete statement for one or many entities and returns the affected row count.
 * It borrows the statement from SharedSQLiteStatement and releases it whether execution succeeds
 * or throws.
 */
package app.room.dao;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class EntityDeletionAdapter extends SharedSQLiteStatement {
    public EntityDeletionAdapter(RoomDatabase roomDatabase) {
        super(roomDatabase);
    }

    /**
     * Fills the statement's parameters from obj before each execution.
     */
    protected abstract void bind(SupportSQLiteStatement supportSQLiteStatement, Object obj);

    public final int deleteOne(Object obj) {
        SupportSQLiteStatement acquire = acquire();
        try {
            bind(acquire, obj);
            int executeUpdateDelete = acquire.executeUpdateDelete();
            return executeUpdateDelete;
        } finally {
            release(acquire);
        }
    }

    /**
     * One statement is reused for every element, rebound before each run, and the counts are
     * summed. Example: deletes of 1, 0 and 1 rows return 2, and an empty iterable returns 0.
     */
    public final int deleteAll(Iterable iterable) {
        SupportSQLiteStatement acquire = acquire();
        try {
            int i = 0;
            for (Object bind : iterable) {
                bind(acquire, bind);
                i += acquire.executeUpdateDelete();
            }
            release(acquire);
            return i;
        } catch (Throwable th) {
            release(acquire);
            throw th;
        }
    }
}
