/*
 * Holds, in one process-wide instance, the site currently being priced: its products, its price
 * lists split by type, the selected competitor's price lists and the entry being edited or sent.
 * getOrCreateSiteData points the instance at a site and clears everything left from a previous
 * one. loadSite then fetches products and prices and takes an editable copy of the newest pump
 * list. Competitor sites live as attachments of siteRecord, added by putCompetitor and searched by
 * title in findProduct, getSiteName, getConflicts and getFacilityInfo. Sending goes through
 * saveEntry, which consumes the one-shot export flag.
 */
package app.data;

import android.content.Context;

import app.changerequest.ChangeRequestGroup;
import app.core.AppState;
import app.model2.Record;
import app.pricing.FuelPrice;
import app.pricing.FuelPriceInfo;
import app.pricing.PriceRequest;
import app.site2.SiteRequest;
import app.stock.model.ItemSnapshot;
import app.stock.model.StockEntry;
import app.stock.model.TankRecord;
import app.track.RouteTrack;
import app.transitions.ActivityTransitions;

import errors.ApiException;
import errors.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The fuel prices of the selected site and of its selected competitor, as the Prices resource
 * gives them: one StockEntry per price list (newest first), its Type telling sell-in
 * (recommended NSIP) prices, sell-out (RSOP) prices and pump prices and volumes apart. The
 * site's products (names and price limits) come from the Sites resource.
 */
public class DataManager {

    /** Price list types (the Type of an entry of the Prices resource). */
    public static final int TYPE_SELL_IN = 1;
    public static final int TYPE_SELL_OUT = 2;
    public static final int TYPE_PUMP = 3;

    /**
     * The single shared instance; it is created on the first getInstance call and is never set
     * back to null, so its data outlives any one screen.
     */
    private static DataManager instance;
    private Context context;

    /**
     * The site's record: its title is the site id, its category is the site name, and its
     * attachments are the competitor sites, each carrying its products in tags.
     */
    public ChangeRequestGroup siteRecord;
    public String siteId;
    public String competitorId;
    public ArrayList<TankRecord> products = new ArrayList<TankRecord>();
    public ArrayList<StockEntry> sellInEntries = new ArrayList<StockEntry>();
    public ArrayList<StockEntry> sellOutEntries = new ArrayList<StockEntry>();
    public ArrayList<StockEntry> pumpEntries = new ArrayList<StockEntry>();
    /** The competitor's price lists, newest first. */
    public ArrayList<StockEntry> competitorEntries = new ArrayList<StockEntry>();
    /** A copy of the newest pump price list, for the edit screen to change. */
    public ArrayList<StockEntry> stockEntries = new ArrayList<StockEntry>();
    /** The price list that persist and saveEntry send. */
    public StockEntry pendingEntry;
    public boolean editInProgress;
    /** While set, saveEntry sends the pending entry as a manual export. */
    public boolean exportInProgress;

    private DataManager(Context context) {
        // The application context is kept rather than the caller's, because the singleton outlives
        // any one activity.
        this.context = context.getApplicationContext();
    }

    public static DataManager getInstance(Context context) {
        // Only the first caller's context is used; later calls ignore their argument.
        if (instance == null) {
            instance = new DataManager(context);
        }
        return instance;
    }

    /**
     * The manager set to the given site; another site than the current one clears the loaded data.
     */
    public static DataManager getOrCreateSiteData(Context context, String siteId) {
        DataManager manager = getInstance(context);
        // A null id keeps the current site and its data, and so does the same id. A different one
        // clears everything first, e.g. going from site A to site B runs reset, which also nulls
        // siteId before B is stored.
        if (siteId != null && !siteId.equals(manager.siteId)) {
            manager.reset();
            manager.siteId = siteId;
        }
        return manager;
    }

    /**
     * Lists are replaced with new ones rather than cleared, so a list a screen already holds keeps
     * its old contents.
     */
    public void reset() {
        siteRecord = null;
        siteId = null;
        competitorId = null;
        products = new ArrayList<TankRecord>();
        sellInEntries = new ArrayList<StockEntry>();
        sellOutEntries = new ArrayList<StockEntry>();
        pumpEntries = new ArrayList<StockEntry>();
        stockEntries = new ArrayList<StockEntry>();
        pendingEntry = null;
        editInProgress = false;
        exportInProgress = false;
        clearCompetitor();
    }

