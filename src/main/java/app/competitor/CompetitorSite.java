package app.competitor;

import app.track.RouteTrack;

/**
 * A competitor site as stored in the competitor_site table: its own shipto and id, the shipto of
 * the site it is assigned to (fkShipto), address, currency and master data state.
 */
public class CompetitorSite {
    private String competitorId;
    private String fkShipto;
    private String shipto;
    private String name;
    private String brand;
    private String city;
    private String country;
    private String street;
    private String zipcode;
    private String unitOfPrice;
    private String currency;
    private int status;
    private long lastUpdatedDate;
    private long masterDataChangedDate;
    private boolean masterDataChanged;
    private boolean verified;

    public String getCompetitorId() { return competitorId; }
    public void setCompetitorId(String competitorId) { this.competitorId = competitorId; }
    public String getFkShipto() { return fkShipto; }
    public void setFkShipto(String fkShipto) { this.fkShipto = fkShipto; }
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
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public long getLastUpdatedDate() { return lastUpdatedDate; }
    public void setLastUpdatedDate(long lastUpdatedDate) { this.lastUpdatedDate = lastUpdatedDate; }
    public long getMasterDataChangedDate() { return masterDataChangedDate; }
    public void setMasterDataChangedDate(long masterDataChangedDate) { this.masterDataChangedDate = masterDataChangedDate; }
    public boolean isMasterDataChanged() { return masterDataChanged; }
    public void setMasterDataChanged(boolean masterDataChanged) { this.masterDataChanged = masterDataChanged; }
    public boolean isVerified() { return verified; }
    public void setVerified(boolean verified) { this.verified = verified; }

    /**
     * The stored form of a competitor site as the Sites resource gives it (see
     * SalesDataParser): title = ShipTo, category = Name, label = Brand, summary = City, code =
     * Street, color = ZipCode, details = Country, extra = Currency, region = UnitOfPrice, rank =
     * Status, modifiedAt = MasterDataChangedDate; label2 is the ShipTo of the site it belongs to.
     */
    public static CompetitorSite fromTrack(RouteTrack track) {
        CompetitorSite site = new CompetitorSite();
        site.setCompetitorId(track.getTitle());
        site.setShipto(track.getTitle());
        site.setFkShipto(track.label2);
        site.setName(track.getCategory());
        site.setBrand(track.getLabel());
        site.setCity(track.getSummary());
        site.setStreet(track.getCode());
        site.setZipcode(track.getColor());
        site.setCountry(track.getDetails());
        site.setCurrency(track.getExtra());
        site.setUnitOfPrice(track.getRegion());
        site.setStatus(track.getRank());
        site.setMasterDataChangedDate(track.getModifiedAt());
        site.setLastUpdatedDate(System.currentTimeMillis());
        site.setVerified(track.isVerified());
        return site;
    }

    public RouteTrack toTrack() {
        RouteTrack track = new RouteTrack();
        track.setTitle(shipto);
        track.label2 = fkShipto;
        track.setCategory(name);
        track.setLabel(brand);
        track.setSummary(city);
        track.setCode(street);
        track.setColor(zipcode);
        track.setDetails(country);
        track.setExtra(currency);
        track.setRegion(unitOfPrice);
        track.setRank(status);
        track.setModifiedAt(masterDataChangedDate);
        track.setVerified(verified);
        return track;
    }
}
