/*
 * Process-wide singleton caching the competitor site list and the competitor site currently shown,
 * with its change requests. getSites loads the list once, from the Sites service when online or
 * from CompetitorSiteDao when offline, and keeps it until addTrack clears it. fetchSite merges
 * service attributes, rankings, coordinates and change requests into the matching cached entry;
 * the perform, load and upload methods call it to set the current site, its change requests and
 * the refresh flag. Coordinate, ranking and site info edits go through SiteManager against
 * currentSite, so a site must be loaded first.
 */
package app.manager;

import android.content.Context;

import app.changerequest.ChangeRequest;
import app.changerequest.ChangeRequestGroup;
import app.competitor.CompetitorSite;
import app.core.AppState;
import app.data.CompetitorSiteDao;
import app.site.SiteData;
import app.site.manager.SiteManager;
import app.sites.SitesRequest;
import app.track.RouteTrack;

import errors.ApiException;
import errors.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * State and server calls of the competitor site master data screens: the competitor sites of the
 * user's sites, the one being shown or added (current site; the add flow builds it step by step),
 * its change requests, and whether the overview must reload it (refresh pending).
 */
public class AppManager {

    private static AppManager instance;

    /**
     * Null means not loaded; getSites fills it on the next call, and addTrack resets it.
     */
    private List<RouteTrack> sites;
    private RouteTrack currentSite;
    private RouteTrack selectedSite;
    private int selectedIndex;
    /**
     * clearCurrentSite and fetchSite replace this with a new list rather than clearing it in
     * place, so a reference taken earlier keeps the old requests.
     */
    private ArrayList<ChangeRequest> changeRequests = new ArrayList<ChangeRequest>();
    private boolean refreshPending;
    private boolean siteLoaded;
    private boolean busy;
    private boolean editing;

    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * The competitor sites of the user's sites. Online they are loaded from the Sites resource and
     * kept in the local database (the verified mark stays local); offline they are read from it.
     */
    public List<RouteTrack> getSites(Context context) {
        // An empty result is cached too: once created, the list is not reloaded until sites is set
        // back to null.
        if (sites == null) {
            sites = new ArrayList<RouteTrack>();
            // The user's own sites; their ids are the ship-tos by which competitor sites are
            // looked up.
            ChangeRequestGroup[] groups = AppState.getSiteEntries(context);
            if (AppState.isOnline) {
                ArrayList<String> shipTos = new ArrayList<String>();
                for (ChangeRequestGroup group : groups) {
                    shipTos.add(group.getSiteId());
                }
                // Uses the stored access token; a null result leaves the cached list empty.
                ArrayList loaded = new SitesRequest(AppState.getSiteDetails().getAccessToken(), context, shipTos).fetchList(context);
                CompetitorSiteDao store = new CompetitorSiteDao(context);
                if (loaded != null) {
                    for (Object item : loaded) {
                        RouteTrack track = (RouteTrack) item;
                        // The verified mark is taken from the matching local row and overwrites
                        // whatever the loaded track had; a row with a null ship-to counts as not
                        // verified.
                        CompetitorSite stored = store.findBySiteName(track.getTitle(), track.label2);
                        track.setVerified(stored.getShipto() != null && stored.isVerified());
                        // Each loaded track is written back, with the verified mark just applied,
                        // so the offline branch can read it later.
                        store.save(CompetitorSite.fromTrack(track));
                        sites.add(track);
                    }
                }
            } else {
                for (ChangeRequestGroup group : groups) {
                    // Offline, entries are gathered per ship-to in the order of the user's sites.
                    for (Object item : new CompetitorSiteDao(context).findByShipto(group.getSiteId())) {
                        sites.add(((CompetitorSite) item).toTrack());
                    }
                }
            }
        }
        return sites;
    }

    public List<RouteTrack> getSiteList(Context context) {
        return getSites(context);
    }

    public List<RouteTrack> getRouteTracks(Context context) {
        return getSites(context);
    }

    public RouteTrack getCurrentSite() {
        return currentSite;
    }

    public RouteTrack getCurrentTrack() {
        return currentSite;
    }

    public void setCurrentSite(RouteTrack site) {
        currentSite = site;
    }

    public void setCurrentRoute(RouteTrack site) {
        currentSite = site;
    }

    /**
     * Also drops the loaded flag and the change requests, so the next screen shows none of the
     * previous site's data.
     */
    public void clearCurrentSite() {
        currentSite = null;
        siteLoaded = false;
        changeRequests = new ArrayList<ChangeRequest>();
    }

    public RouteTrack getSelectedSite() {
        return selectedSite;
    }