    /**
     * Loads the site's products and all its price lists, and the prices of the selected
     * competitor when there is one.
     */
    public void loadSite() throws ApiException, IOException, JSONException {
        // The products come from the first record the Sites request returns; with no record, or no
        // tags on it, the product list stays empty.
        ArrayList sites = new SiteRequest(context, accessToken(), siteId).fetchList(context);
        products = new ArrayList<TankRecord>();
        if (sites != null && sites.size() > 0 && ((Record) sites.get(0)).tags != null) {
            products.addAll(((Record) sites.get(0)).tags);
        }
        sellInEntries = new ArrayList<StockEntry>();
        sellOutEntries = new ArrayList<StockEntry>();
        pumpEntries = new ArrayList<StockEntry>();
        // Each price list is filed by its count field, which holds the Type. A count other than 1,
        // 2 or 3 makes entriesOfType return null, and that entry is dropped.
        ArrayList entries = new PriceRequest(accessToken(), siteId, true).fetchList(context);
        if (entries != null) {
            for (Object entry : entries) {
                ArrayList<StockEntry> list = entriesOfType(((StockEntry) entry).count);
                if (list != null) {
                    list.add((StockEntry) entry);
                }
            }
        }
        // This must run after pumpEntries is filled, because it copies the first pump entry.
        copyPumpEntry();
        // A competitor chosen before the reload is fetched again, so its prices match the reloaded
        // site.
        if (competitorId != null) {
            refreshCompetitor(competitorId);
        }
    }

    public void clearCompetitor() {
        competitorEntries = new ArrayList<StockEntry>();
    }

    /**
     * Loads the price lists of a competitor site, newest first.
     */
    public void refreshCompetitor(String competitorId) throws ApiException, IOException, JSONException {
        // The id and the emptied list are set before the fetch, so a failing request still leaves
        // this competitor selected, with no prices.
        this.competitorId = competitorId;
        competitorEntries = new ArrayList<StockEntry>();
        ArrayList entries = new PriceRequest(accessToken(), competitorId, true).fetchList(context);
        if (entries != null) {
            competitorEntries.addAll(entries);
        }
    }

    /**
     * Sends the pending entry as a new price list; the screens reload the site afterwards.
     */
    public void persist() throws ApiException, IOException, JSONException {
        saveEntry();
        // The refresh flag is set only when saveEntry returns without throwing, so a failed send
        // triggers no reload.
        AppState.needsRefresh = true;
    }

    /**
     * Sends the pending entry: a new price list, or with exportInProgress its manual export.
     */
    public void saveEntry() throws ApiException, IOException, JSONException {
        // The export flag is read and cleared before the request, so it applies to this one send
        // only, even when the request throws.
        boolean export = exportInProgress;
        exportInProgress = false;
        new PriceRequest(accessToken(), pendingEntry, export, AppState.getSiteDetails().getIdToken()).execute(context);
    }

    /**
     * The product with this key (the ProductKey of a price) of the site or of one of its
     * competitors; null when there is none.
     */
    public TankRecord findProduct(String siteId, String description) {
        // For the current site's id the loaded products are searched. For any other id, the tags
        // of the matching siteRecord attachment are searched. Products are matched on productName.
        ArrayList siteProducts = null;
        if (siteId != null && siteId.equals(this.siteId)) {
            siteProducts = products;
        } else if (siteRecord != null && siteRecord.getAttachments() != null) {
            // The loop does not stop at the first match, so with duplicate titles the last
            // attachment's products are used.
            for (RouteTrack track : siteRecord.getAttachments()) {
                if (track.getTitle() != null && track.getTitle().equals(siteId)) {
                    siteProducts = track.tags;
                }
            }
        }
        if (siteProducts != null) {
            for (Object product : siteProducts) {
                if (((TankRecord) product).productName.equals(description)) {
                    return (TankRecord) product;
                }
            }
        }
        return null;
    }

    public boolean containsProduct(String siteId, String description) {
        return findProduct(siteId, description) != null;
    }

    /**
     * The name of the site or of one of its competitors; the id itself when it is unknown.
     */
    public String getSiteName(String siteId) {
        // The site's own title is checked first, with its category returned as the name, and then
        // each attachment. An id with no record, or any id while siteRecord is null, comes back
        // unchanged.
        if (siteRecord != null) {
            if (siteRecord.getTitle() != null && siteRecord.getTitle().equals(siteId)) {
                return siteRecord.getCategory();
            }
            if (siteRecord.getAttachments() != null) {
                for (RouteTrack track : siteRecord.getAttachments()) {
                    if (track.getTitle() != null && track.getTitle().equals(siteId)) {
                        return track.getCategory();
                    }
                }
            }
        }
        return siteId;
    }

    /**
     * The null returned for an unknown type tells loadSite to drop the entry.
     */
    private ArrayList<StockEntry> entriesOfType(int type) {
        switch (type) {
            case TYPE_SELL_IN:
                return sellInEntries;
            case TYPE_SELL_OUT:
                return sellOutEntries;
            case TYPE_PUMP:
                return pumpEntries;
        }
        return null;
    }

