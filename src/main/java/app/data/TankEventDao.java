/*
 * Reads and writes tank events in the vmife table: stock readings, deliveries, stockouts, closures
 * and exceptional sales, told apart by the type column. list runs a query through the column
 * projection, and read turns each row into an EventEntry. values builds the row for insertEvent
 * and stamps it with source system RSMA. The save methods delete the row or rows they replace
 * before calling insertEvent, so saveEventByTank keeps one STOCK reading per tank and saveEvent
 * replaces an identical event. insertEvent writes the new row id back into the entry.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.event.EventEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Data access for the vmife table (RsmaDatabaseHelper): the tank events of the stock, delivery and
 * site-event screens, as last read from RSMA_combined2_view. The table has no start column of its
 * own, so an event's start time is kept in event_status_timestamp.
 */
public class TankEventDao extends BaseDao {

    /**
     * This is the projection for list and read. source_system_code is written by values but is not
     * among the columns read back.
     */
    private final String[] columns = {"_id", "site_id", "site_name", "tank_id", "volume", "order_id",
            "product_name", "reason_code", "timestamp", "avg_daily_sales", "country_code",
            "event_finish_timestamp", "accepted_comments", "accepted_by", "accepted_date", "product_code",
            "logged_date", "logged_by", "other_information", "capacity_volume", "event_status_timestamp",
            "type"};

    public TankEventDao(Context context) {
        super(context);
    }

    private EventEntry read(Cursor c) {
        EventEntry e = new EventEntry();
        e.setId(c.getString(c.getColumnIndex("_id")));
        e.setSiteId(c.getString(c.getColumnIndex("site_id")));
        e.setSiteName(c.getString(c.getColumnIndex("site_name")));
        e.setTankId(c.getString(c.getColumnIndex("tank_id")));
        e.setVolume(c.getLong(c.getColumnIndex("volume")));
        e.setOrderNumber(c.getString(c.getColumnIndex("order_id")));
        e.setProductName(c.getString(c.getColumnIndex("product_name")));
        e.setReasonCode(c.getString(c.getColumnIndex("reason_code")));
        e.setTimestamp(c.getLong(c.getColumnIndex("timestamp")));
        e.setAverageDailySales(c.getString(c.getColumnIndex("avg_daily_sales")));
        e.setCountryCode(c.getString(c.getColumnIndex("country_code")));
        e.setEventFinishTimestamp(c.getLong(c.getColumnIndex("event_finish_timestamp")));
        e.setAcceptedComments(c.getString(c.getColumnIndex("accepted_comments")));
        e.setAcceptedBy(c.getString(c.getColumnIndex("accepted_by")));
        e.setAcceptedDate(c.getLong(c.getColumnIndex("accepted_date")));
        e.setProductCode(c.getString(c.getColumnIndex("product_code")));
        e.setLoggedDate(c.getLong(c.getColumnIndex("logged_date")));
        e.setLoggedBy(c.getString(c.getColumnIndex("logged_by")));
        e.setOtherInformation(c.getString(c.getColumnIndex("other_information")));
        e.setCapacityVolume(c.getLong(c.getColumnIndex("capacity_volume")));
        e.setEventStartTimestamp(c.getLong(c.getColumnIndex("event_status_timestamp")));
        e.setType(c.getString(c.getColumnIndex("type")));
        return e;
    }

    private ContentValues values(EventEntry e) {
        ContentValues v = new ContentValues();
        v.put("site_id", e.getSiteId());
        v.put("site_name", e.getSiteName());
        v.put("tank_id", e.getTankId());
        // volume and capacity_volume are put as text, and read takes them back with getLong.
        v.put("volume", String.valueOf(e.getVolume()));
        v.put("order_id", e.getOrderNumber());
        v.put("product_name", e.getProductName());
        v.put("reason_code", e.getReasonCode());
        v.put("timestamp", e.getTimestamp());
        v.put("avg_daily_sales", e.getAverageDailySales());
        v.put("country_code", e.getCountryCode());
        v.put("event_finish_timestamp", e.getEventFinishTimestamp());
        v.put("accepted_comments", e.getAcceptedComments());
        v.put("accepted_by", e.getAcceptedBy());
        v.put("accepted_date", e.getAcceptedDate());
        v.put("product_code", e.getProductCode());
        v.put("logged_date", e.getLoggedDate());
        v.put("logged_by", e.getLoggedBy());
        v.put("other_information", e.getOtherInformation());
        v.put("capacity_volume", String.valueOf(e.getCapacityVolume()));
        // Every row written here is stamped RSMA as its source system.
        v.put("source_system_code", "RSMA");
        v.put("event_status_timestamp", e.getEventStartTimestamp());
        v.put("type", e.getType());
        return v;
    }

