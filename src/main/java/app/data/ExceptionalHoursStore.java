/*
 * Stores and reads the fuel products of a site in the product table, one row per TankRecord keyed
 * by fk_shipto and fk_key. insert and getFavorites map the record's fields to columns and back the
 * same way. Numbers are stored as text and the locked flag as an int through BoolInts, so a record
 * read back carries the values it was written with. addTankRecord and getEntries simply delegate
 * to insert and getFavorites.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.database.BoolInts;
import app.stock.model.TankRecord;
import net.sqlcipher.Cursor;

/**
 * Data access for the product table: the fuel products of a site (TankRecord), keyed by the
 * site's shipto (fk_shipto) and the product key (fk_key).
 */
public class ExceptionalHoursStore extends BaseDao {

    /**
     * This is the projection for getFavorites. Rows are read by column name, so the order here
     * does not matter.
     */
    private String[] columns = { "_id", "fk_shipto", "fk_key", "productCode", "name", "isMandatory",
            "maxPrice", "minPrice", "sortOrder", "futureDataLimit", "pastDataLimit", "unitOfMeasurement" };

    public ExceptionalHoursStore(Context context) {
        super(context);
    }

    /** Removes every product of the shipto; returns the number of rows removed. */
    public int deleteByKey(String shipto) {
        open();
        // The shipto is bound as an argument. An unknown shipto removes nothing and returns 0.
        return database.delete("product", "fk_shipto =?", new String[] { shipto });
    }

    /** Adds one product row; returns its row id, or -1 if the insert fails. */
    public long insert(TankRecord record) {
        open();
        ContentValues values = new ContentValues();
        values.put("fk_shipto", record.siteId);
        values.put("fk_key", record.productName);
        values.put("productCode", record.productCode);
        values.put("name", record.siteName);
        values.put("isMandatory", Integer.valueOf(BoolInts.toInt(record.locked)));
        // minLevel goes to maxPrice and maxLevel to minPrice. getFavorites reads them back the
        // same crossed way, so the values round-trip unchanged.
        values.put("maxPrice", String.valueOf(record.minLevel));
        values.put("minPrice", String.valueOf(record.maxLevel));
        values.put("sortOrder", Integer.valueOf(record.unitCount));
        // The limits are written with String.valueOf and parsed back with parseLong, so a null in
        // either column makes getFavorites throw.
        values.put("futureDataLimit", String.valueOf(record.startTime));
        values.put("pastDataLimit", String.valueOf(record.endTime));
        values.put("unitOfMeasurement", record.remark);
        return database.insert("product", null, values);
    }

    public long addTankRecord(TankRecord record) {
        return insert(record);
    }

    /** Removes one product (by its key) of the shipto. */
    public int removeFavorite(String shipto, String productName) {
        open();
        return database.delete("product", "fk_shipto =? AND fk_key =?", new String[] { shipto, productName });
    }

    /** The stored products of the shipto, in sort order. */
    public List<TankRecord> getFavorites(String shipto) {
        open();
        List<TankRecord> list = new ArrayList<TankRecord>();
        // Rows are ordered by sortOrder, which holds unitCount; rows with equal values come in no
        // set order.
        Cursor cursor = database.query("product", columns, "fk_shipto =?", new String[] { shipto }, null, null, "sortOrder");
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            TankRecord record = new TankRecord();
            record.siteId = cursor.getString(cursor.getColumnIndex("fk_shipto"));
            record.productName = cursor.getString(cursor.getColumnIndex("fk_key"));
            record.productCode = cursor.getString(cursor.getColumnIndex("productCode"));
            record.siteName = cursor.getString(cursor.getColumnIndex("name"));
            record.locked = BoolInts.toBoolean(cursor.getInt(cursor.getColumnIndex("isMandatory")));
            // Price and limit columns come back as text and are parsed, the reverse of insert.
            record.minLevel = Double.parseDouble(cursor.getString(cursor.getColumnIndex("maxPrice")));
            record.maxLevel = Double.parseDouble(cursor.getString(cursor.getColumnIndex("minPrice")));
            record.unitCount = cursor.getInt(cursor.getColumnIndex("sortOrder"));
            record.startTime = Long.parseLong(cursor.getString(cursor.getColumnIndex("futureDataLimit")));
            record.endTime = Long.parseLong(cursor.getString(cursor.getColumnIndex("pastDataLimit")));
            record.remark = cursor.getString(cursor.getColumnIndex("unitOfMeasurement"));
            list.add(record);
        }
        cursor.close();
        return list;
    }

    public List<TankRecord> getEntries(String shipto) {
        return getFavorites(shipto);
    }
}
