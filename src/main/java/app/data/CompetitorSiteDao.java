package app.data;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.database.BoolInts;
import app.competitor.CompetitorSite;
import net.sqlcipher.Cursor;

/**
 * Competitor Site table data access object methods. Contains CRUD similar
 * methods.
 *
 */
public class CompetitorSiteDao extends BaseDao {
	/**
	 * readSite reads columns by name, so this list only has to contain every column it reads.
	 * Their order is free.
	 */
	private final String[] siteColumns = { "_id",
			"compId", "fk_shipto", "shipto",
			"name", "brand", "city", "country",
			"street", "zipcode", "unitOfPrice",
			"lastUpdatedDate", "masterDataChangedDate",
			"masterDataChangedFlag", "isVerified",
			"currency", "status" };

	public CompetitorSiteDao(Context context) {
		super(context);
	}

	/**
	 * Inserts the values passed to the database table
	 *
	 * @param {@link
	 *            CompetitorSite}
	 * @return lng - id of the row inserted
	 *
	 */
	private long insertSite(CompetitorSite cs) {
		open();
		ContentValues values = new ContentValues();
		values.put("brand", cs.getBrand());
		values.put("city", cs.getCity());
		values.put("country", cs.getCountry());
		values.put("fk_shipto", cs.getFkShipto());
		values.put("compId", cs.getCompetitorId());
		values.put("currency", cs.getCurrency());
		values.put("lastUpdatedDate", cs.getLastUpdatedDate());
		values.put("name", cs.getName());
		values.put("masterDataChangedDate", cs.getMasterDataChangedDate());
		values.put("masterDataChangedFlag",
				BoolInts.toInt(cs.isMasterDataChanged()));
		values.put("isVerified", BoolInts.toInt(false));
		values.put("shipto", cs.getShipto());
		values.put("status", cs.getStatus());
		values.put("street", cs.getStreet());
		values.put("unitOfPrice", cs.getUnitOfPrice());
		values.put("zipcode", cs.getZipcode());

		return database.insert("competitor_site", null, values);
	}

	/**
	 * Reads the row values at cursor points into a CompetitorSite object
	 *
	 * @param Cursor
	 *            instance point at a row of Competitor Site table
	 * @return {@link CompetitorSite} object containing row values
	 */
	private CompetitorSite readSite(Cursor c) {

		CompetitorSite competitorSite = new CompetitorSite();
		int colIndex = c.getColumnIndex("brand");
		competitorSite.setBrand(c.getString(colIndex));

		colIndex = c.getColumnIndex("city");
		competitorSite.setCity(c.getString(colIndex));

		colIndex = c.getColumnIndex("country");
		competitorSite.setCountry(c.getString(colIndex));

		colIndex = c.getColumnIndex("compId");
		competitorSite.setCompetitorId(c.getString(colIndex));

		colIndex = c.getColumnIndex("currency");
		competitorSite.setCurrency(c.getString(colIndex));

		colIndex = c.getColumnIndex("lastUpdatedDate");
		competitorSite.setLastUpdatedDate(c.getLong(colIndex));

		colIndex = c.getColumnIndex("masterDataChangedFlag");
		competitorSite.setMasterDataChanged(BoolInts.toBoolean(c.getInt(colIndex)));

		colIndex = c.getColumnIndex("isVerified");
		competitorSite.setVerified(BoolInts.toBoolean(c.getInt(colIndex)));

		colIndex = c.getColumnIndex("masterDataChangedDate");
		competitorSite.setMasterDataChangedDate(c.getLong(colIndex));

		colIndex = c.getColumnIndex("name");
		competitorSite.setName(c.getString(colIndex));

		colIndex = c.getColumnIndex("shipto");
		competitorSite.setShipto(c.getString(colIndex));

		colIndex = c.getColumnIndex("fk_shipto");
		competitorSite.setFkShipto(c.getString(colIndex));

		colIndex = c.getColumnIndex("status");
		competitorSite.setStatus(c.getInt(colIndex));

		colIndex = c.getColumnIndex("street");
		competitorSite.setStreet(c.getString(colIndex));

		colIndex = c.getColumnIndex("unitOfPrice");
		competitorSite.setUnitOfPrice(c.getString(colIndex));

		colIndex = c.getColumnIndex("zipcode");
		competitorSite.setZipcode(c.getString(colIndex));

		return competitorSite;
	}