    private ArrayList<EventEntry> list(String selection, String[] args, String orderBy) {
        open();
        ArrayList<EventEntry> result = new ArrayList<EventEntry>();
        Cursor c = database.query("vmife", columns, selection, args, null, null, orderBy);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            result.add(read(c));
        }
        c.close();
        return result;
    }

    /** Distinct tank ids held for the site, in tank order. */
    public ArrayList<String> getTankIds(String siteId) {
        open();
        ArrayList<String> ids = new ArrayList<String>();
        // Grouping by tank_id makes each id appear once, sorted by tank_id.
        Cursor c = database.query("vmife", new String[]{"tank_id"}, "site_id =?", new String[]{siteId},
                "tank_id", null, "tank_id");
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            ids.add(c.getString(0));
        }
        c.close();
        return ids;
    }

    /** The tank's deliveries, oldest first. */
    public ArrayList<EventEntry> getDeliveries(String siteId, String tankId) {
        return list("site_id =? AND tank_id =? AND type =?", new String[]{siteId, tankId, "DELIVERY"}, "timestamp ASC");
    }

    /** The tank's newest STOCK reading, or null when none is held. */
    public EventEntry getLatestStock(String siteId, String tankId) {
        // Every STOCK row of the tank is read, newest first, and only the first is kept.
        ArrayList<EventEntry> stock = list("site_id =? AND tank_id =? AND type =?",
                new String[]{siteId, tankId, "STOCK"}, "timestamp DESC");
        return stock.size() > 0 ? stock.get(0) : null;
    }

    public ArrayList<EventEntry> getStockoutEvents(String siteId, String tankId) {
        return getEvents(siteId, tankId, "STOCKOUT");
    }

    public ArrayList<EventEntry> getTankClosures(String siteId, String tankId) {
        return getEvents(siteId, tankId, "TANK CLOSURE");
    }

    public ArrayList<EventEntry> getExceptionalSales(String siteId, String tankId) {
        return getEvents(siteId, tankId, "EXCEPTIONAL SALES");
    }

    private ArrayList<EventEntry> getEvents(String siteId, String tankId, String type) {
        // Events other than deliveries and readings come newest logged first.
        return list("site_id =? AND tank_id =? AND type =?", new String[]{siteId, tankId, type}, "logged_date DESC");
    }

    /** The site's tanks (one STOCK row each), keyed by tank id in tank order. */
    public LinkedHashMap<String, EventEntry> getStockTanks(String siteId) {
        LinkedHashMap<String, EventEntry> tanks = new LinkedHashMap<String, EventEntry>();
        // Rows come sorted by tank and, within a tank, newest first, so the first row seen for a
        // tank is its newest reading and later ones are skipped. For example, tank 1 at t=5 and
        // t=9 keeps t=9.
        for (EventEntry e : list("site_id =? AND type =?", new String[]{siteId, "STOCK"}, "tank_id, timestamp DESC")) {
            if (!tanks.containsKey(e.getTankId())) {
                tanks.put(e.getTankId(), e);
            }
        }
        return tanks;
    }

    public void deleteAll() {
        open();
        // A null selection removes every row, for all sites.
        database.delete("vmife", null, null);
    }

    /** Keeps one STOCK row per site and tank: the newer of the held one and this one. */
    public long saveEventByTank(EventEntry e) {
        EventEntry held = getLatestStock(e.getSiteId(), e.getTankId());
        // An incoming reading older than the held one is refused with -1 and nothing changes; an
        // equal timestamp replaces it. For example, with t=100 held, t=90 gives -1, and a new
        // t=100 is stored.
        if (held != null && held.getTimestamp() > e.getTimestamp()) {
            return -1;
        }
        open();
        // Every STOCK row of the tank is removed before the insert, not only the newest, so only
        // the new reading remains.
        database.delete("vmife", "site_id =? AND tank_id =? AND type =?", new String[]{e.getSiteId(), e.getTankId(), "STOCK"});
        return insertEvent(e);
    }

    /** Stores an event, replacing a held copy of the same event (same type, tank, time and order). */
    public long saveEvent(EventEntry e) {
        open();
        // Any held row with the same site, tank, type, timestamp and order id is removed, so
        // saving the same event twice leaves one row.
        database.delete("vmife", "site_id =? AND tank_id =? AND type =? AND timestamp =? AND order_id =?",
                new String[]{e.getSiteId(), e.getTankId(), e.getType(), String.valueOf(e.getTimestamp()), e.getOrderNumber()});
        return insertEvent(e);
    }

    public long insertEvent(EventEntry e) {
        open();
        long rowId = database.insert("vmife", null, values(e));
        // A failed insert returns -1 and leaves the entry's id unchanged.
        if (rowId >= 0) {
            e.setId(String.valueOf(rowId));
        }
        return rowId;
    }
}
