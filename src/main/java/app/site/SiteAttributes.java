/*
 * Holds one competitor site's detail, address and commercial values as public fields, defaulting
 * to empty strings and -1. The copy constructor reproduces every field.
 */
package app.site;

/**
 * Site information of a competitor site ("Site Detail", "Address" and "Commercial" attributes).
 * Dates are epoch milliseconds, -1 when not set; statusCode is -1 when not set.
 */
public class SiteAttributes {
    public String name = "";
    public String address = "";
    public String city = "";
    public String postcode = "";
    public String countryName = "";
    public String countryCode = "";
    public String affiliationCode = "";
    public String affiliationType = "";
    public String tradingHoursQty = "";
    public int statusCode = -1;
    public long openingDate = -1;
    public long closingDate = -1;
    /**
     * lastChanged starts at 0, not at -1 like the other dates.
     */
    public long lastChanged;

    public SiteAttributes() {
    }

    public SiteAttributes(SiteAttributes other) {
        // All fields are strings or primitives, so the copy shares nothing mutable with other. A
        // new field must be added here too, or copies lose it.
        name = other.name;
        address = other.address;
        city = other.city;
        postcode = other.postcode;
        countryName = other.countryName;
        countryCode = other.countryCode;
        affiliationCode = other.affiliationCode;
        affiliationType = other.affiliationType;
        tradingHoursQty = other.tradingHoursQty;
        statusCode = other.statusCode;
        openingDate = other.openingDate;
        closingDate = other.closingDate;
        lastChanged = other.lastChanged;
    }
}
