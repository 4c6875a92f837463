/*
 * Keeps one shared repository at a time for a competitor of a user site. create replaces it only
 * when the competitor or site key differs, so screens reopening the same pair reuse the loaded
 * lists. start is the entry point: online it fetches the sites and prices and persists the
 * matching site and its products. syncOffline then fills items from the database if they are still
 * empty, and the repository is registered as active in DataManager. save sends or caches
 * pendingEntry, and reset drops the shared instance.
 */
package app.transitions;

import android.content.Context;

import app.cache.PageCacheManager;
import app.competitor.CompetitorProduct;
import app.competitor.CompetitorSite;
import app.core.AppState;
import app.data.CompetitorProductDao;
import app.data.CompetitorSiteDao;
import app.data.DataManager;
import app.pricing.PriceRequest;
import app.sites.SitesRequest;
import app.stock.model.StockEntry;
import app.stock.model.TankRecord;
import app.track.RouteTrack;

import errors.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The competitor price repository: one competitor site (its shipto) of one of the user's sites,
 * its products (items, TankRecord) and its price lists (entries, newest first), and the price
 * list being edited (pendingEntry). Online it loads them from the Sites and Prices resources and
 * keeps the competitor and its products in the local database; offline it reads them from there.
 */
public class ActivityTransitions {

    /** The shipto of the competitor whose prices are captured. */
    public static String defaultCode = "";

    /**
     * Shared by every screen; create replaces it on a key change and reset drops it.
     */
    private static ActivityTransitions instance;

    /**
     * Newest first: syncOnline refills it from the server, and save inserts each sent list at
     * index 0.
     */
    public List<StockEntry> entries = new ArrayList<StockEntry>();
    /**
     * Raw list of the competitor's TankRecord products; syncOffline reads an empty list as the cue
     * to load from the database.
     */
    public List items = new ArrayList();
    public StockEntry pendingEntry;

    private final Context context;
    private final String competitorKey;
    private final String siteKey;

    private ActivityTransitions(Context context, String competitorKey, String siteKey) {
        // Application context, so the shared instance does not hold on to a screen after it
        // closes.
        this.context = context.getApplicationContext();
        // Null keys become empty, so the equals checks in create never see null.
        this.competitorKey = competitorKey == null ? "" : competitorKey;
        this.siteKey = siteKey == null ? "" : siteKey;
    }

    /**
     * The repository of this competitor of this site; the loaded one is kept when it is the same.
     */
    public static ActivityTransitions create(Context context, String competitorKey, String siteKey) {
        // Keys are normalised as in the constructor, so null and "" name the same repository;
        // passing null after "" keeps the loaded data.
        if (instance == null || !instance.competitorKey.equals(competitorKey == null ? "" : competitorKey)
                || !instance.siteKey.equals(siteKey == null ? "" : siteKey)) {
            instance = new ActivityTransitions(context, competitorKey, siteKey);
        }
        // Set on every call, even when the instance is reused, so defaultCode follows the current
        // competitor.
        defaultCode = instance.competitorKey;
        return instance;
    }

    public static ActivityTransitions getInstance(Context context, String competitorKey, String siteKey) {
        return create(context, competitorKey, siteKey);
    }

