/*
 * Record subclass that keeps a track's TrackRecord segments together with a deep-copied cached
 * snapshot, plus provider attributes, ranking data, a start index and a count. Many accessors are
 * aliases over inherited Record data. The key, ids, ship-to and site code read the title; the
 * names read the category; the city reads the summary; addresses read the code; the country reads
 * details. One boolean backs both the verified and flagged accessors. The picked map position is
 * held in two separate doubles.
 */
package app.track;

import app.model.ValueEntry;
import app.model2.Record;
import app.site.RankingData;
import app.site.SiteAttributes;

public class RouteTrack extends Record {
    public String label2;
    public String summary2;
    public ValueEntry meta;
    private SiteAttributes provider;

   TrackRecord[] points = new TrackRecord[0];
    private long startIndex;
    private RankingData config;

    boolean dirty = false;

    /**
     * Both start as empty arrays rather than null; cachedSegments changes only when setSegments is
     * called with setCache true.
     */
    TrackRecord[] segments = new TrackRecord[0]
    , cachedSegments = new TrackRecord[0];

    String prefix = "";
    String suffix = "";


    // Returns a copy of the segments with every element cloned, or null if there are none
    public TrackRecord[] copySegments(){
        // Each element is cloned through TrackRecord's copy constructor, so the values and labels
        // arrays are fresh but the children lists stay shared. A null element throws
        // NullPointerException.
        if(segments != null){
            TrackRecord[] clonedSegments = new TrackRecord[segments.length];
            for (int i = 0; i < segments.length; i++) {
                clonedSegments[i] = segments[i].clone();
            }
            return clonedSegments;
        }

        return null;
    }

    /**
     * Returns the live array, not a copy, so writes through it change this track's segments.
     */
    public TrackRecord[] getSegments(){
        return segments;
    }

    public long getStartIndex() {
        return startIndex;
    }

    public RankingData getConfig() {
        return config;
    }

    public SiteAttributes getProvider() {
        return provider;
    }


    /**
     * Starts at -1 until setCount assigns it.
     */
    long count = -1;

    public void setCount(long count){
        this.count = count;
    }

    /**
     * With setCache true, the cache becomes a deep copy of temp taken after the assignment; a null
     * temp leaves the cache null too. With false, the previous cache is kept even if it no longer
     * matches the segments.
     */
    public void setSegments(TrackRecord[] temp, boolean setCache){
        segments = temp;
        if(setCache){
            cachedSegments = copySegments();
        }
    }

    public void setStartIndex(long temp){
        startIndex = temp;
    }

    public void setConfig(RankingData temp){
        config  = temp;
    }

    public void setProvider(SiteAttributes temp){
        provider = temp;
    }


    // As a competitor site (see SalesDataParser): title = ShipTo, category = Name, summary = City,
    // code = Street; label2 is the ShipTo of the user's site it belongs to.
    private boolean verified;
    /**
     * Read through getGroupName and written through setGroupTitle; it starts empty, not null.
     */
    private String groupTitle = "";

    /**
     * All title aliases share one field: after setShipto("A1"), getKey, getSiteId and getSiteCode
     * all return "A1".
     */
    public String getKey() {
        return getTitle();
    }

    public String getId() {
        return getTitle();
    }

    public String getSiteId() {
        return getTitle();
    }

    public String getCompetitorId() {
        return getTitle();
    }

    public String getShipto() {
        return getTitle();
    }

    public void setShipto(String shipto) {
        setTitle(shipto);
    }

    public String getSiteCode() {
        return getTitle();
    }

    public void setSiteCode(String siteCode) {
        setTitle(siteCode);
    }

    /**
     * Name, site name and display name share the category, so setSiteName also changes getName.
     */
    public String getName() {
        return getCategory();
    }

    public void setName(String name) {
        setCategory(name);
    }

    public String getSiteName() {
        return getCategory();
    }

    public void setSiteName(String name) {
        setCategory(name);
    }

    public String getDisplayName() {
        return getCategory();
    }

    public String getCity() {
        return getSummary();
    }

    public String getAddress() {
        return getCode();
    }

    public String getAddressLine() {
        return getCode();
    }

    public String getGroupName() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    /**
     * Same field as isVerified: setFlagged(true) makes isVerified() return true as well.
     */
    public boolean isFlagged() {
        return verified;
    }

    public void setFlagged(boolean flagged) {
        this.verified = flagged;
    }

    /** When the coordinates last changed. */
    public long getUpdatedAt() {
        return getModifiedAt();
    }

    public RankingData getRankingData() {
        return config;
    }

    public void setRankingData(RankingData rankingData) {
        config = rankingData;
    }

    /**
     * Returns the same object as getConfig and getRankingData.
     */
    public RankingData getCommercialInfo() {
        return config;
    }

    public SiteAttributes getSiteAttributes() {
        return provider;
    }

    public void setSiteAttributes(SiteAttributes attributes) {
        provider = attributes;
    }

    /**
     * Returns the same object as getProvider and getSiteAttributes, set by either setProvider or
     * setSiteAttributes.
     */
    public SiteAttributes getSiteDetails() {
        return provider;
    }

    /**
     * Country is stored in the inherited details field, so setCountry replaces whatever details
     * held.
     */
    public String getCountry() {
        return getDetails();
    }

    public void setCountry(String country) {
        setDetails(country);
    }

    // The position picked on the map for this site, before it is taken as its coordinates.
    private double selectedLatitude;
    /**
     * Both coordinates default to 0.0 until set, so an unset pick reads as 0, 0.
     */
    private double selectedLongitude;

    public double getSelectedLatitude() {
        return selectedLatitude;
    }

    public void setSelectedLatitude(double latitude) {
        selectedLatitude = latitude;
    }

    public double getSelectedLongitude() {
        return selectedLongitude;
    }

    public void setSelectedLongitude(double longitude) {
        selectedLongitude = longitude;
    }
}
