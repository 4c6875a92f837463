/*
 * Holds a mutable postal address of four strings, all defaulting to empty, with a field-by-field
 * copy and value equality.
 */
package app.model2;

public class Address {
    private String street = "";
    private String city = "";
    private String region = "";
    private String postalCode = "";

    public Address() {
    }

    /**
     * Builds a new Address with new String copies of each field; a field set to null makes new
     * String throw.
     */
    public Address copy() {
        Address address = new Address();
        address.setStreet(new String(this.street));
        address.setCity(new String(this.city));
        address.setRegion(new String(this.region));
        address.setPostalCode(new String(this.postalCode));
        return address;
    }

    public String getStreet() {
        return this.street;
    }

    public String getRegion() {
        return this.region;
    }

    public String getCity() {
        return this.city;
    }

    public String getPostalCode() {
        return this.postalCode;
    }

    /**
     * Two addresses are equal only when street, region, city and postal code all match exactly;
     * any other type gives false, and a null field on this side throws.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Address) {
            Address address = (Address) obj;
            if (this.street.equals(address.street) && this.region.equals(address.region) && this.city.equals(address.city) && this.postalCode.equals(address.postalCode)) {
                return true;
            }
        }
        return false;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public Address(String street, String city, String region, String postalCode) {
        this.street = street;
        this.city = city;
        this.region = region;
        this.postalCode = postalCode;
    }
}
