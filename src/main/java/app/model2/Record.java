/*
 * Abstract base holding a large set of descriptive, positional and state fields for a record,
 * almost all exposed through plain accessors. Strings start empty rather than null, numbers start
 * at zero, and rank and offset start at -1.
 */
package app.model2;

import java.util.ArrayList;

public abstract class Record {
    /**
     * Public, has no accessor and is not initialised, so it is null until a caller assigns a list.
     */
    public ArrayList tags;
    /**
     * Private with setter and getter, unlike most fields, so subclasses reach it only through the
     * accessors.
     */
    private long modifiedAt;
    private boolean pinned;
    protected String code = "";
    protected String category = "";
    protected String subtitle = "";
    protected double latitude = 0.0d;
    protected double longitude = 0.0d;
    protected double altitude = 0.0d;
    protected double speed = 0.0d;
    /**
     * -1 is the starting value of both rank and offset, set before any setter runs.
     */
    protected int rank = -1;
    protected long offset = -1;
    protected boolean hidden = false;
    protected boolean locked = false;
    protected String kind = "";
    /**
     * These four package-private fields are reachable directly only from classes in app.model2;
     * everything else must use the accessors.
     */
    String title = "";
    String region = "";
    String note = "";
    protected String details = "";
    String extra = "";
    protected String summary = "";
    String label = "";
    protected long createdAt = 0;
    protected String color = "";
    protected boolean archived = false;

    /**
     * Protected so that only subclasses can create instances.
     */
    protected Record() {
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getLabel() {
        return this.label;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getDetails() {
        return this.details;
    }

    public String getExtra() {
        return this.extra;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public long getOffset() {
        return this.offset;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public long getModifiedAt() {
        return this.modifiedAt;
    }

    public double getAltitude() {
        return this.altitude;
    }

    public double getSpeed() {
        return this.speed;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public String getCategory() {
        return this.category;
    }

    public int getRank() {
        return this.rank;
    }

    public String getNote() {
        return this.note;
    }

    public String getCode() {
        return this.code;
    }

    public String getRegion() {
        return this.region;
    }

    public String getColor() {
        return this.color;
    }

    public boolean isPinned() {
        return this.pinned;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
