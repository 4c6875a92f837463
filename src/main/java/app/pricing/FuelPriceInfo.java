/*
 * Holds up to five address lines of a competitor site and hands them out by position.
 */
package app.pricing;

/**
 * The address of a competitor site as up to five lines (street, zip code, city, country, brand).
 */
public class FuelPriceInfo {
    private final String[] lines;

    public FuelPriceInfo(String... lines) {
        this.lines = lines;
    }

    private String line(int index) {
        // An index past the lines given returns null, so new FuelPriceInfo("a", "b") gives null
        // from getAddressLine3 through getAddressLine5.
        return index < lines.length ? lines[index] : null;
    }

    public String getAddressLine1() { return line(0); }
    public String getAddressLine2() { return line(1); }
    public String getAddressLine3() { return line(2); }
    public String getAddressLine4() { return line(3); }
    public String getAddressLine5() { return line(4); }
}
