/*
 * Stores and reads site records in a SQLCipher database table, with each row identified by the
 * owning username together with its ship-to value. Methods that run SQL call open() from BaseDao
 * first, so the inherited database field is ready, and they filter on fk_username and shipto. save
 * calls exists and then picks update or the private insert. readSite turns the current cursor row
 * back into a SiteRecord for getSites and getSite. Booleans are stored as integers converted
 * through BoolInts in both directions.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;

import app.database.BoolInts;

import java.util.ArrayList;
import java.util.List;

import app.model.SiteRecord;
import net.sqlcipher.Cursor;

public class SiteDao extends BaseDao
{

    /**
     * Projection used by getSites, getSite and exists. readSite looks each column up by name, so
     * the order here does not matter. Any column readSite reads must be listed here, because
     * getColumnIndex returns -1 for a column missing from the cursor.
     */
    private String columns[] = {
        "_id", 
        "siteId", 
        "fk_username", 
        "shipto", 
        "name", 
        "brand", 
        "city", 
        "country", 
        "street", 
        "zipcode", 
        "unitOfPrice", 
        "lastUpdatedDate", 
        "permission", 
        "status", 
        "isTradingHours", 
        "isVerified", 
        "isNotificationEnabled", 
        "masterDataChangedDate", 
        "masterDataChangedFlag", 
        "currency"
    };

    public SiteDao(Context context)
    {
        super(context);
    }

    /**
     * Adds a new row for the given owner; _id is not supplied, so the database assigns it.
     * masterDataChangedFlag is stored as true for every new row whatever the record holds. Returns
     * the new row id, or -1 when the insert fails, as SQLiteDatabase.insert reports.
     */
    private long insert(SiteRecord obj, String username)
    {
        open();
        ContentValues itemData = new ContentValues();
        itemData.put("brand", obj.getBrand());
        itemData.put("city", obj.getCity());
        itemData.put("country", obj.getCountry());
        itemData.put("fk_username", username);
        itemData.put("siteId", obj.getSiteId());
        itemData.put("isVerified", Integer.valueOf(BoolInts.toInt(obj.isVerified())));
        itemData.put("isTradingHours", Integer.valueOf(BoolInts.toInt(obj.isTradingHours())));
        itemData.put("isNotificationEnabled", Integer.valueOf(BoolInts.toInt(obj.isNotificationEnabled())));
        itemData.put("lastUpdatedDate", Long.valueOf(obj.getLastUpdatedDate()));
        itemData.put("masterDataChangedFlag", Integer.valueOf(BoolInts.toInt(true)));
        itemData.put("masterDataChangedDate", Long.valueOf(obj.getMasterDataChangedDate()));
        itemData.put("name", obj.getName());
        itemData.put("permission", Integer.valueOf(obj.getPermission()));
        itemData.put("shipto", obj.getShipto());
        itemData.put("status", Integer.valueOf(obj.getStatus()));
        itemData.put("street", obj.getStreet());
        itemData.put("unitOfPrice", obj.getUnitOfPrice());
        itemData.put("zipcode", obj.getZipcode());
        itemData.put("currency", obj.getCurrency());
        return database.insert("shell_site", null, itemData);
    }

    /**
     * Copies the cursor's current row into a new SiteRecord without moving the cursor, so the
     * caller must have placed it on a valid row. _id and fk_username are part of the projection
     * but are not copied into the record.
     */
    private SiteRecord readSite(Cursor cursor)
    {
        SiteRecord site = new SiteRecord();
        site.setBrand(cursor.getString(cursor.getColumnIndex("brand")));
        site.setCity(cursor.getString(cursor.getColumnIndex("city")));
        site.setCountry(cursor.getString(cursor.getColumnIndex("country")));
        site.setSiteId(cursor.getString(cursor.getColumnIndex("siteId")));
        site.setTradingHours(BoolInts.toBoolean(cursor.getInt(cursor.getColumnIndex("isTradingHours"))));
        site.setVerified(BoolInts.toBoolean(cursor.getInt(cursor.getColumnIndex("isVerified"))));
        site.setNotificationEnabled(BoolInts.toBoolean(cursor.getInt(cursor.getColumnIndex("isNotificationEnabled"))));
        site.setMasterDataChanged(BoolInts.toBoolean(cursor.getInt(cursor.getColumnIndex("masterDataChangedFlag"))));
        site.setMasterDataChangedDate(cursor.getLong(cursor.getColumnIndex("masterDataChangedDate")));
        site.setLastUpdatedDate(cursor.getLong(cursor.getColumnIndex("lastUpdatedDate")));
        site.setName(cursor.getString(cursor.getColumnIndex("name")));
        site.setPermission(cursor.getInt(cursor.getColumnIndex("permission")));
        site.setShipto(cursor.getString(cursor.getColumnIndex("shipto")));
        site.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        site.setStreet(cursor.getString(cursor.getColumnIndex("street")));
        site.setUnitOfPrice(cursor.getString(cursor.getColumnIndex("unitOfPrice")));
        site.setZipcode(cursor.getString(cursor.getColumnIndex("zipcode")));
        site.setCurrency(cursor.getString(cursor.getColumnIndex("currency")));
        return site;
    }

    /**
     * True only when at least one row matched the owner and ship-to; with no match delete returns
     * 0 and the result stays false.
     */
    public boolean deleteSite(String username, String shipto)
    {
        boolean flag = false;
        open();
        if (database.delete("shell_site", "fk_username =? AND shipto =? ", new String[] {
    username, shipto
}) > 0)
            flag = true;
        return flag;
    }

    /**
     * Removes every site belonging to the user and returns how many rows went, 0 when the user had
     * none.
     */
    public int deleteByUser(String username)
    {
        open();
        return database.delete("shell_site", "fk_username =?", new String[] {
            username
        });
    }

    /**
     * Returns all of the user's sites in whatever order the query yields, since no ORDER BY is
     * given.
     */
    public List getSites(String username)
    {
        open();
        Cursor cursor = database.query("shell_site", columns, "fk_username =? ", new String[] {
            username
        }, null, null, null);
        List datas = new ArrayList();
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop never
        // runs and an empty list is returned.
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
            SiteRecord site = readSite(cursor);
            datas.add(site);
            cursor.moveToNext();
        }
        cursor.close();
        return datas;
    }

    /**
     * When nothing matches, the empty SiteRecord built at the start is returned rather than null.
     * When several rows match, each pass overwrites site, so the last row read wins.
     */
    public SiteRecord getSite(String username, String shipto)
    {
        open();
        SiteRecord site = new SiteRecord();
        Cursor cursor = database.query("shell_site", columns, "fk_username =? AND shipto =? ", new String[] {
    username, shipto
}, null, null, null);
        for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            site = readSite(cursor);

        cursor.close();
        return site;
    }

    /**
     * Reads only the permission column. Returns 0 when no row matches and the last row's value
     * when several do.
     */
    public int getPermission(String username, String shipto)
    {
        open();
        int permission = 0;
        Cursor cursor = database.query("shell_site", new String[] {
            "permission"
        }, "fk_username =? AND shipto =? ", new String[] {
    username, shipto
}, null, null, null);
        for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            permission = cursor.getInt(cursor.getColumnIndex("permission"));

        cursor.close();
        return permission;
    }

    /**
     * Upserts by owner and ship-to, but the return value means different things on each path.
     * After updating one existing row it is the affected count, 1. After an insert it is the new
     * row id (for example 42), or -1 on failure.
     */
    public long save(SiteRecord site, String username)
    {
        long recordId = 0L;
        if(exists(username, site.getShipto()))
            recordId = update(site, username);
        else
            recordId = insert(site, username);
        return recordId;
    }

    /**
     * Counts matching rows without reading them. The count is taken before close, so the cursor is
     * released whether or not a row exists.
     */
    public boolean exists(String username, String shipto)
    {
        boolean result = false;
        open();
        // String.valueOf keeps a null argument matching the literal "null" instead of failing to bind
        Cursor cursor = database.query("shell_site", columns, "fk_username = ? AND shipto = ?", new String[] {
            String.valueOf(username), String.valueOf(shipto)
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
     * Returns false when no row matches; otherwise returns the stored isVerified value converted
     * back through BoolInts.
     */
    public boolean isVerified(String username, String shipto)
    {
        boolean status = false;
        open();
        Cursor cursor = database.query("shell_site", new String[] {
            "isVerified"
        }, "fk_username =? AND shipto =? ", new String[] {
    username, shipto
}, null, null, null);
        for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            status = BoolInts.toBoolean(cursor.getInt(cursor.getColumnIndex("isVerified")));

        cursor.close();
        return status;
    }

    /**
     * Overwrites the row matched by username and the record's own shipto and returns the number of
     * rows changed, 0 when that pair has no row. isVerified and isTradingHours are not in the
     * values, so their stored values are kept. They change only through setVerified and
     * setTradingHours.
     */
    public int update(SiteRecord obj, String username)
    {
        open();
        ContentValues itemData = new ContentValues();
        itemData.put("brand", obj.getBrand());
        itemData.put("city", obj.getCity());
        itemData.put("country", obj.getCountry());
        itemData.put("fk_username", username);
        itemData.put("siteId", obj.getSiteId());
        itemData.put("isNotificationEnabled", Integer.valueOf(BoolInts.toInt(obj.isNotificationEnabled())));
        itemData.put("lastUpdatedDate", Long.valueOf(obj.getLastUpdatedDate()));
        itemData.put("name", obj.getName());
        // Unlike insert, the change flag here comes from the record, so saving a record whose flag
        // is false clears it in the stored row.
        itemData.put("masterDataChangedFlag", Integer.valueOf(BoolInts.toInt(obj.isMasterDataChanged())));
        itemData.put("masterDataChangedDate", Long.valueOf(obj.getMasterDataChangedDate()));
        itemData.put("permission", Integer.valueOf(obj.getPermission()));
        itemData.put("shipto", obj.getShipto());
        itemData.put("status", Integer.valueOf(obj.getStatus()));
        itemData.put("street", obj.getStreet());
        itemData.put("unitOfPrice", obj.getUnitOfPrice());
        itemData.put("zipcode", obj.getZipcode());
        itemData.put("currency", obj.getCurrency());
        return database.update("shell_site", itemData, "fk_username=? AND shipto =? ", new String[] {
    username, obj.getShipto()
});
    }

    /**
     * Writes only isTradingHours for the owner and ship-to, leaving every other column as stored,
     * and returns the number of rows updated.
     */
    public int setTradingHours(Context context, String username, String shipto, boolean tag)
    {
        open();
        ContentValues itemData = new ContentValues();
        itemData.put("isTradingHours", Integer.valueOf(BoolInts.toInt(tag)));
        return database.update("shell_site", itemData, "fk_username=? AND shipto =? ", new String[] {
    username, shipto
});
    }

    /**
     * Writes only isVerified for the owner and ship-to and returns the number of rows updated; 0
     * means no row matched.
     */
    public int setVerified(Context context, String username, String shipto, boolean tag)
    {
        open();
        ContentValues itemData = new ContentValues();
        itemData.put("isVerified", Integer.valueOf(BoolInts.toInt(tag)));
        return database.update("shell_site", itemData, "fk_username=? AND shipto =? ", new String[] {
    username, shipto
});
    }
}
