/*
 * Stores per-user notification preferences in the notification_prefernces table, one row per user,
 * site ship-to and numeric type, each with an enabled flag. save first asks exists about that
 * user, site and type triple, then either updates the matching row or inserts a new one, so
 * callers go through save rather than the private insert and update. Each finder filters by
 * username, some also by site or by fixed type numbers, and turns every cursor row into a
 * NotificationPreference whose username is set from the argument. deletePreferences removes every
 * type for one user and site.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import app.database.BoolInts;
import app.model.NotificationPreference;

public class NotificationPreferenceDao extends BaseDao {

	/**
	 * Columns read by findEnabledByUser, findAllByUser and exists; USERNAME is not among them, so
	 * the readers take username from the method argument instead of the row.
	 */
	private String[] preferenceColumns = { "_id", "site_shipto",
			"site_name", "type", "isEnabled" };

	public NotificationPreferenceDao(Context context) {
		super(context);
	}

	/**
	 * Inserts the values passed to the database table
	 * @param pref {@link NotificationPreference} the NotificationPreference to insert into the notification prefernce table
	 * @return <b>long</b> - id of the row inserted
	 */
	private long insertPreference(NotificationPreference pref) {
		open();
		ContentValues values = new ContentValues();
		// USERNAME is written here even though preferenceColumns lacks it, because exists,
		// updatePreference and deletePreferences all match rows on it.
		values.put("USERNAME", pref.username);
		values.put("site_shipto", pref.siteShipto);
		values.put("site_name", pref.siteName);
		values.put("type", pref.type);
		values.put("isEnabled", BoolInts.toInt(pref.enabled));
		return database.insert("notification_prefernces", null, values);
	}

	/**
	 * Check if Notification Preference Object with the same uesrname,site shipto ,  and type already exists in the notification preference table
	 *
	 * @param preference {@link NotificationPreference}
	 * @return <b>true</b>  - if exists, otherwise <b>false</b>
	 */
	private boolean exists(NotificationPreference preference) {
		boolean exists = false;
		open();
		// A row counts as present when username, site ship-to and type all match; the type number
		// is placed into the clause text while username and site are bound arguments. Any count
		// above zero, duplicates included, gives true.
		Cursor c = database.query("notification_prefernces", preferenceColumns,
				"USERNAME =?  AND site_shipto =? AND type =" + preference.type, new String[]{preference.username,preference.siteShipto}, null, null, null);
		// If the query yields no cursor, exists stays false and save goes on to insert.
		if (c != null) {
			int count = c.getCount();
			c.close();
			if (count > 0) {
				exists = true;
			} else {
				exists = false;
			}
		}

		return exists;
	}

	/**
	 * Updates values passed to the database table
	 * @param preference {@link NotificationPreference} the NotificationPreference to update
	 * @return <b>long</b> - number of rows updated
	 */
	private long updatePreference(NotificationPreference preference) {
		open();
		ContentValues values = new ContentValues();
		values.put("site_shipto", preference.siteShipto);
		values.put("site_name", preference.siteName);
		values.put("type", preference.type);
		values.put("isEnabled", BoolInts.toInt(preference.enabled));
		// Matches the same triple as exists, so save updates the rows exists counted; USERNAME is
		// left out of the values and keeps its stored value.
		String whereClause = "site_shipto = ? AND type=" + preference.type + " AND USERNAME =? ";
		// Returns the number of rows changed rather than a row id, so on this path the long that
		// save returns is a count.
		return database.update("notification_prefernces", values, whereClause,
				new String[] { String.valueOf(preference.siteShipto), String.valueOf(preference.username) });
	}

	/**
	 * Deletes a set of notification preferences from the database Notification Preference table which corresponds to passed user name and site ship to ID.
	 * @param userName {@link String}
	 * @param siteShipTo {@link String}
	 * @return number of rows deleted
	 */
	public int deletePreferences(String userName, String siteShipTo) {
		open();
		// Removes every type for this user and site in one statement; the result is 0 when nothing
		// matched.
		return database.delete("notification_prefernces", "USERNAME=? AND site_shipto=? ",
				new String[] { userName, siteShipTo });
	}


	public ArrayList findEnabledSitesByUser(String username) {
		ArrayList result = new ArrayList();
		NotificationPreference preference;
		open();
		// Selects only site_shipto and site_name for enabled type 3 rows, ordered by site_shipto;
		// with distinct false, a site appears once for each matching row.
		Cursor c = database.query(false, "notification_prefernces", new String[]{"site_shipto","site_name"},"USERNAME= ? AND  type ='3' AND isEnabled=1", new String[]{String.valueOf(username)}, null, null, "site_shipto", null);
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned; the other finders behave the same way.
		c.moveToFirst();
		int indexColumn = -1;
		while(!c.isAfterLast()) {
			preference = new NotificationPreference();
			preference.username=username;

			indexColumn = c.getColumnIndex("type");
			// type and enabled are filled from the where clause, not from the cursor, because
			// neither column is in the projection.
			preference.type=3;

			preference.enabled = true;

			indexColumn = c.getColumnIndex("site_shipto");
			preference.siteShipto = c.getString(indexColumn);
			indexColumn = c.getColumnIndex("site_name");
			preference.siteName=c.getString(indexColumn);

			result.add(preference);
			c.moveToNext();
		}

		c.close();

		return result;
	}


	public ArrayList findByUserAndType(String username, int type) {
		ArrayList result = new ArrayList();
		NotificationPreference preference;
		open();
		// Unlike exists, the type is written into the clause as a quoted literal, for example type
		// ='4' when type is 4; both enabled and disabled rows come back.
		Cursor c = database.query(false, "notification_prefernces", new String[]{"site_shipto","site_name","type","isEnabled"},"USERNAME=? AND type ='"+type+"'", new String[]{String.valueOf(username)}, null, null, null, null);
		c.moveToFirst();
		int indexColumn = -1;
		while(!c.isAfterLast()) {
			preference = new NotificationPreference();
			preference.username=username;

			indexColumn = c.getColumnIndex("type");
			preference.type=c.getInt(indexColumn);

			indexColumn = c.getColumnIndex("isEnabled");
			preference.enabled = BoolInts.toBoolean(c.getInt(indexColumn));

			indexColumn = c.getColumnIndex("site_shipto");
			preference.siteShipto = c.getString(indexColumn);
			indexColumn = c.getColumnIndex("site_name");
			preference.siteName=c.getString(indexColumn);

			result.add(preference);
			c.moveToNext();
		}

		c.close();

		return result;
	}

	public ArrayList findType5BySite(String username, String siteShipTo) {
		ArrayList result = new ArrayList();
		NotificationPreference preference;
		open();
		// Returns the type 5 rows for one user and site, enabled or not; an empty list means no
		// such preference is stored yet.
		Cursor c = database.query(false, "notification_prefernces", new String[]{"site_shipto","site_name","type","isEnabled"},"USERNAME=? AND site_shipto =? AND  (type ='5' )", new String[]{String.valueOf(username), String.valueOf(siteShipTo)}, null, null, null, null);
		c.moveToFirst();
		int indexColumn = -1;
		while(!c.isAfterLast()) {
			preference = new NotificationPreference();
			preference.username=username;

			indexColumn = c.getColumnIndex("type");
			preference.type=c.getInt(indexColumn);

			indexColumn = c.getColumnIndex("isEnabled");
			preference.enabled = BoolInts.toBoolean(c.getInt(indexColumn));

			indexColumn = c.getColumnIndex("site_shipto");
			preference.siteShipto = c.getString(indexColumn);
			indexColumn = c.getColumnIndex("site_name");
			preference.siteName=c.getString(indexColumn);

			result.add(preference);
			c.moveToNext();
		}

		c.close();

		return result;
	}



	public ArrayList findType1Or2BySite(String username, String siteShipTo) {
		ArrayList result = new ArrayList();
		NotificationPreference preference;
		open();
		// Types 1 and 2 for the site are fetched in one query, so the list mixes entries of both
		// types with no ordering; callers read preference.type to tell them apart.
		Cursor c = database.query(false, "notification_prefernces", new String[]{"site_shipto","site_name","type","isEnabled"},"USERNAME=? AND site_shipto =? AND  (type ='2' OR type ='1' )", new String[]{String.valueOf(username), String.valueOf(siteShipTo)}, null, null, null, null);
		c.moveToFirst();
		int indexColumn = -1;
		while(!c.isAfterLast()) {
			preference = new NotificationPreference();
			preference.username=username;

			indexColumn = c.getColumnIndex("type");
			preference.type=c.getInt(indexColumn);

			indexColumn = c.getColumnIndex("isEnabled");
			preference.enabled = BoolInts.toBoolean(c.getInt(indexColumn));

			indexColumn = c.getColumnIndex("site_shipto");
			preference.siteShipto = c.getString(indexColumn);
			indexColumn = c.getColumnIndex("site_name");
			preference.siteName=c.getString(indexColumn);

			result.add(preference);
			c.moveToNext();
		}

		c.close();

		return result;
	}
	/**
	 *Gets a set of notification preferences from the table  which are enabled  which corresponds to passed username
	 * @param username {@link String}
	 *
	 */
	public ArrayList findEnabledByUser(String username) {
		ArrayList result = new ArrayList();
		NotificationPreference preference;
		open();
		// Returns every enabled preference of the user across all sites and types, unordered.
		Cursor c = database.query("notification_prefernces", preferenceColumns,"USERNAME = ? AND isEnabled = 1", new String[]{String.valueOf(username)}, null, null, null);
		c.moveToFirst();
		int indexColumn = -1;
		while(!c.isAfterLast()) {
			preference = new NotificationPreference();
			preference.username=username;

			indexColumn = c.getColumnIndex("type");
			preference.type=c.getInt(indexColumn);

			indexColumn = c.getColumnIndex("isEnabled");
			preference.enabled = BoolInts.toBoolean(c.getInt(indexColumn));

			indexColumn = c.getColumnIndex("site_shipto");
			preference.siteShipto = c.getString(indexColumn);
			indexColumn = c.getColumnIndex("site_name");
			preference.siteName=c.getString(indexColumn);

			result.add(preference);
			c.moveToNext();
		}

		c.close();
		return result;
	}

	/**
	 * Gets a set of notification preferences from the  notification preference table which corresponds to passed username
	 * @param username {@link String}
	 *
	 */
	public ArrayList findAllByUser(String username) {
		ArrayList result = new ArrayList();
		NotificationPreference preference;
		open();
		// Same row mapping as findEnabledByUser but without the isEnabled filter, so disabled
		// preferences are included.
		Cursor c = database.query("notification_prefernces", preferenceColumns,"USERNAME = ?", new String[]{String.valueOf(username)}, null, null, null);
		c.moveToFirst();
		int indexColumn = -1;
		while(!c.isAfterLast()) {
			preference = new NotificationPreference();
			preference.username=username;

			indexColumn = c.getColumnIndex("type");
			preference.type=c.getInt(indexColumn);

			indexColumn = c.getColumnIndex("isEnabled");
			preference.enabled = BoolInts.toBoolean(c.getInt(indexColumn));

			indexColumn = c.getColumnIndex("site_shipto");
			preference.siteShipto = c.getString(indexColumn);
			indexColumn = c.getColumnIndex("site_name");
			preference.siteName=c.getString(indexColumn);

			result.add(preference);
			c.moveToNext();
		}

		c.close();
		return result;
	}

	/**
	 * Saves the NotificationPreference model to the table
	 * @param preference {@link NotificationPreference}
	 *
	 */
	public long save(NotificationPreference preference) {
		// Example: saving user u, site S, type 2 when one such row exists updates it and returns
		// 1; when none exists a new row is inserted and its row id is returned.
		if (exists(preference)) {
			return updatePreference(preference);
		} else {
			return insertPreference(preference);
		}
	}

}
