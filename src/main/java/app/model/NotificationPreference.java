/*
 * Plain data holder for one preference row; its public fields are set and read directly, with no
 * checks.
 */
package app.model;

/**
 * One notification preference of a user for one of his sites (notification_prefernces table).
 */
public class NotificationPreference {
    public String username;
    public String siteShipto;
    public String siteName;
    public int type;
    public boolean enabled;
}
