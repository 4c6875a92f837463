/*
 * Adds a country code and name to the inherited address fields and maps the street attribute onto
 * the inherited street.
 */
package app.model2;

/**
 * A site's postal address as the site attributes give it: street, city, region and postal code
 * (from Address) plus the country's code and name.
 */
public class AddressInfo extends Address {
    /**
     * Both fields start as empty strings, so the getters return null only after a setter is given
     * null.
     */
    private String countryCode = "";
    private String countryName = "";

    public AddressInfo() {
    }

    /** The "Site_Address" attribute: the street line. */
    public void setAddress(String address) {
        // Writes to the inherited street field, so getStreet returns whatever was passed here.
        setStreet(address);
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }
}