	/**
	 * A site row is identified by its parent ship-to (fk_shipto) together with its own shipto,
	 * which is passed here as siteName. Returns true when at least one row was deleted.
	 */
	public boolean deleteBySiteName(String siteName, String shioTo) {
		open();
		return database.delete("competitor_site", "fk_shipto =? AND shipto =? ",
				new String[] { shioTo, siteName}) > 0;
	}

	/**
	 * Deletes all the rows associated with it's parent's shipToId in the
	 * competitor site table
	 *
	 * @param {@link String} the shipToId of the competitor site
	 *
	 * @return number of rows deleted
	 *
	 */
	public int deleteByShipto(String shioTo) {
		open();
		return database.delete("competitor_site", "fk_shipto =?", new String[] { shioTo });
	}

	/**
	 * Gets list of {@link CompetitorSite}s from the competitor site table which
	 * share the same parent shipto id
	 *
	 * @param {@link String} the parent shipToId of the CompetitorSite
	 *
	 * @return {@link List of CompetitorSites}
	 *
	 */
	public List findByShipto(String shipto) {
		open();
		Cursor c = database.query("competitor_site", siteColumns, "fk_shipto =? ",
				new String[] { shipto }, null, null, null);
		List list = new ArrayList();

		c.moveToFirst();
		while (!c.isAfterLast()) {
			CompetitorSite competitor = readSite(c);
			list.add(competitor);
			c.moveToNext();
		}
		c.close();
		return list;
	}

	/**
	 * Returns an empty CompetitorSite rather than null when no row matches. If several rows match,
	 * the last one read wins.
	 */
	public CompetitorSite findBySiteName(String siteName, String shipTo) {

		open();
		CompetitorSite result = new CompetitorSite();
		Cursor c = database.query("competitor_site", siteColumns, "fk_shipto =? AND shipto =? ",
				new String[] { shipTo,  siteName},
				null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			result = readSite(c);
			c.moveToNext();
		}
		c.close();

		return result;
	}

	/**
	 * Gets list of {@link CompetitorSite}s from the competitor site table which
	 * share the same parent shipto id
	 *
	 * @param {@link ArrayList shipto Ids} the parent shipToId of the
	 *        CompetitorSite
	 *
	 * @return {@link List of CompetitorSites}
	 *         where shipToId in :ArrayList
	 */
	public List findByShiptoIds(ArrayList shipToIds) {
		open();
		String shipToIdValues = "";
		String[] shipToIdArgs = new String[shipToIds.size()];
		for (int i = 0; i < shipToIds.size(); i++) {
			shipToIdValues += "fk_shipto =?";
			shipToIdArgs[i] = shipToIds.get(i).toString();
			// No " or " is added after the last term, so the clause stays valid SQL.
			if (i != shipToIds.size() - 1) {
				shipToIdValues += " or ";
			}
		}
		Cursor c = database.query("competitor_site", siteColumns, shipToIdValues,
				shipToIdArgs, null, null, null);
		List list = new ArrayList();
		c.moveToFirst();
		while (!c.isAfterLast()) {
			CompetitorSite competitor = readSite(c);
			list.add(competitor);
			c.moveToNext();
		}
		c.close();

		return list;
	}

