/*
 * Hands out a prepared statement for the SQL from createQuery. One instance is cached and lent to
 * a single caller at a time.
 */
package app.room.dao;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SharedSQLiteStatement {
    private final RoomDatabase mDatabase;
    /**
     * True while the cached statement is lent out.
     */
    private final AtomicBoolean mLock = new AtomicBoolean(false);
    private volatile SupportSQLiteStatement mStmt;

    protected abstract String createQuery();

    public SharedSQLiteStatement(RoomDatabase roomDatabase) {
        this.mDatabase = roomDatabase;
    }

    protected void assertNotMainThread() {
        this.mDatabase.c();
    }

    private SupportSQLiteStatement createNewStatement() {
        return this.mDatabase.f(createQuery());
    }

    private SupportSQLiteStatement getStmt(boolean z) {
        if (!z) {
            return createNewStatement();
        }
        if (this.mStmt == null) {
            this.mStmt = createNewStatement();
        }
        return this.mStmt;
    }

    public SupportSQLiteStatement acquire() {
        assertNotMainThread();
        // compareAndSet succeeds only for a caller that finds the cached statement free. A
        // concurrent caller gets a fresh, uncached statement instead.
        return getStmt(this.mLock.compareAndSet(false, true));
    }

    public void release(SupportSQLiteStatement supportSQLiteStatement) {
        // Only returning the cached statement frees it. Releasing an uncached statement leaves the
        // lock unchanged.
        if (supportSQLiteStatement == this.mStmt) {
            this.mLock.set(false);
        }
    }
}
