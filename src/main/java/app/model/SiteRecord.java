/*
 * Plain bean for one stored site: each private field has a matching getter and setter, with no
 * validation and no copying. Fields left unset keep Java defaults: null for strings, 0 for the
 * ints and longs, false for the booleans.
 */
package app.model;

/**
 * One of the user's own sites as stored in the shell_site table (per username); a competitor site
 * (app.competitor.CompetitorSite) is one with its competitor id and the site it is assigned to.
 */
public class SiteRecord {
    /**
     * The site id and the shipto are separate fields; setting one never changes the other.
     */
    private String siteId;
    private String shipto;
    private String name;
    private String brand;
    private String city;
    private String country;
    private String street;
    private String zipcode;
    private String unitOfPrice;
    private String currency;
    /**
     * Kept as the stored int with no range check; it defaults to 0 until set.
     */
    private int permission;
    private int status;
    /**
     * Both dates are plain longs; a record that was never given a date reads 0.
     */
    private long lastUpdatedDate;
    private long masterDataChangedDate;
    private boolean verified;
    private boolean tradingHours;
    private boolean notificationEnabled;
    /**
     * The flag and masterDataChangedDate are set separately, so nothing ties a true flag to a
     * non-zero date.
     */
    private boolean masterDataChanged;

    public String getSiteId() { return siteId; }
    public void setSiteId(String siteId) { this.siteId = siteId; }
    public String getShipto() { return shipto; }
    public void setShipto(String shipto) { this.shipto = shipto; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getBrand() { return brand; }
    public void setBrand(String brand) { this.brand = brand; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
    public String getZipcode() { return zipcode; }
    public void setZipcode(String zipcode) { this.zipcode = zipcode; }
    public String getUnitOfPrice() { return unitOfPrice; }
    public void setUnitOfPrice(String unitOfPrice) { this.unitOfPrice = unitOfPrice; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public int getPermission() { return permission; }
    public void setPermission(int permission) { this.permission = permission; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public long getLastUpdatedDate() { return lastUpdatedDate; }
    public void setLastUpdatedDate(long lastUpdatedDate) { this.lastUpdatedDate = lastUpdatedDate; }
    public long getMasterDataChangedDate() { return masterDataChangedDate; }
    public void setMasterDataChangedDate(long masterDataChangedDate) { this.masterDataChangedDate = masterDataChangedDate; }
    public boolean isVerified() { return verified; }
    public void setVerified(boolean verified) { this.verified = verified; }
    public boolean isTradingHours() { return tradingHours; }
    public void setTradingHours(boolean tradingHours) { this.tradingHours = tradingHours; }
    public boolean isNotificationEnabled() { return notificationEnabled; }
    public void setNotificationEnabled(boolean notificationEnabled) { this.notificationEnabled = notificationEnabled; }
    public boolean isMasterDataChanged() { return masterDataChanged; }
    public void setMasterDataChanged(boolean masterDataChanged) { this.masterDataChanged = masterDataChanged; }
    /**
     * Returns the shipto field, so getSiteCode and getShipto always give the same value, and
     * setShipto changes both.
     */
    public String getSiteCode() { return shipto; }
}
