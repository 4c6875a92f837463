/*
 * Holds one competitor fuel product and converts it to and from TankRecord, the row shape in which
 * the parser delivers it. fromTank and toTank use the same field pairs in both directions, so a
 * product read and written back keeps its values, including the crossed price bounds and time
 * limits. The product price has no place in the tank form: fromTank marks it unknown and toTank
 * leaves it out.
 */
package app.competitor;

import app.stock.model.TankRecord;

/**
 * A fuel product of a competitor site as stored in the competitor_product table (fkShipto is the
 * competitor's shipto), with its price bounds and last price.
 */
public class CompetitorProduct {
    private String productId;
    private String fkShipto;
    private String name;
    private boolean mandatory;
    /**
     * Filled from the tank's minLevel and written back to it, never to or from maxLevel.
     */
    private double maxPrice;
    private double minPrice;
    /**
     * -1 after fromTank until a price is set.
     */
    private double productPrice;
    private int sortOrder;
    private long pastDataLimit;
    private long futureDataLimit;
    private String unitOfMeasurement;
    private String proCode;

    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public String getFkShipto() { return fkShipto; }
    public void setFkShipto(String fkShipto) { this.fkShipto = fkShipto; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isMandatory() { return mandatory; }
    public void setMandatory(boolean mandatory) { this.mandatory = mandatory; }
    public double getMaxPrice() { return maxPrice; }
    public void setMaxPrice(double maxPrice) { this.maxPrice = maxPrice; }
    public double getMinPrice() { return minPrice; }
    public void setMinPrice(double minPrice) { this.minPrice = minPrice; }
    public double getProductPrice() { return productPrice; }
    public void setProductPrice(double productPrice) { this.productPrice = productPrice; }
    public int getSortOrder() { return sortOrder; }
    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }
    public long getPastDataLimit() { return pastDataLimit; }
    public void setPastDataLimit(long pastDataLimit) { this.pastDataLimit = pastDataLimit; }
    public long getFutureDataLimit() { return futureDataLimit; }
    public void setFutureDataLimit(long futureDataLimit) { this.futureDataLimit = futureDataLimit; }
    public String getUnitOfMeasurement() { return unitOfMeasurement; }
    public void setUnitOfMeasurement(String unitOfMeasurement) { this.unitOfMeasurement = unitOfMeasurement; }
    public String getProCode() { return proCode; }
    public void setProCode(String proCode) { this.proCode = proCode; }

    /**
     * The stored form of a product as SalesDataParser gives it: productName = Key (the id),
     * siteName = Name, minLevel = MaxPrice, maxLevel = MinPrice, unitCount = SortOrder, locked =
     * Mandatory, endTime = PastDataLimit, startTime = FutureDataLimit, remark = UnitOfMeasurement,
     * productCode = ProCode.
     */
    public static CompetitorProduct fromTank(TankRecord tank, String shipto) {
        CompetitorProduct product = new CompetitorProduct();
        product.setProductId(tank.productName);
        // The shipto comes from the caller, not from the tank's siteId, while toTank writes
        // fkShipto into siteId. A round trip therefore keeps the stored shipto only when the
        // caller passes that same value.
        product.setFkShipto(shipto);
        product.setName(tank.siteName);
        product.setMaxPrice(tank.minLevel);
        product.setMinPrice(tank.maxLevel);
        product.setSortOrder(tank.unitCount);
        product.setMandatory(tank.locked);
        product.setPastDataLimit(tank.endTime);
        // The time fields cross over too: the past limit pairs with endTime and the future limit
        // with startTime, and toTank mirrors both.
        product.setFutureDataLimit(tank.startTime);
        product.setUnitOfMeasurement(tank.remark);
        product.setProCode(tank.productCode);
        // -1 marks that the tank form carries no price.
        product.setProductPrice(-1);
        return product;
    }

    /**
     * Reverses fromTank. Every field returns to the tank field it came from, siteId takes
     * fkShipto, and productPrice is dropped.
     */
    public TankRecord toTank() {
        TankRecord tank = new TankRecord();
        tank.siteId = fkShipto;
        tank.productName = productId;
        tank.productCode = proCode;
        tank.siteName = name;
        // maxPrice goes back to minLevel and minPrice to maxLevel, mirroring fromTank.
        tank.minLevel = maxPrice;
        tank.maxLevel = minPrice;
        tank.unitCount = sortOrder;
        tank.locked = mandatory;
        tank.endTime = pastDataLimit;
        tank.startTime = futureDataLimit;
        tank.remark = unitOfMeasurement;
        return tank;
    }
}
