/*
 * Plain bean for one stored user: private fields with matching getters and setters, no validation
 * and no derived values. Unset fields keep Java defaults: null strings, 0 for id, dates and
 * permissions, and a null culture.
 */
package app.model;

import app.sitedetails.CultureSettings;

/**
 * A signed-in user as stored in the user_data table, with tokens, permissions and culture settings.
 */
public class UserRecord {
    private long id;
    private String username;
    /**
     * Holds whatever string it is given; this class does nothing else with it.
     */
    private String password;
    /**
     * The token and the refresh token are separate fields; changing one leaves the other as it
     * was.
     */
    private String token;
    private String refreshToken;
    private String auid;
    private String key;
    private long lastSyncDate;
    private long masterDataChangedDate;
    /**
     * The permission bits as one int, stored and returned unchanged; it reads 0 until set.
     */
    private int permissions;
    /**
     * Null until setCulture is called, so callers must check it before reading settings.
     */
    private CultureSettings culture;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getRefreshToken() { return refreshToken; }
    public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }
    public String getAuid() { return auid; }
    public void setAuid(String auid) { this.auid = auid; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public long getLastSyncDate() { return lastSyncDate; }
    public void setLastSyncDate(long lastSyncDate) { this.lastSyncDate = lastSyncDate; }
    public long getMasterDataChangedDate() { return masterDataChangedDate; }
    public void setMasterDataChangedDate(long masterDataChangedDate) { this.masterDataChangedDate = masterDataChangedDate; }
    public int getPermissions() { return permissions; }
    public void setPermissions(int permissions) { this.permissions = permissions; }
    public CultureSettings getCulture() { return culture; }
    public void setCulture(CultureSettings culture) { this.culture = culture; }
}
