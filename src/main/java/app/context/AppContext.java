/*
 * Holds the state of one site session in a process-wide singleton: the picked site, its loaded
 * master data and the lists that go with it. loadSite reads the master data through
 * SiteDataService and fills siteInfo, facilities and fuels. loadSiteDetails then refreshes
 * facilities and fuels and, only when siteInfo is loaded, the coordinates on it. The submit
 * methods hand edits straight to the service and return its flags without touching the held state.
 * Many getters and loaders are aliases that share one field or one call.
 */
package app.context;

import android.content.Context;

import app.changerequest.ChangeRequest;
import app.changerequest.ChangeRequestGroup;
import app.model2.Contact;
import app.model2.GeoPoint;
import app.model2.TextFlag;
import app.site.manager.SiteDataService;
import app.stock.model.TankRecord;
import errors.ApiException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONException;

/**
 * The site being worked on in the site master data screens: the site picked from a list, its
 * master data as the backend holds it (address, coordinates, facilities, fuels), its change
 * requests and the tank products, loaded and submitted through SiteDataService
 * (GetShellSiteAttributes / SetShellSiteAttributes).
 */
public class AppContext {

    /**
     * Created on the first getInstance and kept for the process, so its fields outlive a screen
     * until clear or a new load replaces them.
     */
    private static AppContext instance;

    private final SiteDataService service = new SiteDataService();
    // the site picked from a list (title = ShipTo)
    private ChangeRequestGroup site;
    // the picked site's master data
    private ChangeRequestGroup siteInfo;
    /**
     * Replaced by loadSite and by loadFacilities. It is null until one of them runs, and again
     * after clear.
     */
    private ArrayList<Contact> facilities;
    /**
     * Replaced by loadSite and by loadFuels. It is null until then, and again after clear.
     */
    private ArrayList<TextFlag> fuels;
    private List<ChangeRequest> requests;
    private ArrayList<TankRecord> tankRecords;
    // set after a submit: the change requests shown are out of date
    private boolean refreshNeeded = true;

    /**
     * Synchronized so that two threads asking at once get the same instance.
     */
    public static synchronized AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    public ChangeRequestGroup getSite() {
        return site;
    }

    public void setSite(ChangeRequestGroup site) {
        this.site = site;
    }

    /**
     * getSelectedGroup and setSelectedGroup are aliases of getSite and setSite over the same
     * field.
     */
    public ChangeRequestGroup getSelectedGroup() {
        return getSite();
    }

    public void setSelectedGroup(ChangeRequestGroup group) {
        setSite(group);
    }

    /** The master data of the site loaded last, or null. */
    public ChangeRequestGroup getCurrentSite() {
        return siteInfo;
    }

    /**
     * Setting the master data by hand leaves facilities and fuels as they were; only loadSite
     * refreshes all three together.
     */
    public void setCurrentSite(ChangeRequestGroup site) {
        siteInfo = site;
    }

    /**
     * getSiteInfo, getChangeRequestGroup, getCurrentRecord and getLocationRecord all return this
     * same object, so a change made through one is seen through all of them.
     */
    public ChangeRequestGroup getSiteInfo() {
        return siteInfo;
    }

    public ChangeRequestGroup getChangeRequestGroup() {
        return siteInfo;
    }

    public ChangeRequestGroup getCurrentRecord() {
        return siteInfo;
    }

    public ChangeRequestGroup getLocationRecord() {
        return siteInfo;
    }

    public ArrayList<Contact> getFacilities() {
        return facilities;
    }

    public ArrayList<Contact> getFacilityItems() {
        return getFacilities();
    }

    public ArrayList<TextFlag> getFuelEntries() {
        return fuels;
    }

    public List<ChangeRequest> getRequests() {
        return requests;
    }

    /** The products in the site's tanks, as the last Sites('id') read gave them. */
    public ArrayList<TankRecord> getTankRecords(Context context) {
        // The context is not used. This returns only what setTankRecords last stored: null before
        // that and after clear.
        return tankRecords;
    }

    public void setTankRecords(ArrayList<TankRecord> records) {
        tankRecords = records;
    }

    public boolean isRefreshNeeded() {
        return refreshNeeded;
    }

    public void setRefreshNeeded(boolean value) {
        refreshNeeded = value;
    }

    /**
     * Sets the same flag as setRefreshNeeded; true marks the shown change requests as out of date.
     */
    public void setSubmitting(boolean value) {
        setRefreshNeeded(value);
    }

    /** Forgets the loaded master data, change requests and tank products. */
    public void clear() {
        // The picked site and the refresh flag are kept.
        siteInfo = null;
        facilities = null;
        fuels = null;
        requests = null;
        tankRecords = null;
    }

