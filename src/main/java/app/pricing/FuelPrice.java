/*
 * Plain holder of a fuel product's upper and lower price limits and its display name, all public
 * and mutable.
 */
package app.pricing;

/**
 * The price limits and display name of one fuel product of a site.
 */
public class FuelPrice {
    public double upperPrice;
    public double lowerPrice;
    public String displayName;

    public FuelPrice(double upperPrice, double lowerPrice, String displayName) {
        this.upperPrice = upperPrice;
        this.lowerPrice = lowerPrice;
        this.displayName = displayName;
    }
}