    // The edit screen changes a copy, so the shown and listed entries keep their values until the
    // site is loaded again.
    private void copyPumpEntry() {
        // With no pump list loaded, stockEntries stays empty. Each item is rebuilt through
        // ItemSnapshot's copy constructor rather than shared with the loaded entry.
        stockEntries = new ArrayList<StockEntry>();
        if (pumpEntries.size() > 0) {
            StockEntry newest = pumpEntries.get(0);
            StockEntry copy = new StockEntry();
            copy.count = newest.count;
            copy.timestamp = newest.timestamp;
            copy.code = newest.code;
            copy.note = newest.note;
            copy.status = newest.status;
            copy.source = newest.source;
            copy.verified = newest.verified;
            for (Object item : newest.items) {
                copy.items.add(new ItemSnapshot((ItemSnapshot) item));
            }
            stockEntries.add(copy);
        }
    }

    /** The competitor price repository the edit screen works on when opened from fuel pricing. */
    public ActivityTransitions activeRepository;

    /**
     * Keeps a competitor site (with its products in tags) among the attachments of the site it
     * belongs to, replacing an earlier copy of it in its place (the competitor spinner reads the
     * attachments by position).
     */
    public void putCompetitor(String siteId, RouteTrack track) {
        // This first points the shared instance at siteId, so a different site id discards the
        // loaded data before the competitor is stored.
        DataManager manager = getOrCreateSiteData(context, siteId);
        // With no site record yet, a bare one titled with the site id is created to carry the
        // attachments.
        if (manager.siteRecord == null) {
            manager.siteRecord = new ChangeRequestGroup();
            manager.siteRecord.setTitle(siteId);
        }
        ArrayList<RouteTrack> tracks = new ArrayList<RouteTrack>();
        if (manager.siteRecord.getAttachments() != null) {
            // The array is rebuilt in order, with track put in place of any attachment that has
            // the same title and null slots dropped. For example, attachments [X, Y] with a new Y
            // give [X, newY], and a new Z gives [X, Y, Z].
            for (RouteTrack other : manager.siteRecord.getAttachments()) {
                if (other != null) {
                    tracks.add(track.getTitle().equals(other.getTitle()) ? track : other);
                }
            }
        }
        // When no title matched, track is not in the list and is appended at the end.
        if (!tracks.contains(track)) {
            tracks.add(track);
        }
        manager.siteRecord.setAttachments(tracks.toArray(new RouteTrack[tracks.size()]));
    }

    /**
     * Null slots and untitled attachments are skipped, and the first match is returned.
     */
    private RouteTrack findCompetitor(String competitorId) {
        if (siteRecord != null && siteRecord.getAttachments() != null) {
            for (RouteTrack track : siteRecord.getAttachments()) {
                if (track != null && track.getTitle() != null && track.getTitle().equals(competitorId)) {
                    return track;
                }
            }
        }
        return null;
    }

    /** The products of a competitor site; empty when the competitor is unknown. */
    public List getConflicts(String competitorId) {
        RouteTrack track = findCompetitor(competitorId);
        // The attachment's own tags list is returned, not a copy, so changes the caller makes
        // reach the stored competitor.
        return track != null && track.tags != null ? track.tags : new ArrayList();
    }

    /** Price limits (MaxPrice, MinPrice) and name of a product of the site or a competitor. */
    public FuelPrice getFuelPrice(String siteId, String description) {
        // An unknown product yields limits of 0 and 0, with the key itself as the name. Otherwise
        // minLevel and maxLevel are passed in that order; the product table stores minLevel in its
        // maxPrice column and maxLevel in its minPrice column.
        TankRecord product = findProduct(siteId, description);
        if (product == null) {
            return new FuelPrice(0, 0, description);
        }
        return new FuelPrice(product.minLevel, product.maxLevel, product.siteName);
    }

    public boolean isFuelVisible(String siteId, String description) {
        return containsProduct(siteId, description);
    }

    /** The address of a competitor site: street, zip code, city, country and brand. */
    public FuelPriceInfo getFacilityInfo(String competitorId, String siteId) {
        // An unknown competitor yields an empty FuelPriceInfo rather than null.
        RouteTrack track = findCompetitor(competitorId);
        if (track == null) {
            return new FuelPriceInfo();
        }
        return new FuelPriceInfo(track.getCode(), track.getColor(), track.getSummary(), track.getDetails(), track.getLabel());
    }

    private String accessToken() {
        // The token is read on every request, so a token replaced in AppState is used by the next
        // call.
        return AppState.getSiteDetails().getAccessToken();
    }
}
