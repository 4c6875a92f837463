/*
 * Holds one stock, delivery or site-event record as a flat mutable bean whose fields are reached
 * through several alias accessors, each reading or writing the same backing field. The copy
 * constructor and copy duplicate every field, including the local id and the selected flag, so a
 * copy edited on one screen still matches its source by getId. No accessor validates or converts
 * its value; times are plain long values and sales are kept as text.
 */
package app.event;

import java.util.UUID;

/**
 * One row of RSMA_combined2_view (and of the local vmife table): a STOCK reading, a DELIVERY, or a
 * site event (STOCKOUT, TANK CLOSURE, EXCEPTIONAL SALES). The screens of the stock, delivery and
 * site-event jobs call the same fields by several names; each such name is a thin alias of one
 * field below, so a value set under one name is read under all of them.
 */
public class EventEntry {

    /** Local identity, kept by copies, so a selection made on one screen finds the entry again. */
    private String id = UUID.randomUUID().toString();
    /**
     * The record kind as set through setType or setEventType; both write this one field, and
     * getType is its only getter.
     */
    private String type;
    private String siteId;
    private String siteName;
    private String countryCode;
    private String tankId;
    private String productCode;
    private String productName;
    private long volume;
    private long capacityVolume;
    private long timestamp;
    /**
     * Bounds of the event period; they are written and read under the FromDate/ToDate names as
     * well as the EventStart/EventFinish names.
     */
    private long eventStartTimestamp;
    private long eventFinishTimestamp;
    /**
     * Starts as an empty string rather than null, so getOrderNumber and getOrderNo return "" on a
     * fresh entry until a value is set.
     */
    private String orderNumber = "";
    private String averageDailySales;
    private String reasonCode;
    private String otherInformation;
    private String acceptedBy;
    private String acceptedComments;
    private long acceptedDate;
    private String loggedBy;
    private long loggedDate;
    private String status;
    private long syncTime;
    /**
     * Selection state for a screen; copies carry it over like every other field.
     */
    private boolean selected;

    /**
     * Each entry built here gets a fresh random UUID as its id, so two such entries share an id
     * only after setId or copying.
     */
    public EventEntry() {
    }

    /**
     * Copies field by field, the id included, so the copy and its source give the same getId.
     * Strings are immutable, so sharing them links nothing between the two entries.
     */
    public EventEntry(EventEntry other) {
        id = other.id;
        type = other.type;
        siteId = other.siteId;
        siteName = other.siteName;
        countryCode = other.countryCode;
        tankId = other.tankId;
        productCode = other.productCode;
        productName = other.productName;
        volume = other.volume;
        capacityVolume = other.capacityVolume;
        timestamp = other.timestamp;
        eventStartTimestamp = other.eventStartTimestamp;
        eventFinishTimestamp = other.eventFinishTimestamp;
        orderNumber = other.orderNumber;
        averageDailySales = other.averageDailySales;
        reasonCode = other.reasonCode;
        otherInformation = other.otherInformation;
        acceptedBy = other.acceptedBy;
        acceptedComments = other.acceptedComments;
        acceptedDate = other.acceptedDate;
        loggedBy = other.loggedBy;
        loggedDate = other.loggedDate;
        status = other.status;
        syncTime = other.syncTime;
        selected = other.selected;
    }

    public EventEntry copy() {
        return new EventEntry(this);
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    // type: "thetype"
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public void setEventType(String type) { this.type = type; }

    // site
    public String getSiteId() { return siteId; }
    public void setSiteId(String siteId) { this.siteId = siteId; }
    /**
     * setSiteKey, setSiteNumber and getSiteNumber are further names for siteId; for example,
     * setSiteKey("123") makes getSiteId() return "123".
     */
    public void setSiteKey(String siteId) { this.siteId = siteId; }
    public String getSiteNumber() { return siteId; }
    public void setSiteNumber(String siteId) { this.siteId = siteId; }
    public String getSiteName() { return siteName; }
    public void setSiteName(String siteName) { this.siteName = siteName; }
    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
    /**
     * Culture is another name for countryCode, so setCulture overwrites the value that
     * setCountryCode stored.
     */
    public String getCulture() { return countryCode; }
    public void setCulture(String countryCode) { this.countryCode = countryCode; }

    // tank
    public String getTankId() { return tankId; }
    public void setTankId(String tankId) { this.tankId = tankId; }
    /**
     * Every tank accessor here, getName and getSortOrder included, returns tankId as text.
     * Ordering by getSortOrder is therefore lexical: under String.compareTo, "10" sorts before
     * "2".
     */
    public String getTankName() { return tankId; }
    public void setTankName(String tankId) { this.tankId = tankId; }
    public String getTankNumber() { return tankId; }
    public String getName() { return tankId; }
    public String getSortOrder() { return tankId; }

    // product: name and code
    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }
    /**
     * getCode returns productName, while getProductId and getToken below return productCode.
     */
    public String getCode() { return productName; }
    public String getProductCode() { return productCode; }
    public void setProductCode(String productCode) { this.productCode = productCode; }
    public String getProductId() { return productCode; }
    public void setProductId(String productCode) { this.productCode = productCode; }
    public String getToken() { return productCode; }

