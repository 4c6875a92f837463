package app.data;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.database.BoolInts;
import app.competitor.CompetitorProduct;
import net.sqlcipher.Cursor;

/**
 * CompetitorProduct table data access object methods. Contains CRUD similar
 * methods.
 */
public class CompetitorProductDao extends BaseDao {
	/**
	 * Order does not matter, because readProduct looks every column up by name. Any column it
	 * reads must still be listed here.
	 */
	private String[] productColumns = { "_id", "prodId",
			"fk_shipto", "futureDataLimit", "name",
			"isMandatory", "maxPrice", "minPrice",
			"pastDataLimit", "sortOrder", "productPrice",
			"unitOfMeasurement", "proCode" };
	public Context context;

	public CompetitorProductDao(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * This method is used to delete competitor products mapped to their site
	 * ship to id
	 * 
	 * @param siteShiptoId
	 *            shiptoId from which products are neeed to be deleted
	 * @return true or false based on deletion was successful or not
	 */
	public boolean deleteByShipto(String siteShiptoId) {
		// open() runs before each use of db, so the DAO can be called without any separate setup.
		open();
		return database.delete("competitor_product", "fk_shipto =?",
				new String[] { siteShiptoId }) > 0;
	}

	/**
	 * This method is used to get the list of products associated with the site
	 * 
	 * @param siteShiptoId
	 *            shipto for which products to return
	 * @return CompetitorProduct list
	 */
	public List findByShipto(String siteShiptoId) {
		open();
		List list = new ArrayList();
		Cursor c = database.query("competitor_product", productColumns, "fk_shipto =? ",
				new String[] { siteShiptoId }, null, null, null);
		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop body
		// never runs.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			CompetitorProduct cp = readProduct(c);
			list.add(cp);
			c.moveToNext();
		}
		// Closing the cursor here releases it. The list holds only copied model objects, so it
		// stays usable afterwards.
		c.close();
		return list;
	}

	/**
	 * This method is used to read the product from cursor to CompetitorProduct
	 * model
	 * 
	 * @param c
	 *            - Cursor containing product
	 * @return - CompetitorProduct from cursor
	 */
	private CompetitorProduct readProduct(Cursor c) {
		// Each column is looked up by name, so the order of productColumns does not matter.
		// isMandatory is stored as an int and converted with BoolInts.
		CompetitorProduct product = new CompetitorProduct();
		int colIndex = c.getColumnIndex("prodId");
		product.setProductId(c.getString(colIndex));
		colIndex = c.getColumnIndex("fk_shipto");
		product.setFkShipto(c.getString(colIndex));
		colIndex = c.getColumnIndex("isMandatory");
		product.setMandatory(BoolInts.toBoolean(c.getInt(colIndex)));
		colIndex = c.getColumnIndex("maxPrice");
		product.setMaxPrice(c.getDouble(colIndex));
		colIndex = c.getColumnIndex("minPrice");
		product.setMinPrice(c.getDouble(colIndex));
		colIndex = c.getColumnIndex("name");
		product.setName((c.getString(colIndex)));
		colIndex = c.getColumnIndex("pastDataLimit");
		product.setPastDataLimit(c.getLong(colIndex));
		colIndex = c.getColumnIndex("futureDataLimit");
		product.setFutureDataLimit(c.getLong(colIndex));
		colIndex = c.getColumnIndex("sortOrder");
		product.setSortOrder(c.getInt(colIndex));
		colIndex = c.getColumnIndex("unitOfMeasurement");
		product.setUnitOfMeasurement(c.getString(colIndex));
		colIndex = c.getColumnIndex("proCode");
		product.setProCode(c.getString(colIndex));
		colIndex = c.getColumnIndex("productPrice");
		product.setProductPrice(c.getDouble(colIndex));
		return product;
	}

	/**
	 * Inserts one product of a competitor site and returns its row id.
	 */
	public long save(CompetitorProduct product) {
		open();
		ContentValues values = new ContentValues();
		values.put("prodId", product.getProductId());
		values.put("fk_shipto", product.getFkShipto());
		values.put("name", product.getName());
		values.put("isMandatory", BoolInts.toInt(product.isMandatory()));
		values.put("maxPrice", product.getMaxPrice());
		values.put("minPrice", product.getMinPrice());
		values.put("sortOrder", product.getSortOrder());
		values.put("futureDataLimit", product.getFutureDataLimit());
		values.put("pastDataLimit", product.getPastDataLimit());
		values.put("productPrice", product.getProductPrice());
		values.put("unitOfMeasurement", product.getUnitOfMeasurement());
		values.put("proCode", product.getProCode());
		return database.insert("competitor_product", null, values);
	}
}
