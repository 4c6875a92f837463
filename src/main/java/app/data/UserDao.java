/*
 * Keeps user rows in a SQLCipher table, looked up by username: password, tokens, permissions, sync
 * dates and the user's culture and display settings. insert, update and readUser map between those
 * columns and a UserRecord with a nested CultureSettings, storing its booleans as integers through
 * BoolInts. save calls exists and then update or the private insert. setPushEnabled and
 * updateTokens change single columns, and only for a username that already exists. The database
 * field and open() come from BaseDao.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;

import app.database.BoolInts;

import app.sitedetails.CultureSettings;
import app.model.UserRecord;
import net.sqlcipher.Cursor;

public class UserDao extends BaseDao
{

    /**
     * Projection for getUser and exists, and every column readUser looks up must appear here.
     * isPushEnabled is not in this list; isPushEnabled and setPushEnabled query and write it by
     * name on their own.
     */
    private String columns[] = {
        "_id", 
        "username", 
        "token", 
        "auid", 
        "permissions", 
        "password", 
        "lastSyncDate", 
        "priceFormat", 
        "sipFormat", 
        "volumeFormat", 
        "cultureFormat", 
        "cultureLang", 
        "cultureDesc", 
        "cultureName", 
        "PreFillCompetitorPriceFields", 
        "ShowFuelProductNames", 
        "showExceptionalHour", 
        "masterDataChangedDate", 
        "canShowExportStatus", 
        "key", 
        "refreshToken"
    };

    public UserDao(Context context)
    {
        super(context);
    }

    /**
     * Adds a new user row and returns its row id, or -1 when the insert fails. user.getCulture()
     * must not be null, since its fields are read directly for nine of the columns.
     */
    private long insert(UserRecord user)
    {
        open();
        ContentValues itemData = new ContentValues();
        itemData.put("username", user.getUsername());
        itemData.put("password", user.getPassword());
        itemData.put("token", user.getToken());
        itemData.put("lastSyncDate", Long.valueOf(user.getLastSyncDate()));
        itemData.put("masterDataChangedDate", Long.valueOf(user.getMasterDataChangedDate()));
        itemData.put("cultureFormat", user.getCulture().formatCulture);
        itemData.put("cultureName", user.getCulture().name);
        itemData.put("cultureLang", user.getCulture().languageCulture);
        itemData.put("cultureDesc", user.getCulture().description);
        itemData.put("auid", user.getAuid());
        itemData.put("permissions", Integer.valueOf(user.getPermissions()));
        itemData.put("priceFormat", Integer.valueOf(user.getCulture().priceFormat));
        itemData.put("sipFormat", Integer.valueOf(user.getCulture().sipFormat));
        itemData.put("volumeFormat", Integer.valueOf(user.getCulture().volumeFormat));
        itemData.put("PreFillCompetitorPriceFields", Integer.valueOf(BoolInts.toInt(user.getCulture().preFillCompetitorPriceFields)));
        itemData.put("ShowFuelProductNames", Integer.valueOf(BoolInts.toInt(user.getCulture().showProductNames)));
        itemData.put("showExceptionalHour", Integer.valueOf(BoolInts.toInt(user.getCulture().showExceptionalOpeningHours)));
        itemData.put("canShowExportStatus", Integer.valueOf(BoolInts.toInt(user.getCulture().showRsopExportStatus)));
        // A null key or refresh token is left out of the values, so the column takes its table
        // default instead of an explicit value.
        if(user.getKey() != null)
            itemData.put("key", user.getKey());
        if(user.getRefreshToken() != null)
            itemData.put("refreshToken", user.getRefreshToken());
        return database.insert("user_data", null, itemData);
    }

    /**
     * Builds a UserRecord, including a fresh CultureSettings filled field by field, from the
     * cursor's current row. The cursor must be on a valid row and carry every column named here,
     * which the columns array provides.
     */
    private UserRecord readUser(Cursor cursor)
    {
        UserRecord user = new UserRecord();
        user.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        CultureSettings c = new CultureSettings();
        c.description = cursor.getString(cursor.getColumnIndex("cultureDesc"));
        c.formatCulture = cursor.getString(cursor.getColumnIndex("cultureFormat"));
        c.languageCulture = cursor.getString(cursor.getColumnIndex("cultureLang"));
        c.name = cursor.getString(cursor.getColumnIndex("cultureName"));
        c.priceFormat = cursor.getInt(cursor.getColumnIndex("priceFormat"));
        c.sipFormat = cursor.getInt(cursor.getColumnIndex("sipFormat"));
        c.volumeFormat = cursor.getInt(cursor.getColumnIndex("volumeFormat"));
        c.preFillCompetitorPriceFields = BoolInts.toBoolean(cursor.getInt(cursor.getColumnIndex("PreFillCompetitorPriceFields")));
        c.showExceptionalOpeningHours = BoolInts.toBoolean(cursor.getInt(cursor.getColumnIndex("showExceptionalHour")));
        c.showProductNames = BoolInts.toBoolean(cursor.getInt(cursor.getColumnIndex("ShowFuelProductNames")));
        c.showRsopExportStatus = BoolInts.toBoolean(cursor.getInt(cursor.getColumnIndex("canShowExportStatus")));
        user.setCulture(c);
        user.setAuid(cursor.getString(cursor.getColumnIndex("auid")));
        user.setLastSyncDate(cursor.getLong(cursor.getColumnIndex("lastSyncDate")));
        user.setPassword(cursor.getString(cursor.getColumnIndex("password")));
        user.setPermissions(cursor.getInt(cursor.getColumnIndex("permissions")));
        user.setMasterDataChangedDate(cursor.getLong(cursor.getColumnIndex("masterDataChangedDate")));
        user.setToken(cursor.getString(cursor.getColumnIndex("token")));
        user.setUsername(cursor.getString(cursor.getColumnIndex("username")));
        user.setKey(cursor.getString(cursor.getColumnIndex("key")));
        user.setRefreshToken(cursor.getString(cursor.getColumnIndex("refreshToken")));
        return user;
    }

    /**
     * True only when at least one row with this username was removed.
     */
    public boolean deleteUser(String username)
    {
        open();
        String clause = "username = ?";
        // String.valueOf keeps a null argument matching the literal "null" instead of failing to bind
        return database.delete("user_data", clause, new String[] {
            String.valueOf(username)
        }) > 0;
    }

    /**
     * Unlike SiteDao.getSite, this returns null when no row matches. When several rows match, each
     * pass overwrites obj, so the last one read is returned.
     */
    public UserRecord getUser(String username)
    {
        UserRecord obj = null;
        open();
        Cursor cursor = database.query("user_data", columns, "username =? ", new String[] {
            username
        }, null, null, null);
        for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
        {
            obj = readUser(cursor);
        }

        cursor.close();
        return obj;
    }

    /**
     * Returns 0 when the user has no row.
     */
    public int getPermissions(String username)
    {
        int permissions = 0;
        open();
        Cursor cursor = database.query("user_data", new String[] {
            "permissions"
        }, "username =? ", new String[] {
            username
        }, null, null, null);
        for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
        {
            permissions = cursor.getInt(cursor.getColumnIndex("permissions"));
            // Negative stored values are clamped, so a stored -3 comes back as 0 while a stored 5
            // comes back as 5.
            if(permissions < 0)
                permissions = 0;
        }

        cursor.close();
        return permissions;
    }

    /**
     * The result depends on the path taken. After updating an existing user it is the affected-row
     * count, 1 for one row. After inserting a new user it is the new _id, or -1 on failure.
     */
    public long save(UserRecord user)
    {
        long recordId = 0L;
        if(exists(user.getUsername()))
            recordId = update(user);
        else
            recordId = insert(user);
        return recordId;
    }

    /**
     * Returns false when the user has no row; otherwise returns the stored flag converted through
     * BoolInts.
     */
    public boolean isPushEnabled(String username)
    {
        open();
        boolean status = false;
        Cursor cursor = database.query("user_data", new String[] {
            "isPushEnabled"
        }, "username =? ", new String[] {
            username
        }, null, null, null);
        for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            status = BoolInts.toBoolean(cursor.getInt(cursor.getColumnIndex("isPushEnabled")));

        cursor.close();
        return status;
    }

    /**
     * The count is read before close, so the cursor is released whether or not the user exists.
     */
    public boolean exists(String username)
    {
        boolean result = false;
        open();
        // String.valueOf keeps a null argument matching the literal "null" instead of failing to bind
        Cursor cursor = database.query("user_data", columns, "username = ?", new String[] {
            String.valueOf(username)
        }, null, null, null);
        if(cursor != null)
        {
            int count = cursor.getCount();
            cursor.close();
            if(count > 0)
                result = true;
        }
        return result;
    }

    /**
     * Returns 0 without writing when the username has no row; otherwise returns the number of rows
     * whose push flag was set.
     */
    public int setPushEnabled(String username, boolean isEnabled)
    {
        int result = 0;
        open();
        if(exists(username))
        {
            ContentValues itemData = new ContentValues();
            itemData.put("isPushEnabled", Integer.valueOf(BoolInts.toInt(isEnabled)));
            result = database.update("user_data", itemData, "username=?", new String[] {
                username
            });
        }
        return result;
    }

    /**
     * Rewrites every stored user field except username, matched by record.getUsername(), and
     * returns the number of rows updated. As in insert, a null key or refresh token is skipped.
     * Through this method those two can therefore be replaced but never cleared.
     */
    public int update(UserRecord record)
    {
        ContentValues itemData = new ContentValues();
        itemData.put("password", record.getPassword());
        itemData.put("token", record.getToken());
        itemData.put("lastSyncDate", Long.valueOf(record.getLastSyncDate()));
        itemData.put("masterDataChangedDate", Long.valueOf(record.getMasterDataChangedDate()));
        itemData.put("cultureFormat", record.getCulture().formatCulture);
        itemData.put("cultureName", record.getCulture().name);
        itemData.put("cultureLang", record.getCulture().languageCulture);
        itemData.put("cultureDesc", record.getCulture().description);
        itemData.put("permissions", Integer.valueOf(record.getPermissions()));
        itemData.put("auid", record.getAuid());
        itemData.put("priceFormat", Integer.valueOf(record.getCulture().priceFormat));
        itemData.put("sipFormat", Integer.valueOf(record.getCulture().sipFormat));
        itemData.put("volumeFormat", Integer.valueOf(record.getCulture().volumeFormat));
        itemData.put("PreFillCompetitorPriceFields", Integer.valueOf(BoolInts.toInt(record.getCulture().preFillCompetitorPriceFields)));
        itemData.put("ShowFuelProductNames", Integer.valueOf(BoolInts.toInt(record.getCulture().showProductNames)));
        itemData.put("showExceptionalHour", Integer.valueOf(BoolInts.toInt(record.getCulture().showExceptionalOpeningHours)));
        itemData.put("canShowExportStatus", Integer.valueOf(BoolInts.toInt(record.getCulture().showRsopExportStatus)));
        if(record.getKey() != null)
            itemData.put("key", record.getKey());
        if(record.getRefreshToken() != null)
            itemData.put("refreshToken", record.getRefreshToken());
        // The username itself is not in the values, so the matched row keeps its key column
        // unchanged.
        return database.update("user_data", itemData, "username=?", new String[] {
    record.getUsername()
});
    }

    /**
     * Replaces both tokens of an existing user in one update and returns the rows changed, or 0
     * without writing when the user is absent. Unlike update, both values are put even when null,
     * so a null refreshToken here does clear the stored one.
     */
    public int updateTokens(String username, String token, String refreshToken)
    {
        int ret = 0;
        open();
        if(exists(username))
        {
            ContentValues itemData = new ContentValues();
            itemData.put("token", token);
            itemData.put("refreshToken", refreshToken);
            ret = database.update("user_data", itemData, "username=?", new String[] {
                username
            });
        }
        return ret;
    }
}
