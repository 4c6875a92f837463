/*
 * Creates and opens the encrypted SQLCipher database that holds the content-management timestamps;
 * onCreate builds its single table the first time the file is opened.
 */
package app.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The encrypted translation-timestamp database: one row per "country language" with the
 * timestamps of its translation, GSD and CF files (contentManagementTable).
 */
public class TranslationDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "contentManagement.db";
    /**
     * Version 1 matches the schema in onCreate; raising it makes the helper call onUpgrade for
     * files that already exist.
     */
    private static final int DATABASE_VERSION = 1;

    public TranslationDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each timestamp column defaults to 0, so a row inserted with only its country_language
        // reads 0 for every file timestamp until set.
        db.execSQL("CREATE TABLE IF NOT EXISTS contentManagementTable ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "country_language TEXT, "
                + "translationTS INTEGER DEFAULT 0, "
                + "gsdTS INTEGER DEFAULT 0, "
                + "cfTS INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