    public void setSelectedSite(RouteTrack site) {
        selectedSite = site;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public ArrayList<ChangeRequest> getChangeRequests() {
        return changeRequests;
    }

    public boolean isRefreshPending() {
        return refreshPending;
    }

    /**
     * setRefreshPending, setDataChanged and setUpdated all write the same refreshPending flag.
     */
    public void setRefreshPending(boolean value) {
        refreshPending = value;
    }

    /** The shown site changed on the server, so the overview reloads it. */
    public void setDataChanged(boolean value) {
        refreshPending = value;
    }

    public void setUpdated(boolean value) {
        refreshPending = value;
    }

    public boolean isSiteLoaded() {
        return siteLoaded;
    }

    public void setSiteLoaded(boolean value) {
        siteLoaded = value;
    }

    public void setBusy(boolean value) {
        busy = value;
    }

    public void setEditing(boolean value) {
        editing = value;
    }

    /**
     * The master data of one competitor site (site information, coordinates, ranking, change
     * requests) from the site attribute service, on top of its list entry.
     */
    public RouteTrack fetchSite(Context context, String competitorId, String siteId)
            throws IOException, JSONException, ServiceException, ApiException {
        SiteData data = SiteManager.getInstance().fetchSiteAttributes(context, competitorId, siteId);
        RouteTrack site = null;
        // There is no break, so when several entries share title and label2 the last one is used;
        // the match is the cached entry itself and is updated in place.
        for (RouteTrack track : getSites(context)) {
            // siteId must not be null, since it is the receiver of equals; a null label2 just
            // fails to match.
            if (track.getTitle().equals(competitorId) && siteId.equals(track.label2)) {
                site = track;
            }
        }
        // A site missing from the list gets a fresh track carrying only its ids; that track is not
        // added to the cached list.
        if (site == null) {
            site = new RouteTrack();
            site.setTitle(competitorId);
            site.label2 = siteId;
        }
        site.setProvider(data.attributes);
        site.setConfig(data.rankings);
        // Coordinates and modified time are replaced only when the service returned a geo point;
        // otherwise the track keeps its earlier values.
        if (data.geoPoint != null) {
            site.setLatitude(data.geoPoint.latitude);
            site.setLongitude(data.geoPoint.longitude);
            site.setModifiedAt(data.geoPoint.timestamp);
        }
        // Fetching any site replaces the held change requests, even when the caller then discards
        // the returned track.
        changeRequests = new ArrayList<ChangeRequest>();
        if (data.changeRequests != null) {
            changeRequests.addAll(data.changeRequests);
        }
        return site;
    }

    /** Loads the selected competitor site as the current one. */
    public void performSiteChange(Context context, String competitorId, String siteId)
            throws IOException, JSONException, ServiceException, ApiException {
        // Clearing first means a failed fetch leaves no current site and siteLoaded false, rather
        // than the previous site.
        clearCurrentSite();
        currentSite = fetchSite(context, competitorId, siteId);
        siteLoaded = true;
    }

    /** Reloads the change requests of the current site. */
    public void loadSite(Context context, String competitorId)
            throws IOException, JSONException, ServiceException, ApiException {
        // Only the side effects are kept: the new changeRequests and the in-place update of a
        // cached match. The returned track is dropped. currentSite must be set, because its label2
        // is read.
        fetchSite(context, competitorId, currentSite.label2);
    }

    /** Reloads the current site after a change was sent. */
    public void uploadSite(Context context, String competitorId, String siteId)
            throws IOException, JSONException, ServiceException, ApiException {
        currentSite = fetchSite(context, competitorId, siteId);
        // Set only after the fetch succeeds, so an exception leaves the flag unchanged.
        refreshPending = true;
    }

    public void refreshTrack(Context context, String competitorId, String siteId)
            throws IOException, JSONException, ServiceException, ApiException {
        uploadSite(context, competitorId, siteId);
    }

    public boolean[] updateCoordinates(Context context, double latitude, double longitude)
            throws IOException, JSONException, ServiceException, ApiException {
        // Acts on currentSite, so a site must be loaded first; the boolean array comes back from
        // SiteManager unchanged.
        return SiteManager.getInstance().updateSiteLocation(context, currentSite, latitude, longitude);
    }

    public boolean[] saveRanking(Context context, RouteTrack changed)
            throws IOException, JSONException, ServiceException, ApiException {
        return SiteManager.getInstance().updateSiteAttributes(context, currentSite, changed);
    }

    public boolean[] saveSiteInformation(Context context, RouteTrack changed)
            throws IOException, JSONException, ServiceException, ApiException {
        return SiteManager.getInstance().updateSiteInfo(context, currentSite, changed);
    }

    /** Keeps the site being added (with its entered coordinates) as the current one. */
    public void saveTrack(RouteTrack site) {
        currentSite = site;
    }

    /**
     * Sends a new competitor site of the current site (AppState.currentSite); the list is loaded
     * again afterwards.
     */
    public void addTrack(Context context, RouteTrack site)
            throws IOException, JSONException, ServiceException, ApiException {
        // A site without a label2 takes the id of the app's current site; if both are absent, it
        // is sent with a null label2.
        if (site.label2 == null && AppState.currentSite != null) {
            site.label2 = AppState.currentSite.getSiteId();
        }
        SiteManager.getInstance().updateSite(context, site);
        // Dropping the cache makes the next getSites call reload from the service or the database,
        // so the new site appears in the list.
        sites = null;
    }
}