    /**
     * Reads all of the site's master data; facilities and fuels come with it. Null when the backend
     * holds nothing for the site. The site's id, name, country and verified flag are taken from
     * the picked site when it is the same one.
     */
    public ChangeRequestGroup loadSite(Context context, String siteId)
            throws SocketTimeoutException, SSLPeerUnverifiedException, ApiException {
        // If the service throws, nothing has changed yet, so the earlier siteInfo, facilities and
        // fuels stay.
        ChangeRequestGroup info = service.getSiteInfo(context, siteId);
        if (info != null) {
            // The title is overwritten with the requested id, whatever the reply held. The next
            // line compares that id with the picked site.
            info.setTitle(siteId);
            // The picked site's name, country and locked flag replace the loaded ones only when
            // the ids match exactly. Loading any other site keeps the reply's values.
            if (site != null && siteId.equals(site.getTitle())) {
                info.setCategory(site.getCategory());
                info.setDetails(site.getDetails());
                info.setLocked(site.isLocked());
            }
            facilities = info.getResponseItems();
            fuels = info.getResponseList();
        }
        // siteInfo is replaced even by null, while facilities and fuels keep their old lists when
        // nothing came back.
        siteInfo = info;
        return info;
    }

    /**
     * reloadSite, refreshRecord and saveSite are aliases of loadSite; saveSite sends nothing to
     * the backend.
     */
    public ChangeRequestGroup reloadSite(Context context, String siteId)
            throws SocketTimeoutException, SSLPeerUnverifiedException, ApiException {
        return loadSite(context, siteId);
    }

    public ChangeRequestGroup refreshRecord(Context context, String siteId)
            throws SocketTimeoutException, SSLPeerUnverifiedException, ApiException {
        return loadSite(context, siteId);
    }

    public ChangeRequestGroup saveSite(Context context, String siteId)
            throws SocketTimeoutException, SSLPeerUnverifiedException, ApiException {
        return loadSite(context, siteId);
    }

    /** Reads the site's facilities, fuels and coordinates again (details: all their values). */
    public void loadSiteDetails(Context context, String siteId, boolean details)
            throws IOException, JSONException, ApiException {
        // The steps run in order and stop at the first exception, so a failed facilities read
        // leaves fuels and coordinates unread.
        loadFacilities(context, siteId, details);
        loadFuels(context, siteId, details);
        GeoPoint point = service.getCoordinates(context, siteId, details);
        // The coordinates are dropped when no master data is loaded, for example after clear or
        // after a loadSite that returned null.
        if (point != null && siteInfo != null) {
            siteInfo.setLatitude(point.latitude);
            siteInfo.setLongitude(point.longitude);
        }
    }

    public void loadSiteDetails(Context context, String siteId)
            throws IOException, JSONException, ApiException {
        loadSiteDetails(context, siteId, true);
    }

    /**
     * refreshSiteData, refreshRecordDetails and updateSiteStatus only reload the details; the last
     * two always ask for all values.
     */
    public void refreshSiteData(Context context, String siteId, boolean details)
            throws IOException, JSONException, ApiException {
        loadSiteDetails(context, siteId, details);
    }

    public void refreshRecordDetails(Context context, String siteId)
            throws IOException, JSONException, ApiException {
        loadSiteDetails(context, siteId, true);
    }

    public void updateSiteStatus(Context context, String siteId)
            throws IOException, JSONException, ApiException {
        loadSiteDetails(context, siteId, true);
    }

    public void loadFacilities(Context context, String siteId, boolean details)
            throws IOException, JSONException, ApiException {
        // The list is replaced by whatever the service returns, including null.
        facilities = service.getFacilities(context, siteId, details);
    }

    public void loadFacilities(Context context, String siteId)
            throws IOException, JSONException, ApiException {
        loadFacilities(context, siteId, true);
    }

    public void loadFuels(Context context, String siteId, boolean details)
            throws IOException, JSONException, ApiException {
        fuels = service.getFuelProducts(context, siteId, details);
    }

    public void loadChangeRequests(Context context, String siteId)
            throws IOException, JSONException, ApiException {
        requests = service.getSiteItems(context, siteId);
    }

    /** Sends the changed facilities as a change request; gives [hasError, accepted]. */
    public boolean[] submitFacilities(Context context, ArrayList changed, String siteCode, String siteId)
            throws IOException, JSONException, ApiException {
        // The service takes siteId before siteCode, the reverse of this method's parameter order.
        return service.setSiteAttributeList(context, changed, siteId, siteCode);
    }

    /** Sends the fuels whose availability changed; gives [hasError, accepted]. */
    public boolean[] submitFuels(Context context, String siteId, ArrayList<TextFlag> original,
                                 ArrayList<TextFlag> edited, String siteKey)
            throws IOException, JSONException, ApiException {
        // The service gets both the original and the edited lists so it can compare availability;
        // its flags come back unchanged.
        return service.setSiteAttributeValues(context, original, edited, siteId, siteKey);
    }

    /** Sends the moved coordinates; gives [hasError, accepted]. */
    public boolean[] updateCoordinates(Context context, String siteCode, double oldLatitude, double oldLongitude,
                                       double latitude, double longitude, String siteId)
            throws IOException, JSONException, ApiException {
        // The service takes the new coordinates before the old ones, the reverse of this method's
        // order.
        return service.updateSiteAttributes(context, siteId, latitude, longitude, oldLatitude, oldLongitude, siteCode);
    }

    /**
     * An alias of updateCoordinates. It sends the move to the backend; it does not only check it.
     */
    public boolean[] checkLocation(Context context, String siteCode, double oldLatitude, double oldLongitude,
                                   double latitude, double longitude, String siteId)
            throws IOException, JSONException, ApiException {
        return updateCoordinates(context, siteCode, oldLatitude, oldLongitude, latitude, longitude, siteId);
    }
}
