/*
 * Decides whether the current user may do something by testing bits of two masks: the session's
 * user mask and the mask of one site. getSiteRights looks for a site's mask first in
 * AppState.valueEntries and otherwise in the stored site rows of the saved username. hasPermission
 * requires the bit in both masks. One instance is shared per process, and the find/has methods at
 * the end delegate unchanged.
 */
package app.permissions;

import android.content.Context;

import app.config.PreferenceStore;
import app.core.AppState;
import app.data.SiteDao;
import app.model.ValueEntry;
import app.sitedetails.SiteDetails;

import java.util.List;

/**
 * Answers permission questions with the bits the Users reply grants: the user-level mask
 * (UserParser, kept in the session's SiteDetails) and the per-site masks (SiteParser, one
 * ValueEntry per assigned site in AppState.valueEntries: value = site id, position = bits; the
 * stored site rows when that list is empty, as after an offline login).
 */
public class PermissionManager {

    /** The fuel pricing rights: RSOP, NSIP, competitor prices, pump volumes and pump prices. */
    public static final int FUEL_PRICING_BITS = 8 | 16 | 32 | 64 | 128;

    private static PermissionManager instance;
    private Context context;

    private PermissionManager(Context context) {
        // Only the application context is kept, so the shared instance does not hold the Activity
        // it was created from.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; contexts passed later are ignored.
     */
    public static PermissionManager getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionManager(context);
        }
        return instance;
    }

    /** The user-level permission mask of the current session (0 without one). */
    public int getPermissions() {
        SiteDetails details = AppState.getSiteDetails();
        return details != null ? details.permissions : 0;
    }

    /** True when the user holds the given permission bit. */
    public boolean isAllowed(int permission) {
        // Any overlap counts, so isAllowed(8 | 16) is true for a mask of 8.
        return (getPermissions() & permission) != 0;
    }

    /** The rights of one site (position holds its permission bits), or null for an unknown site. */
    public ValueEntry getSiteRights(String siteId) {
        // The in-memory list wins. A site with no matching entry falls back to the stored rows,
        // and so does every site when the list is null or empty.
        List entries = AppState.valueEntries;
        if (entries != null) {
            for (Object entry : entries) {
                ValueEntry valueEntry = (ValueEntry) entry;
                if (valueEntry.value != null && valueEntry.value.equals(siteId)) {
                    return valueEntry;
                }
            }
        }
        String username = PreferenceStore.getInstance().getUsername(context);
        SiteDao siteDao = new SiteDao(context);
        // With no saved username, or no stored row for that user and site, the answer is null.
        // Every isAllowedFor check treats null as no rights.
        if (username == null || !siteDao.exists(username, siteId)) {
            return null;
        }
        // A fresh entry is built on each call and is not added to valueEntries.
        ValueEntry stored = new ValueEntry(siteDao.getPermission(username, siteId), siteId);
        stored.label = username;
        return stored;
    }

    /** True when the site's rights hold the given permission bit. */
    public boolean isAllowedFor(int permission, ValueEntry siteRights) {
        return siteRights != null && (siteRights.position & permission) != 0;
    }

    /** True when both the user and the given site hold the permission bit. */
    public boolean hasPermission(int permission, String siteId) {
        return isAllowed(permission) && isAllowedFor(permission, getSiteRights(siteId));
    }

    /** True when the user of this country holds any fuel pricing right. */
    public boolean isCountryEnabled(String countryCode) {
        // The country code is only checked for being non-empty, so the answer rests on the user
        // mask alone. FUEL_PRICING_BITS is 248, so a mask of 32 passes.
        return countryCode != null && countryCode.length() > 0 && (getPermissions() & FUEL_PRICING_BITS) != 0;
    }

    /** True when the site grants any fuel pricing right. */
    public boolean isSiteEnabled(ValueEntry siteRights) {
        // Passing the whole group makes any single fuel bit in the site mask enough.
        return isAllowedFor(FUEL_PRICING_BITS, siteRights);
    }

    /** Adds a ship-to that messages were received for to the session's list (once). */
    public void addShipTo(String shipTo) {
        SiteDetails details = AppState.getSiteDetails();
        // Duplicates found by equals are skipped. Without a session nothing is recorded.
        if (details != null && !details.shipTos.contains(shipTo)) {
            details.shipTos.add(shipTo);
        }
    }

    /** True when the permission mask holds the given bit. */
    public boolean hasFlag(int permissions, int flag) {
        // Every bit of flag is needed: hasFlag(8, 8 | 16) is false, where isAllowed would accept
        // the same mask.
        return (permissions & flag) == flag;
    }

    /**
     * findEntry, findEntryById and the other names below repeat the methods above with the same
     * results.
     */
    public ValueEntry findEntry(String siteId) {
        return getSiteRights(siteId);
    }

    public ValueEntry findEntryById(String siteId) {
        return getSiteRights(siteId);
    }

    public boolean hasAccess(int permission, ValueEntry siteRights) {
        return isAllowedFor(permission, siteRights);
    }

    public boolean hasPermission(int permission) {
        return isAllowed(permission);
    }

    public boolean hasPermissionForSite(int permission, String siteId) {
        return hasPermission(permission, siteId);
    }

    public boolean hasPermissionFor(int permission, String siteId) {
        return hasPermission(permission, siteId);
    }
}
