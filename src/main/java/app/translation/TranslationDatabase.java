/*
 * Keeps sync timestamps for each country_language key in one table of a SQLCipher-encrypted
 * database. The constructor makes sure the database file exists. Each later method opens its own
 * connection with the same cipher hook and closes it before returning, so the database field holds
 * only the latest connection. saveRecord checks whether the key exists and then updates or
 * inserts. addCountryLanguage inserts a key with no timestamps, and only when that key is absent.
 */
package app.translation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.db.TranslationDbHelper;

import java.io.File;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

import app.config3.SyncRecord;

public class TranslationDatabase {
    // Database fields
    private SQLiteDatabase         database;
    private TranslationDbHelper    helper;
    private File                   dbFile;
    /**
     * The order matters: getRecord reads the timestamps by position 1 to 4 of this array.
     */
    private String[]  columns = { "_id",
                                  "country_language",
                                  "translationTS",
                                  "gsdTS",
                                  "cfTS" };

    public TranslationDatabase(Context context) {
        helper = new TranslationDbHelper(context);
        // The native SQLCipher libraries must be loaded before any open call below.
        SQLiteDatabase.loadLibs(context);
        dbFile = context.getDatabasePath(helper.getDatabaseName());
        // Every later open uses OPEN_READWRITE or OPEN_READONLY without a create flag, so the file
        // and schema are built here once through the helper's onCreate.
        if(!dbFile.exists()) {
            SQLiteDatabase inDB =
                    SQLiteDatabase.openOrCreateDatabase(dbFile,"justText",
                    null,createCipherHook());
            helper.onCreate(inDB);
            inDB.close();
        }
    }

    ///////////////////// db utilities /////////////////////////
    private long insertRecord(SyncRecord syncRec) {
        // Writes all four fields for a new key and returns the row id from insert.
        SQLiteDatabaseHook hook = createCipherHook();
        database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(),"justText",
                null,SQLiteDatabase.OPEN_READWRITE,hook);
        ContentValues values = new ContentValues();
        values.put("country_language", syncRec.key);
        values.put("translationTS",    syncRec.updatedAt);
        values.put("gsdTS",            syncRec.syncedAt);
        values.put("cfTS",             syncRec.expiresAt);
        long insertId = database.insert("contentManagementTable",
                null, values);
        database.close();
        return insertId;
    }

    /**
     * Any matching row counts as present, so a key stored twice still gives true.
     */
    private boolean hasCountryLanguage(String countryLanguage) {
        boolean result = false;
        SQLiteDatabaseHook hook = createCipherHook();
        database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(),"justText",
                null,SQLiteDatabase.OPEN_READONLY, hook);
        String selectQuery = "SELECT  * FROM contentManagementTable" +
                " WHERE country_language = ?";
        Cursor cursor = database.rawQuery(selectQuery,
                new String[] { String.valueOf(countryLanguage) });
        if (cursor != null) {
            if (cursor.getCount() <= 0) {
                result = false;
            } else {
                result = true;
            }
            cursor.close();
        }
        database.close();
        closeHelper();
        return result;
    }

    /**
     * The key is the match condition and is not rewritten. The returned count is the number of
     * rows whose timestamps were replaced.
     */
    private int updateRecord(SyncRecord syncRec) {
        SQLiteDatabaseHook hook = createCipherHook();
        database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(),"justText",
                null,SQLiteDatabase.OPEN_READWRITE,hook);
        ContentValues values = new ContentValues();
        values.put("translationTS", syncRec.updatedAt);
        values.put("gsdTS", syncRec.syncedAt);
        values.put("cfTS", syncRec.expiresAt);
        String condition = "country_language= ?";
        int count = database.update("contentManagementTable",
                values, condition,
                new String[] { String.valueOf(syncRec.key) });
        database.close();
        closeHelper();
        return count;
    }

    /**
     * Called at the end of most methods here. The encrypted connections are opened directly, not
     * through the helper.
     */
    public void closeHelper() {
        helper.close();
    }

    /**
     * If no row matches, the returned SyncRecord keeps its default field values. If several rows
     * match, the loop overwrites the fields each time, so the last row read wins.
     */
    public SyncRecord getRecord(String countryLanguage) {
        SQLiteDatabaseHook hook = createCipherHook();
        database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(),"justText",
                null,SQLiteDatabase.OPEN_READONLY, hook);
        SyncRecord syncRec = new SyncRecord();
        Cursor cursor = database.query("contentManagementTable",
                columns,
                "country_language=?",
                new String[] { String.valueOf(countryLanguage) },
                null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            syncRec.key = cursor.getString(1);
            syncRec.updatedAt = cursor.getLong(2);
            syncRec.syncedAt = cursor.getLong(3);
            syncRec.expiresAt = cursor.getLong(4);
            cursor.moveToNext();
        }
        cursor.close();
        database.close();
        closeHelper();
        return syncRec;
    }

    /**
     * Returns one String per row, in cursor order, with duplicates kept and with no filtering of
     * keys that have no timestamps.
     */
    public Vector getAllCountryLanguages() {
        SQLiteDatabaseHook hook = createCipherHook();
        database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(),"justText",
                null,SQLiteDatabase.OPEN_READONLY, hook);
        Vector vect = new Vector();
        String[] arr = {"country_language"};
        Cursor cursor = database.query("contentManagementTable",
                arr, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            vect.add(cursor.getString(0));
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        database.close();
        helper.close();
        closeHelper();
        return vect;
    }

    /**
     * The existence check and the write each open and close their own connection. For example,
     * saving a key already added by addCountryLanguage fills its null timestamp columns through
     * updateRecord.
     */
    public void saveRecord(SyncRecord syncRec) {
        if(hasCountryLanguage(syncRec.key))
            updateRecord(syncRec);
        else
            insertRecord(syncRec);
        closeHelper();
    }

    /**
     * Returns 0 when the key already exists, otherwise the insert's row id. Only country_language
     * is set, so the three timestamp columns stay empty until saveRecord updates them.
     */
    public long addCountryLanguage(String countryLanguage) {
        if(hasCountryLanguage(countryLanguage)) return 0;
        ContentValues values = new ContentValues();
        values.put("country_language", countryLanguage);
        SQLiteDatabaseHook hook = createCipherHook();
        database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(),"justText",
                null,SQLiteDatabase.OPEN_READWRITE,hook);
        long insertId = database.insert("contentManagementTable",
                null, values);
        database.close();
        return insertId;
    }

    /**
     * A new hook is built for every open. preKey sets compatibility mode 3, the KDF iteration
     * count and the page size before the key is applied, and postKey sets compatibility again.
     * These settings must stay the same as when the file was created in the constructor, or later
     * opens cannot read it.
     */
    public SQLiteDatabaseHook createCipherHook() {
        SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {
                database.rawExecSQL("PRAGMA cipher_compatibility=3;");
                database.rawExecSQL("PRAGMA kdf_iter=1000;");
                database.rawExecSQL("PRAGMA cipher_default_kdf_iter=1000;");
                database.rawExecSQL("PRAGMA cipher_page_size = 4096;");
            }

            @Override
            public void postKey(SQLiteDatabase database) {
                database.rawExecSQL("PRAGMA cipher_compatibility=3;");
            }
        };
        return hook;
    }

    /**
     * Each element is cast to String, so any other element type throws ClassCastException. Keys
     * already stored, including repeats within the vector, are skipped by addCountryLanguage.
     */
    public void addCountryLanguages(Vector countryLanguages) {
        for(int i = 0; i < countryLanguages.size(); ++i)
            addCountryLanguage((String)countryLanguages.elementAt(i));
    }
}
