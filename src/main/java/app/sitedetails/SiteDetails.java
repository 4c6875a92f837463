/*
 * Holds one user's session: public fields for the refresh token, culture, sites, ship-tos and
 * permission mask, and private credentials and tokens behind getters and setters.
 * PermissionManager reads permissions and shipTos from the instance AppState returns. Several
 * accessors are aliases over one field, so username, token, country and userId each have more than
 * one way in.
 */
package app.sitedetails;

import java.util.ArrayList;

/**
 * The logged-in user's session: credentials and tokens from the Token endpoint, and the user
 * context (permissions, culture, country, assigned sites) from the Users endpoint.
 */
public class SiteDetails {

    public String refreshToken;
    public String userId;
    public CultureSettings cultureSettings = new CultureSettings();
    /**
     * assignedSites and shipTos start as empty lists, so adding to them needs no null check unless
     * a caller replaces them.
     */
    public ArrayList assignedSites = new ArrayList();
    // The ship-tos the message list of the user names (ResponseParser.parseNotifications).
    public ArrayList shipTos = new ArrayList();
    public String key;
    /**
     * The mask PermissionManager tests bit by bit. It is public and holds the same value
     * getPermissions returns.
     */
    public int permissions;

    private String username;
    private String password;
    private String accessToken;
    private String idToken;
    private String token;
    private String country;
    private long lastLoginTime;
    private long masterDataChangedDate;
    /**
     * location and sites are kept as plain Object and are set and read through the accessors at
     * the end.
     */
    private Object location;
    private Object sites;

    public SiteDetails() {
    }

    /**
     * Builds a session holding only the credentials; every other field keeps its default.
     */
    public SiteDetails(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * This is a shallow copy: cultureSettings, the two lists, location and sites are shared.
     * Adding a ship-to through either object therefore changes both.
     */
    public SiteDetails(SiteDetails other) {
        this.refreshToken = other.refreshToken;
        this.userId = other.userId;
        this.cultureSettings = other.cultureSettings;
        this.assignedSites = other.assignedSites;
        this.shipTos = other.shipTos;
        this.key = other.key;
        this.permissions = other.permissions;
        this.username = other.username;
        this.password = other.password;
        this.accessToken = other.accessToken;
        this.idToken = other.idToken;
        this.token = other.token;
        this.country = other.country;
        this.lastLoginTime = other.lastLoginTime;
        this.masterDataChangedDate = other.masterDataChangedDate;
        this.location = other.location;
        this.sites = other.sites;
    }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    /**
     * getUserName reads the same field as getUsername.
     */
    public String getUserName() { return username; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }

    public String getIdToken() { return idToken; }
    public void setIdToken(String idToken) { this.idToken = idToken; }

    /** The user token of the Users reply ("Token"), sent with the data requests. */
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    /**
     * getSessionToken returns the same token as getToken.
     */
    public String getSessionToken() { return token; }

    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    /**
     * country and countryCode are one field, so setCountryCode replaces what setCountry stored.
     */
    public String getCountryCode() { return country; }
    public void setCountryCode(String countryCode) { this.country = countryCode; }

    public long getLastLoginTime() { return lastLoginTime; }
    public void setLastLoginTime(long lastLoginTime) { this.lastLoginTime = lastLoginTime; }

    public long getMasterDataChangedDate() { return masterDataChangedDate; }
    public void setMasterDataChangedDate(long date) { this.masterDataChangedDate = date; }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    /**
     * setAuid also writes userId, so it overwrites setUserId and the public field.
     */
    public void setAuid(String auid) { this.userId = auid; }


    public int getPermissions() { return permissions; }
    public void setPermissions(int permissions) { this.permissions = permissions; }

    public CultureSettings getCultureSettings() { return cultureSettings; }
    public void setCultureSettings(CultureSettings cultureSettings) { this.cultureSettings = cultureSettings; }

    public Object getLocation() { return location; }
    public void setLocation(Object location) { this.location = location; }
    public Object getSites() { return sites; }
    public void setSites(Object sites) { this.sites = sites; }
}
