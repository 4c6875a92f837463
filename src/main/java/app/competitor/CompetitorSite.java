/*
 * Converts a competitor site between its table form and the RouteTrack shape that the Sites
 * resource is parsed into. The table form is a SiteRecord plus a competitor id and the owner's
 * shipto. The field pairs match in both directions, so a site read and written back keeps its
 * values. Two fields are not carried back by toTrack: the competitor id, which fromTrack derives
 * from the ShipTo again, and the last updated date.
 */
package app.competitor;

import app.model.SiteRecord;
import app.track.RouteTrack;

/**
 * A competitor site as stored in the competitor_site table: a site record (shipto, address,
 * currency and master data state) with its own competitor id and the shipto of the site it is
 * assigned to (fkShipto).
 */
public class CompetitorSite extends SiteRecord {
    private String competitorId;
    private String fkShipto;

    public String getCompetitorId() { return competitorId; }
    public void setCompetitorId(String competitorId) { this.competitorId = competitorId; }
    public String getFkShipto() { return fkShipto; }
    public void setFkShipto(String fkShipto) { this.fkShipto = fkShipto; }

    /**
     * The stored form of a competitor site as the Sites resource gives it (see
     * SalesDataParser): title = ShipTo, category = Name, label = Brand, summary = City, code =
     * Street, color = ZipCode, details = Country, extra = Currency, region = UnitOfPrice, rank =
     * Status, modifiedAt = MasterDataChangedDate; label2 is the ShipTo of the site it belongs to.
     */
    public static CompetitorSite fromTrack(RouteTrack track) {
        CompetitorSite site = new CompetitorSite();
        // The competitor id and the shipto both come from the track title, so for a parsed site
        // they are equal.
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
        // Stamped with the device's current time at conversion rather than taken from the track.
        // toTrack does not carry it back.
        site.setLastUpdatedDate(System.currentTimeMillis());
        site.setVerified(track.isVerified());
        return site;
    }

    public RouteTrack toTrack() {
        RouteTrack track = new RouteTrack();
        // The title takes the shipto, not the competitor id; after fromTrack these are the same.
        track.setTitle(getShipto());
        track.label2 = fkShipto;
        track.setCategory(getName());
        track.setLabel(getBrand());
        track.setSummary(getCity());
        track.setCode(getStreet());
        track.setColor(getZipcode());
        track.setDetails(getCountry());
        track.setExtra(getCurrency());
        track.setRegion(getUnitOfPrice());
        track.setRank(getStatus());
        track.setModifiedAt(getMasterDataChangedDate());
        track.setVerified(isVerified());
        return track;
    }
}
