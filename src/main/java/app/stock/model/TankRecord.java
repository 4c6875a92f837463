/*
 * Plain mutable record of a site's product, a time span, level bounds, unit count and lock flag.
 */
package app.stock.model;

public class TankRecord {

	public String siteId;
	public String siteName;
	public String productCode;
	public String productName;
	public String remark;
	public long startTime;
	public long endTime;
	public int unitCount;
	public double minLevel;
	public double maxLevel;
	public boolean locked;

}
