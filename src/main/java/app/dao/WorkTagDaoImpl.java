/*
 * Stores and reads rows that link a tag string to a work spec id, on top of a Room database.
 * insert writes one row through the generated INSERT OR IGNORE statement inside a transaction.
 * getTagsForWorkSpec runs a one-parameter query and copies the first column of each row into a
 * list.
 */
package app.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import app.room.dao.EntityInsertionAdapter;
import app.room.dao.RoomSQLiteQuery;
import app.room.util.DBUtil;
import app.sqlite.SupportSQLiteStatement;
import java.util.ArrayList;
import java.util.List;

public final class WorkTagDaoImpl implements WorkTagDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter<WorkTag> insertionAdapter;

    public WorkTagDaoImpl(RoomDatabase database) {
        this.database = database;
        // The adapter holds the INSERT text and binds one WorkTag's fields to its two
        // placeholders.
        this.insertionAdapter = new EntityInsertionAdapter<WorkTag>(database) {
            @Override
            public String createQuery() {
                // With OR IGNORE, a row that the table's constraints reject is skipped without an
                // error.
                return "INSERT OR IGNORE INTO `WorkTag` (`tag`,`work_spec_id`) VALUES (?,?)";
            }

            // Parameters are 1-based and follow the column order tag, work_spec_id; a null field
            // is bound as SQL NULL.
            public void bind(SupportSQLiteStatement stmt, WorkTag workTag) {
                String tag = workTag.tag;
                if (tag == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, tag);
                }

                String workSpecId = workTag.workSpecId;
                if (workSpecId == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, workSpecId);
                }

            }
        };
    }

    @Override
    public void insert(WorkTag workTag) {
        // Room's access check before the database is used
        database.d();
        // The insert is rolled back unless setTransactionSuccessful runs before endTransaction.
        database.beginTransaction();

        try {
            this.insertionAdapter.insert(workTag);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

    }

    @Override
    public List getTagsForWorkSpec(String workSpecId) {
        Cursor cursor;
        // acquire's second argument matches the single ? in the SQL.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?", 1);
        // A null id binds NULL, and work_spec_id=NULL matches no row in SQL, so the list comes
        // back empty.
        if (workSpecId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, workSpecId);
        }

        this.database.d();
        cursor = DBUtil.query(this.database, query, false, null);
        try {
            // The list is sized from the row count, and DISTINCT keeps each tag to one entry.
            ArrayList tags = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                tags.add(cursor.getString(0));
            }
            return tags;
        } finally {
            // The cursor is closed and the query released even when reading a row throws.
            cursor.close();
            query.release();
        }
    }

}
