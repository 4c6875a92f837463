/*
 * Plain record of one offline competitor price. The constructor sets the price and the time, and
 * callers fill in the other public fields.
 */
package app.records;

/**
 * One competitor price kept offline until it can be sent: the price of a product (description,
 * currency) at a competitor site (key), captured for the user's site (siteId).
 */
public class PageRecord {

    public double unitPrice;
    public String key;
    public String currency;
    public String description;
    public String siteId;
    public long createdAt;
    public long timestamp;

    public PageRecord(double unitPrice, long timestamp) {
        this.unitPrice = unitPrice;
        this.timestamp = timestamp;
        // createdAt and timestamp both start at the given time.
        this.createdAt = timestamp;
    }
}