    // volume in litres: a stock reading or a delivered volume
    public long getVolume() { return volume; }
    public void setVolume(long volume) { this.volume = volume; }
    /**
     * getLitres, getReading and getLastReading all return the same volume, and both setReading and
     * setVolume write it.
     */
    public long getLitres() { return volume; }
    public long getReading() { return volume; }
    public void setReading(long volume) { this.volume = volume; }
    public long getLastReading() { return volume; }

    /**
     * getCapacity and getCapacityVolume read the same capacity value; only setCapacityVolume
     * writes it.
     */
    public long getCapacity() { return capacityVolume; }
    public long getCapacityVolume() { return capacityVolume; }
    public void setCapacityVolume(long capacityVolume) { this.capacityVolume = capacityVolume; }

    // time of the reading or delivery: "thetimestamp"
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    /**
     * Delivery time, date millis and reading time all share one field with timestamp, so setting
     * any of them also changes getTimestamp.
     */
    public long getDeliveryTime() { return timestamp; }
    public void setDeliveryTime(long timestamp) { this.timestamp = timestamp; }
    public long getDateMillis() { return timestamp; }
    public void setDateMillis(long timestamp) { this.timestamp = timestamp; }
    public void setReadingTime(long timestamp) { this.timestamp = timestamp; }
    public long getLastReadingTime() { return timestamp; }

    // site event period; a finish below 1 (-1) means still open
    public long getEventStartTimestamp() { return eventStartTimestamp; }
    public void setEventStartTimestamp(long start) { this.eventStartTimestamp = start; }
    public long getFromDate() { return eventStartTimestamp; }
    public void setFromDate(long start) { this.eventStartTimestamp = start; }
    public long getEventFinishTimestamp() { return eventFinishTimestamp; }
    public void setEventFinishTimestamp(long finish) { this.eventFinishTimestamp = finish; }
    public long getToDate() { return eventFinishTimestamp; }
    public void setToDate(long finish) { this.eventFinishTimestamp = finish; }

    public String getOrderNumber() { return orderNumber; }
    public void setOrderNumber(String orderNumber) { this.orderNumber = orderNumber; }
    /**
     * updateOrderNumber is a plain setter like setOrderNumber and setOrderNo, and it keeps no
     * earlier value.
     */
    public void updateOrderNumber(String orderNumber) { this.orderNumber = orderNumber; }
    public String getOrderNo() { return orderNumber; }
    public void setOrderNo(String orderNumber) { this.orderNumber = orderNumber; }

    // average daily (or expected) sales, sent as text
    public String getAverageDailySales() { return averageDailySales; }
    public void setAverageDailySales(String sales) { this.averageDailySales = sales; }
    public String getDailySales() { return averageDailySales; }
    public void setDailySales(String sales) { this.averageDailySales = sales; }
    /**
     * getQuantity and setQuantity also act on averageDailySales, which stores the text exactly as
     * given.
     */
    public String getQuantity() { return averageDailySales; }
    public void setQuantity(String sales) { this.averageDailySales = sales; }

    public String getReasonCode() { return reasonCode; }
    public void setReasonCode(String reasonCode) { this.reasonCode = reasonCode; }
    /**
     * setReasonId, setReason and setReasonCode all store the given text in reasonCode, and
     * getReason reads it back.
     */
    public void setReasonId(String reasonCode) { this.reasonCode = reasonCode; }
    public String getReason() { return reasonCode; }
    public void setReason(String reasonCode) { this.reasonCode = reasonCode; }

    public String getOtherInformation() { return otherInformation; }
    public void setOtherInformation(String info) { this.otherInformation = info; }
    public String getOtherInfo() { return otherInformation; }
    public void setOtherInfo(String info) { this.otherInformation = info; }
    /**
     * Remarks and other info are the same text as otherInformation.
     */
    public String getRemarks() { return otherInformation; }
    public void setRemarks(String info) { this.otherInformation = info; }

    public String getAcceptedBy() { return acceptedBy; }
    public void setAcceptedBy(String acceptedBy) { this.acceptedBy = acceptedBy; }
    public String getAcceptedComments() { return acceptedComments; }
    public void setAcceptedComments(String comments) { this.acceptedComments = comments; }
    /**
     * getAcceptComment reads acceptedComments; no setter exists under that name.
     */
    public String getAcceptComment() { return acceptedComments; }
    public long getAcceptedDate() { return acceptedDate; }
    public void setAcceptedDate(long acceptedDate) { this.acceptedDate = acceptedDate; }
    public String getLoggedBy() { return loggedBy; }
    public void setLoggedBy(String loggedBy) { this.loggedBy = loggedBy; }
    public long getLoggedDate() { return loggedDate; }
    public void setLoggedDate(long loggedDate) { this.loggedDate = loggedDate; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public long getSyncTime() { return syncTime; }
    public void setSyncTime(long syncTime) { this.syncTime = syncTime; }

    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
