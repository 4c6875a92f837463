/*
 * Mutable record whose text fields start as "" and whose items list starts empty rather than null.
 */
package app.stock.model;

import java.util.ArrayList;

public class StockEntry {

	public int count;
	public long timestamp;
	public String label = "";
	public String code = "";
	public String note = "";
	public String status = "";
	public String source = "";
	public boolean verified;
	public ArrayList<ItemSnapshot> items = new ArrayList<ItemSnapshot>();

}
