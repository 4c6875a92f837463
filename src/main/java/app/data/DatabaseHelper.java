/*
 * Keeps unsent competitor prices in the sma_saved_prices table of the encrypted database, one row
 * per PageRecord, with the country stored in the username column. Each method opens the database
 * itself and uses parameterised selections. readPages turns the matching rows back into
 * PageRecords, newest first. deleteRecord and clearPages trim the store: the first drops the
 * oldest row for one site and currency, and the second drops every row older than the configured
 * number of offline days.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;

import app.config.PreferenceStore;
import app.records.PageRecord;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

/**
 * Offline store of the app's database that is not tied to one screen's DAO: the unsent competitor
 * prices (table sma_saved_prices, one row a PageRecord, kept per country) and the user rows.
 */
public class DatabaseHelper extends BaseDao {

    private static final String PAGES = "sma_saved_prices";
    /**
     * Milliseconds in a day, held as a long so that multiplying it by the day count is done in
     * long arithmetic.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public DatabaseHelper(Context context) {
        super(context);
    }

    public long insertPage(String country, PageRecord page) {
        open();
        ContentValues values = new ContentValues();
        // Columns are reused: the country goes into username, siteId into shipto, description into
        // productId and currency into type. Price and time are stored as text.
        values.put("username", country);
        values.put("shipto", page.siteId);
        values.put("productId", page.description);
        values.put("price", String.valueOf(page.unitPrice));
        values.put("key", page.key);
        values.put("validFrom", String.valueOf(page.createdAt));
        values.put("type", page.currency);
        return database.insert(PAGES, null, values);
    }

    public List getPages(String country) {
        return readPages("username = ?", new String[] {country});
    }

    public List findPages(String country, String key, String currency) {
        return readPages("username = ? AND key = ? AND type = ?", new String[] {country, key, currency});
    }

    public List getPageRecords(String country, String key, String siteId) {
        return readPages("username = ? AND key = ? AND shipto = ?", new String[] {country, key, siteId});
    }

    public int countPages(String country, String key) {
        // The count is taken by reading and building every matching row.
        return readPages("username = ? AND key = ?", new String[] {country, key}).size();
    }

    /** Removes the pages of one competitor site. */
    public int deletePage(String country, String key) {
        open();
        return database.delete(PAGES, "username = ? AND key = ?", new String[] {country, key});
    }

    /** Removes the oldest page of a competitor site in a currency. */
    public int deleteRecord(String country, String currency, String key) {
        open();
        // The subquery picks one row id, so at most one row is removed. validFrom is cast because
        // it is stored as text, which would otherwise sort by characters, e.g. "9" after "10".
        return database.delete(PAGES, "_id = (SELECT _id FROM " + PAGES
                + " WHERE username = ? AND type = ? AND key = ? ORDER BY CAST(validFrom AS INTEGER) LIMIT 1)",
                new String[] {country, currency, key});
    }

    /** Removes the pages that are older than the offline allowance (offline_no_days) and can no longer be sent. */
    public int clearPages(String country) {
        open();
        // For example, with 3 offline days the cutoff is now minus 259200000 ms. Rows whose
        // validFrom is before the cutoff are removed.
        long oldest = System.currentTimeMillis() - PreferenceStore.getInstance().getOfflineNoDays(context) * DAY_MILLIS;
        return database.delete(PAGES, "username = ? AND CAST(validFrom AS INTEGER) < ?",
                new String[] {country, String.valueOf(oldest)});
    }

    public int deleteUserData(String username) {
        open();
        return database.delete("user_data", "username = ?", new String[] {username});
    }

    private List readPages(String selection, String[] args) {
        open();
        List pages = new ArrayList();
        // Rows are sorted newest first by the numeric value of validFrom. Price and validFrom are
        // parsed from text, so a null or non-numeric value makes this method throw.
        Cursor cursor = database.query(PAGES, null, selection, args, null, null, "CAST(validFrom AS INTEGER) DESC");
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            PageRecord page = new PageRecord(Double.parseDouble(cursor.getString(cursor.getColumnIndex("price"))),
                    Long.parseLong(cursor.getString(cursor.getColumnIndex("validFrom"))));
            page.siteId = cursor.getString(cursor.getColumnIndex("shipto"));
            page.description = cursor.getString(cursor.getColumnIndex("productId"));
            page.key = cursor.getString(cursor.getColumnIndex("key"));
            page.currency = cursor.getString(cursor.getColumnIndex("type"));
            pages.add(page);
        }
        cursor.close();
        return pages;
    }
}