	/**
	 * Gets the currency of a Competitor Site object(if the object exists) from
	 * the Competitor Site table according to shipto id
	 *
	 * @param {@link String shiptoId} of the CompetitorSite to
	 *        fetch
	 * @return currency of the Competitor Site
	 */
	public String getSiteCurrency(String shipToId) {

		open();
		String result = null;
		Cursor c = database.query("competitor_site", siteColumns,
				"shipto = ?", new String[] { shipToId },
				null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			int colIndex = c.getColumnIndex("brand");
			c.getString(colIndex);
			colIndex = c.getColumnIndex("city");
			c.getString(colIndex);
			colIndex = c.getColumnIndex("country");
			c.getString(colIndex);
			colIndex = c.getColumnIndex("compId");
			c.getString(colIndex);
			colIndex = c.getColumnIndex("currency");
			result = c.getString(colIndex);
			break;
		}
		c.close();
		return result;
	}

	/**
	 * Gets the name of a Competitor Site object(if the object exists) from the
	 * Competitor Site table according to ship to id
	 *
	 * @param {@link String shipToId} of the CompetitorSite to
	 *        fetch
	 * @return name of the Competitor Site
	 */
	public String getSiteName(String shipToId) {
		open();
		String siteName = null;
		Cursor c = database.query("competitor_site", new String[] { "name" },
				"shipto = ?", new String[] { shipToId },
				null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			int colIndex = c.getColumnIndex("name");
			siteName = c.getString(colIndex);
			break;
		}
		c.close();
		return siteName;
	}

	/**
	 * Insert-or-update keyed on fk_shipto plus shipto. An insert returns the new row id, an update
	 * returns the number of rows changed.
	 */
	public long save(CompetitorSite site) {
		if (exists(site)) {
			return update(site);
		} else {
			return insertSite(site);
		}
	}

	/**
	 * Check if CompetitorSite Object with the same ship to id and parent ship
	 * to id already exists in the Competitor Site table if so returns true,
	 * otherwise false
	 *
	 * @param site
	 *            {@link CompetitorSite}
	 * @return true - if exists, otherwise false
	 */
	public boolean exists(CompetitorSite site) {
		boolean exists = false;

		open();
		Cursor c = database.query("competitor_site", siteColumns, "fk_shipto = ? AND shipto =?",
				new String[] { String.valueOf(site.getFkShipto()), String.valueOf(site.getShipto()) },
				null, null, null);
		// Counts the matching rows, then closes the cursor before returning.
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
	 * Updates values passed to the database table which corresponds to passed
	 * ship to ID
	 *
	 * @param cs
	 *            {@link CompetitorSite}
	 *
	 * @return number of rows updated
	 */
	public int update(CompetitorSite cs) {
		open();
		ContentValues values = new ContentValues();
		values.put("brand", cs.getBrand());
		values.put("city", cs.getCity());
		values.put("country", cs.getCountry());
		values.put("compId", cs.getCompetitorId());
		values.put("masterDataChangedDate", cs.getMasterDataChangedDate());
		values.put("masterDataChangedFlag",
				BoolInts.toInt(cs.isMasterDataChanged()));
		values.put("lastUpdatedDate", cs.getLastUpdatedDate());
		values.put("name", cs.getName());
		values.put("currency", cs.getCurrency());
		values.put("shipto", cs.getShipto());
		values.put("status", cs.getStatus());
		values.put("street", cs.getStreet());
		values.put("unitOfPrice", cs.getUnitOfPrice());
		values.put("zipcode", cs.getZipcode());

		return database.update("competitor_site", values, "fk_shipto=? AND shipto =? ",
				new String[] { cs.getFkShipto(), cs.getShipto() });
	}

	/**
	 * Writes only isVerified, so no other field of the row can change through this method.
	 */
	public int updateVerified(CompetitorSite cs) {
		open();
		ContentValues values = new ContentValues();
		values.put("isVerified",
				BoolInts.toInt(cs.isVerified()));

		return database.update("competitor_site", values, "fk_shipto=? AND shipto =? ",
				new String[] { cs.getFkShipto(), cs.getShipto() });
	}
}