    /**
     * Returns whatever repository is loaded without checking keys; it builds an empty keyless one
     * only when none exists.
     */
    public static ActivityTransitions getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityTransitions(context, "", "");
        }
        return instance;
    }

    public static ActivityTransitions forActivity(Context context) {
        return getInstance(context);
    }

    public String getSiteCode() {
        return competitorKey;
    }

    public String getStoreCode() {
        return siteKey;
    }

    /**
     * Loads the competitor site with its products and its price lists from the server and keeps
     * the site and products in the local database.
     */
    public void syncOnline() throws IOException, JSONException, ServiceException {
        ArrayList sites = new SitesRequest(token(), context, siteKey, competitorKey).fetchList(context);
        if (sites != null) {
            for (Object site : sites) {
                RouteTrack track = (RouteTrack) site;
                // Only the site whose title equals the competitor key is kept; if none matches,
                // items keeps its previous value.
                if (competitorKey.equals(track.getTitle())) {
                    // The owning site key goes into label2 before the track is stored and handed
                    // to DataManager.
                    track.label2 = siteKey;
                    store(track);
                    items = track.tags != null ? track.tags : new ArrayList();
                    DataManager.getInstance(context).putCompetitor(siteKey, track);
                }
            }
        }
        ArrayList prices = new PriceRequest(token(), competitorKey, false).fetchList(context);
        // Replaced rather than appended, so entries mirror the latest response; a null response
        // leaves it empty.
        entries = new ArrayList<StockEntry>();
        if (prices != null) {
            for (Object price : prices) {
                entries.add((StockEntry) price);
            }
        }
    }

    /**
     * Reads the competitor site and its products from the local database unless they were loaded
     * online already; items stays empty when they were never loaded.
     */
    public void syncOffline() {
        // After a successful online load items is non-empty, so the database read is skipped.
        if (items != null && items.size() > 0) {
            return;
        }
        CompetitorSite site = new CompetitorSiteDao(context).findBySiteName(competitorKey, siteKey);
        items = new ArrayList();
        // A null shipto is taken as no stored site, and items stays empty.
        if (site.getShipto() == null) {
            return;
        }
        RouteTrack track = site.toTrack();
        track.tags = new ArrayList();
        // Products are looked up by the competitor key, which store saved them under as the track
        // title.
        for (Object product : new CompetitorProductDao(context).findByShipto(competitorKey)) {
            track.tags.add(((CompetitorProduct) product).toTank());
        }
        items = track.tags;
        DataManager.getInstance(context).putCompetitor(siteKey, track);
    }

    /** Loads the repository the way the connection allows and makes it the active one. */
    public void start() throws IOException, JSONException, ServiceException {
        // Online failures propagate from here, so the offline read and the activation below run
        // only when the online load succeeded or was skipped.
        if (AppState.isOnline) {
            syncOnline();
        }
        syncOffline();
        DataManager.getInstance(context).activeRepository = this;
    }

    public void load() throws IOException, JSONException, ServiceException {
        start();
    }

    private void store(RouteTrack track) {
        new CompetitorSiteDao(context).save(CompetitorSite.fromTrack(track));
        CompetitorProductDao products = new CompetitorProductDao(context);
        // Old products are deleted first, so products the server no longer lists do not remain.
        products.deleteByShipto(track.getTitle());
        if (track.tags != null) {
            for (Object tank : track.tags) {
                products.save(CompetitorProduct.fromTank((TankRecord) tank, track.getTitle()));
            }
        }
    }

    /**
     * Sends the pending price list (online) and puts it first in entries; offline its prices are
     * kept as unsent pages of this competitor.
     */
    public void save() throws IOException, JSONException, ServiceException {
        if (pendingEntry == null) {
            return;
        }
        // Stamped with the competitor key, so the list is sent or cached under this competitor
        // whatever the editor set.
        pendingEntry.code = competitorKey;
        if (AppState.isOnline) {
            new PriceRequest(token(), pendingEntry, false, AppState.getSiteDetails().getIdToken()).execute(context);
            // Inserted at index 0 only after execute returns, which keeps entries newest first.
            entries.add(0, pendingEntry);
        } else {
            // Not added to entries; the timestamp is passed along so a later resend can regroup
            // these prices into one list.
            PageCacheManager.getInstance(context).saveAll(pendingEntry.items, competitorKey, pendingEntry.timestamp);
        }
        // Cleared only when nothing above threw, so a failed send keeps the list for another try.
        pendingEntry = null;
    }

    /** Drops the price list being edited. */
    public void discard() {
        pendingEntry = null;
    }

    public void clear() {
        entries = new ArrayList<StockEntry>();
        items = new ArrayList();
        pendingEntry = null;
    }

    public void reset() {
        // Only the static state is cleared; this object keeps its lists, and the next create
        // builds a fresh one.
        instance = null;
        defaultCode = "";
    }

    /** A newly opened capture screen starts without a price list in edit. */
    public void onScreenOpened() {
        pendingEntry = null;
    }

    private String token() {
        return AppState.getSiteDetails().getAccessToken();
    }
}
