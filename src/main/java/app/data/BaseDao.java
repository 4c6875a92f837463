/*
 * Gives each DAO a handle on the encrypted database that is fetched on demand. Subclasses call
 * open() before every query; it reads the stored password and asks the shared helper for a
 * writable database with it.
 */
package app.data;

import android.content.Context;

import app.config.PreferenceStore;
import app.database.RsmaDatabaseHelper;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Base of the DAOs over the app's encrypted database (RSMA_DB), keyed with the DataBaseHelper
 * password from the global config.
 */
public abstract class BaseDao {

    protected Context context;
    protected SQLiteDatabase database;

    protected BaseDao(Context context) {
        this.context = context;
    }

    public void open() {
        String password = PreferenceStore.getInstance().getDbPasswordDataBaseHelper(context);
        // A null stored password is passed on as an empty string rather than as null.
        database = RsmaDatabaseHelper.getInstance(context).getWritableDatabase(password == null ? "" : password);
    }

    public void close() {
        // The helper keeps one shared handle for every DAO, so closing is left to it.
    }
}
