/*
 * Mutable priced quantity filled through setters. Price is a double, so amounts are subject to
 * binary floating-point rounding, and the numeric fields default to 0 until set.
 */
package model;

public class ValueRecord {
    private String currency;
    private int quantity;
    private String unit;
    private double price;

    public int getQuantity() {
        return quantity;
    }

    public String getUnit() {
        return unit;
    }

    public double getPrice() {
        return price;
    }

    public void setCurrency(String currency){
        this.currency = currency;
    }

    public void setQuantity(int quantity){
        this.quantity = quantity;
    }

    public void setUnit(String unit){
        this.unit = unit;
    }

    public void setPrice(double price){
        this.price = price;
    }
}
