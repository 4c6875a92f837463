/*
 * Data holder for one message tied to a channel id: texts, times, a priority and action fields,
 * plus attached CultureSettings and a raw item list. Its constructors either copy another instance
 * or start with fresh settings. Most other access goes through plain getters and setters.
 */
package app.model4;

import java.util.ArrayList;

public class SiteDetails {


    private String channelId;
    private long timestamp;
    private long expiry;
    /**
     * Text fields start as empty strings rather than null, so the getters return "" until they are
     * set.
     */
    private String title = "";
    private String message = "";
    private String summary = "";
    private String category = "";
    private int priority;

    public String action;
    public String url;
    public String icon;
    private String sound;
    private String ringtone;

    public CultureSettings settings;
    /**
     * Raw list, so any element type can be stored and callers must cast what they read.
     */
    public ArrayList items;

    /**
     * The settings are copied through the CultureSettings copy constructor, so message.settings
     * must be non-null. The copy gets its own list, but the elements are the same objects as in
     * message.items.
     */
    public SiteDetails(SiteDetails message) {

        this.channelId = message.channelId;
        this.title = message.title;
        this.message = message.message;
        this.icon = message.icon;
        this.summary = message.summary;
        this.timestamp = message.timestamp;
        this.priority = message.priority;
        this.url = message.url;
        this.expiry = message.expiry;
        this.category = message.category;

        this.action = message.action;

        this.settings = new CultureSettings(message.settings);
        this.items = new ArrayList();
        // A null source list leaves an empty list in the copy.
        if (message.items != null){
            this.items.addAll(message.items);
        }

    }

    public String getCategory() {
        return category;
    }

    public CultureSettings getSettings() {
        return settings;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getExpiry() {
        return expiry;
    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }

    public int getPriority() {
        return priority;
    }

    public String getMessage() {
        return message;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setSettings(CultureSettings settings) {
        this.settings = settings;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Gives a new instance non-null settings and an empty item list.
     */
    public SiteDetails() {

        this.settings = new CultureSettings();
        this.items = new ArrayList();

    }

    /**
     * Sets title from content and channelId from token. Settings are created here, but items is
     * not assigned, so it stays null for instances built this way.
     */
    public SiteDetails(String content, String token) {

        this.settings = new CultureSettings();
        this.title = content;
        this.channelId = token;

    }


}
