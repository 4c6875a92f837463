/*
 * Holds one process-wide set of offer data and turns raw FeedbackEntity lists into per-bank,
 * per-facility and per-item groupings with open and closed counts. retrieve maps requestFlag to
 * retrieveMode and starts one of four load paths, each driving an OfferSyncTask (network) that may
 * fall back to a CacheRefreshTask (local store). Both tasks read retrieveMode and write into this
 * object's public fields, so the mode must be set before a load starts. groupOffers builds
 * pendingOffers and, in mode 3, productGroups, while summarizeBanks keeps only per-bank totals in
 * bankSummaries.
 */
package app.offers;

import android.content.Context;
import android.util.Log;

import app.feedback.model.BankOfferGroup;
import app.feedback.model.FeedbackBase;
import app.feedback.model.FeedbackEntity;
import app.feedback.model.FeedbackGroup;
import app.feedback.model.FeedbackItem;

import app.core.AppState;
import app.core.StringUtils;
import app.config2.LocalizationUtils;
import app.feedback.FeedbackDao;
import app.model3.KeyValue;
import app.site.source.OfferRetrievable;
import app.permissions.PermissionManager;
import errors.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerOfferModel implements OfferRetrievable {
    /**
     * Raw list of FeedbackEntity objects, replaced or appended to by the load tasks and read by
     * the grouping methods.
     */
    public ArrayList offers;
    /**
     * Single shared instance, created lazily by the two factory methods and cleared by reset.
     */
    private static CustomerOfferModel instance;
    /**
     * Set by retrieve from requestFlag to 0, 2, 3 or 4; both tasks branch on it.
     */
    public int retrieveMode;
    /**
     * Site key used for the single-site network fetch and for the matching cache query.
     */
    public String lookupKey;
    public String alternateKey;
    /**
     * Site ids whose rights have bit 0x100000 set; they are sent in batches for modes 0 and 3.
     */
    public ArrayList installedBankIds;
    /**
     * Maps bankId to display name, copied onto entries and groups by groupOffers; an id with no
     * entry yields a null name.
     */
    public HashMap bankNames;
    /**
     * facilityId to FeedbackItem, rebuilt by groupOffers and filled only when retrieveMode is 3.
     */
    public TreeMap productGroups;
    /**
     * bankId to BankOfferGroup, in first-appearance order after groupOffers or in bank-name order
     * after loadInstalledBanksCached.
     */
    public LinkedHashMap pendingOffers;
    private CacheRefreshTask cacheTask;
    private Context appContext;
    /**
     * bankId to per-bank running totals from summarizeBanks, the mode 0 result.
     */
    public LinkedHashMap bankSummaries;
    /**
     * Chooses the load path in retrieve; any value other than 0, 2, 3 or 4 loads nothing.
     */
    public int requestFlag;
    public String errorMessage;
    /**
     * When false, mode 2 and 3 loads fetch from the network; when true they read only the local
     * store.
     */
    public boolean initialized = false;
    /**
     * The single offer refreshed in mode 4, and the only offer the cache stores in that mode.
     */
    public FeedbackEntity selectedOffer;
    /**
     * Picks the cache time window in CacheRefreshTask: 1 to 4 shorten it, and any other value
     * keeps 365 days.
     */
    public int periodType;
    private OfferSyncTask syncTask;

    /**
     * Leaves appContext unset; only the context constructor at the end of the class fills it.
     */
    private CustomerOfferModel() {
        syncTask = new OfferSyncTask(this);
        pendingOffers = new LinkedHashMap<String, BankOfferGroup>();
        bankNames = new HashMap<String, String>();

    }

    /**
     * Counts entry into the facility-level totals and files statusGroup under its itemId,
     * replacing any group already stored under that id. A null existingGroup starts a fresh one,
     * and the updated object is returned.
     */
    private FeedbackItem addToItemGroup(FeedbackItem existingGroup, FeedbackEntity entry, FeedbackGroup statusGroup) {
        if (existingGroup == null) {
            existingGroup = new FeedbackItem();
        }

        FeedbackBase itemGroup = countEntry(entry, existingGroup);
        existingGroup.openCount = itemGroup.openCount;
        existingGroup.closedCount = itemGroup.closedCount;
        existingGroup.facilityId = entry.facilityId;
        if (existingGroup.items != null) {
            existingGroup.items.put(statusGroup.itemId, statusGroup);
        } else {
            existingGroup.items = new TreeMap<String, FeedbackGroup>();
            existingGroup.items.put(statusGroup.itemId, statusGroup);
        }

        return existingGroup;
    }

    /**
     * Counts entry into the item-level group and appends it to the open, RETAIL or closed list
     * matching its status, creating each list on first use. A status matching none of the three is
     * neither counted nor listed. entry.status must be non-null because equalsIgnoreCase is called
     * on it.
     */
    private FeedbackGroup addToStatusGroup(FeedbackGroup existingGroup, FeedbackEntity entry) {
        if (existingGroup == null) {
            existingGroup = new FeedbackGroup();
        }

        FeedbackBase counted = countEntry(entry, existingGroup);
        existingGroup.openCount = counted.openCount;
        existingGroup.closedCount = counted.closedCount;
        existingGroup.itemId = entry.itemId;
        if (entry.status.equalsIgnoreCase("open")) {

            if (existingGroup.openEntries != null) {
                existingGroup.openEntries.add(entry);
            } else {
                existingGroup.openEntries = new ArrayList<FeedbackEntity>();
                existingGroup.openEntries.add(entry);
            }

        }

        if (entry.status.equalsIgnoreCase("RETAIL")) {
            if (existingGroup.retailEntries != null) {
                existingGroup.retailEntries.add(entry);
            } else {
                existingGroup.retailEntries = new ArrayList<FeedbackEntity>();
                existingGroup.retailEntries.add(entry);
            }
        }
        if (entry.status.equalsIgnoreCase("closed")) {
            if (existingGroup.closedEntries != null) {
                existingGroup.closedEntries.add(entry);
            } else {
                existingGroup.closedEntries = new ArrayList<FeedbackEntity>();
                existingGroup.closedEntries.add(entry);
            }
        }

        return existingGroup;
    }

    /**
     * Returns the shared instance, creating it without a context if none exists yet, so an
     * instance made here keeps a null appContext.
     */
    public static CustomerOfferModel getInstance() {
        if (instance == null) {
            instance = new CustomerOfferModel();
            Log.i("OFFER_BANK_MODULE", "CustomerFbUiModel new instance created");
        }
        Log.i("OFFER_BANK_MODULE", "CustomerFbUiModel instance being returned");
        return instance;
    }

    /**
     * Creates the shared instance with appContext only when none exists. Otherwise the given
     * context is not applied and the existing instance is returned.
     */
    public static CustomerOfferModel getInstanceWithContext(Context appContext) {
        if (instance == null) {
            instance = new CustomerOfferModel(appContext);
            Log.i("OFFER_BANK_MODULE", "(Context)CustomerFbUiModel new instance created");
        }
        Log.i("OFFER_BANK_MODULE", "(Context)CustomerFbUiModel instance being returned");
        return instance;
    }

    /**
     * Mode 3 path. On first use it collects installedBankIds, and syncTask fetches their offers in
     * batches, saves them to the cache and groups them. Later calls only reread the store for the
     * periodType window and group. Either way pendingOffers is then re-sorted by bank name.
     */
    private void loadInstalledBanksCached() throws IOException, JSONException, ServiceException {
        if (!this.initialized) {
            installedBankIds = new ArrayList<String>();
            // Keeps only assigned sites whose rights position has bit 0x100000 set;
            // loadSiteDetails is called anew for each use inside the loop.
            for (int i = 0; i < AppState.loadSiteDetails(appContext).assignedSites.size(); i++) {
                if ((PermissionManager.getInstance(appContext).getSiteRights((String) AppState.loadSiteDetails(appContext).assignedSites.get(i)).position & 0x100000) == 0x100000) {
                    installedBankIds.add(AppState.loadSiteDetails(appContext).assignedSites.get(i));
                }
            }
            // The cache must be set as fallback before load, because the refreshing mode 3 path
            // saves through it.
            this.syncTask.setFallback(new CacheRefreshTask(appContext, this));
            this.syncTask.setRefreshing(true);
            this.syncTask.load(appContext);
        } else {
            cacheTask = new CacheRefreshTask(appContext, this);
            cacheTask.load(appContext);
            // groupOffers rebuilds every map from scratch and sets entry totals rather than adding
            // to them, so grouping again gives the same result rather than doubled counts.
            groupOffers(this.offers);
        }
        // Copies before clearing, because sortByBankName reads the copy and replaces pendingOffers
        // with a new map in bank-name order.
        HashMap<String, BankOfferGroup> pendingSort = new HashMap<String, BankOfferGroup>(pendingOffers);
        pendingOffers.clear();
        sortByBankName(pendingSort);
    }

    /**
     * Mode 2 path. Before initialization it fetches offers for lookupKey, saves them, rereads them
     * from the store within the periodType window and groups them. Afterwards it only rereads and
     * groups.
     */
    private void loadFromCache() throws IOException, JSONException, ServiceException {
        if (!this.initialized) {
            this.syncTask.setFallback(new CacheRefreshTask(appContext, this));
            this.syncTask.setRefreshing(true);
            this.syncTask.load(appContext);
        } else {
            cacheTask = new CacheRefreshTask(appContext, this);
            cacheTask.load(appContext);
            groupOffers(this.offers);
        }
    }

    /**
     * Mode 0 path. It collects installedBankIds as mode 3 does, then runs the non-refreshing load,
     * which fetches in batches and fills bankSummaries and the global counters rather than
     * pendingOffers. No fallback is set here because that path never saves.
     */
    private void loadInstalledBanks() throws IOException, JSONException, ServiceException {
        installedBankIds = new ArrayList<String>();

        for (int i = 0; i < AppState.loadSiteDetails(appContext).assignedSites.size(); i++) {

            if ((PermissionManager.getInstance(appContext).getSiteRights((String) AppState.loadSiteDetails(appContext).assignedSites.get(i)).position & 0x100000) == 0x100000) {
                installedBankIds.add(AppState.loadSiteDetails(appContext).assignedSites.get(i));
            }
        }

        this.syncTask.setRefreshing(false);

        this.syncTask.load(appContext);
    }

    /**
     * Mode 4 path: refetches selectedOffer and, when the response holds an offer, replaces it and
     * writes it to the store through the cache fallback.
     */
    private void loadRefreshed() throws IOException, JSONException, ServiceException {
        this.syncTask.setFallback(new CacheRefreshTask(appContext, this));
        this.syncTask.setRefreshing(true);
        this.syncTask.load(appContext);
    }

    /**
     * Orders entries by bankName with String.compareTo, which is case-sensitive, so e.g. Zeta
     * sorts before alpha. Each bankName must be non-null. The sort is stable, so equal names keep
     * the order in which the map iterated them.
     */
    private void sortByBankName(Map<String, BankOfferGroup> map) {
        List<Map.Entry<String, BankOfferGroup>> list = new LinkedList<Map.Entry<String, BankOfferGroup>>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, BankOfferGroup>>() {
            @Override
            public int compare(Map.Entry<String, BankOfferGroup> entry1, Map.Entry<String, BankOfferGroup> entry2) {
                return entry1.getValue().bankName.compareTo(entry2.getValue().bankName);
            }
        });

        this.pendingOffers = new LinkedHashMap<String, BankOfferGroup>();
        for (Map.Entry<String, BankOfferGroup> entry : list) {
            this.pendingOffers.put(entry.getKey(), entry.getValue());

        }
    }

    /**
     * open and RETAIL both add to openCount, closed adds to closedCount, and any other status adds
     * to neither. Returns the same object it was given.
     */
    private FeedbackBase countEntry(FeedbackEntity entry, FeedbackBase existingBankGroup) {
        if (entry.status.equalsIgnoreCase("open") || entry.status.equalsIgnoreCase("RETAIL")) {
            existingBankGroup.openCount++;
        } else if (entry.status.equalsIgnoreCase("closed")) {
            existingBankGroup.closedCount++;
        }
        return existingBankGroup;
    }

    /**
     * Stores the group's totals after this entry on the entry itself, e.g. previous totals 2 open
     * and 1 closed plus a RETAIL entry gives 3 and 1. An unknown status keeps the previous totals.
     */
    private void updateRunningTotals(FeedbackEntity entry, int prevOpen, int prevClosed) {
        if (entry.status.equalsIgnoreCase("open") || entry.status.equalsIgnoreCase("RETAIL")) {
            entry.openTotal = prevOpen + 1;
            entry.closedTotal = prevClosed;
        } else if (entry.status.equalsIgnoreCase("closed")) {
            entry.closedTotal = prevClosed + 1;
            entry.openTotal = prevOpen;
        } else {
            entry.openTotal = prevOpen;
            entry.closedTotal = prevClosed;
        }

    }

    /**
     * Looks up one stored entry matching all four keys through a new FeedbackDao; nothing is
     * created or saved here.
     */
    public FeedbackEntity createOffer(String bankId, String facilityId, String itemId, String status) {
        FeedbackDao offerStore = new FeedbackDao(appContext);
        return offerStore.findOne(bankId, facilityId, itemId, status);
    }

    /**
     * Rebuilds pendingOffers (and productGroups in mode 3) from offers. Each bank gets a
     * BankOfferGroup whose facilities map holds a FeedbackItem per facility, whose items map holds
     * a FeedbackGroup per item. Each entry also gets openTotal and closedTotal, its bank's running
     * counts after it: e.g. bank A entries open, closed, then RETAIL get 1/0, 1/1 and 2/1. offers
     * must be non-null.
     */
    public void groupOffers(ArrayList offers) {
        HashMap<String, BankOfferGroup> offerGroup = new HashMap<String, BankOfferGroup>();
        this.productGroups = new TreeMap<String, FeedbackItem>();
        pendingOffers = new LinkedHashMap<String, BankOfferGroup>();
        for (int i = 0; i < offers.size(); i++) {
            ((FeedbackEntity) offers.get(i)).bankName = (String) bankNames.get(((FeedbackEntity) offers.get(i)).bankId);

            // Mode 3 also groups by facility across all banks in productGroups.
            if (retrieveMode == 3) {
                FeedbackGroup prodGroup = new FeedbackGroup();

                // First entry for this facility: the new group is filled in place, since
                // addToStatusGroup returns the same object it was given.
                if (productGroups.get(((FeedbackEntity) offers.get(i)).facilityId) == null) {
                    addToStatusGroup(prodGroup, (FeedbackEntity) offers.get(i));
                } else {
                    // Known facility: looks up the item's group, which is null for a new item, in
                    // which case addToStatusGroup makes one.
                    FeedbackGroup entryGroup = ((FeedbackItem) productGroups.get(((FeedbackEntity) offers.get(i)).facilityId)).items.get(((FeedbackEntity) offers.get(i)).itemId);
                    prodGroup = addToStatusGroup(entryGroup, (FeedbackEntity) offers.get(i));
                }

                productGroups.put(((FeedbackEntity) offers.get(i)).facilityId, addToItemGroup((FeedbackItem) productGroups.get(((FeedbackEntity) offers.get(i)).facilityId), (FeedbackEntity) offers.get(i), prodGroup));
            }



                /* facilities*/
            if (offerGroup.containsKey(((FeedbackEntity) offers.get(i)).bankId)) {

                // Bank already seen and this facility already listed under it; the next test
                // splits on whether the item is known too.
                if (offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).facilities != null
                        && offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).facilities.containsKey(((FeedbackEntity) offers.get(i)).facilityId)) {
                    // Known item: the bank totals advance from this entry, then the entry joins
                    // its item and facility groups.
                    if (offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).facilities.get(((FeedbackEntity) offers.get(i)).facilityId).items != null
                            && offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).facilities.get(((FeedbackEntity) offers.get(i)).facilityId).items.containsKey(((FeedbackEntity) offers.get(i)).itemId)) {
                        updateRunningTotals((FeedbackEntity) offers.get(i), offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).openCount, offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).closedCount);
                        offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).openCount = ((FeedbackEntity) offers.get(i)).openTotal;
                        offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).closedCount = ((FeedbackEntity) offers.get(i)).closedTotal;

                        FeedbackItem facilityGroup = offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).facilities.get(((FeedbackEntity) offers.get(i)).facilityId);
                        FeedbackGroup itemGroup = offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).facilities.get(((FeedbackEntity) offers.get(i)).facilityId).items.get(((FeedbackEntity) offers.get(i)).itemId);
                        itemGroup = addToStatusGroup(itemGroup, (FeedbackEntity) offers.get(i));
                        facilityGroup = addToItemGroup(facilityGroup, (FeedbackEntity) offers.get(i), itemGroup);
                        offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).facilities.put(((FeedbackEntity) offers.get(i)).facilityId, facilityGroup);
                    } else {
                        // New item under a known facility: an empty item group with all three
                        // lists is stored before the entry is counted into it.
                        if (offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).facilities.get(((FeedbackEntity) offers.get(i)).facilityId).items == null) {
                            offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).facilities.get(((FeedbackEntity) offers.get(i)).facilityId).items = new TreeMap<String, FeedbackGroup>();
                        }

                        FeedbackGroup itemGroup = new FeedbackGroup();
                        itemGroup.openEntries = new ArrayList<FeedbackEntity>();
                        itemGroup.retailEntries = new ArrayList<FeedbackEntity>();
                        itemGroup.closedEntries = new ArrayList<FeedbackEntity>();
                        updateRunningTotals((FeedbackEntity) offers.get(i), offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).openCount, offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).closedCount);
                        offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).facilities.get(((FeedbackEntity) offers.get(i)).facilityId).items.put(((FeedbackEntity) offers.get(i)).itemId, itemGroup);
                        FeedbackItem facilityGroup = offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).facilities.get(((FeedbackEntity) offers.get(i)).facilityId);
                        itemGroup = addToStatusGroup(itemGroup, (FeedbackEntity) offers.get(i));
                        facilityGroup = addToItemGroup(facilityGroup, (FeedbackEntity) offers.get(i), itemGroup);
                        offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).openCount = ((FeedbackEntity) offers.get(i)).openTotal;
                        offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).closedCount = ((FeedbackEntity) offers.get(i)).closedTotal;
                        offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).facilities.put(((FeedbackEntity) offers.get(i)).facilityId, facilityGroup);
                    }
                } else {
                    // Known bank, new facility: an empty facility is stored first so the lookups
                    // below find it. Its items map has no group for this item, so addToStatusGroup
                    // creates one.
                    FeedbackItem facilityGroup = new FeedbackItem();
                    facilityGroup.items = new TreeMap<String, FeedbackGroup>();
                    offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).facilities.put(((FeedbackEntity) offers.get(i)).facilityId, facilityGroup);

                    updateRunningTotals((FeedbackEntity) offers.get(i), offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).openCount, offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).closedCount);
                    facilityGroup = offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).facilities.get(((FeedbackEntity) offers.get(i)).facilityId);
                    FeedbackGroup itemGroup = facilityGroup.items.get(((FeedbackEntity) offers.get(i)).itemId);
                    itemGroup = addToStatusGroup(itemGroup, (FeedbackEntity) offers.get(i));
                    facilityGroup = addToItemGroup(facilityGroup, (FeedbackEntity) offers.get(i), itemGroup);
                    offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).openCount = ((FeedbackEntity) offers.get(i)).openTotal;
                    offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).closedCount = ((FeedbackEntity) offers.get(i)).closedTotal;
                    offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).facilities.put(((FeedbackEntity) offers.get(i)).facilityId, facilityGroup);
                }
            } else {
                // First entry for this bank: builds the bank, facility and item groups, then
                // counts the entry into them; the pre-made item group is the one addToStatusGroup
                // fills.
                offerGroup.put(((FeedbackEntity) offers.get(i)).bankId, new BankOfferGroup());
                offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).bankId = ((FeedbackEntity) offers.get(i)).bankId;
                offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).facilities = new TreeMap<String, FeedbackItem>();

                FeedbackItem facilityGroup = new FeedbackItem();
                facilityGroup.items = new TreeMap<String, FeedbackGroup>();
                FeedbackGroup itemGroup = new FeedbackGroup();
                facilityGroup.items.put(((FeedbackEntity) offers.get(i)).itemId, itemGroup);
                offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).facilities.put(((FeedbackEntity) offers.get(i)).facilityId, facilityGroup);
                updateRunningTotals((FeedbackEntity) offers.get(i), offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).openCount, offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).closedCount);
                facilityGroup = offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).facilities.get(((FeedbackEntity) offers.get(i)).facilityId);
                itemGroup = facilityGroup.items.get(((FeedbackEntity) offers.get(i)).itemId);
                itemGroup = addToStatusGroup(itemGroup, (FeedbackEntity) offers.get(i));
                facilityGroup = addToItemGroup(facilityGroup, (FeedbackEntity) offers.get(i), itemGroup);
                offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).openCount = ((FeedbackEntity) offers.get(i)).openTotal;
                offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).closedCount = ((FeedbackEntity) offers.get(i)).closedTotal;
                offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).facilities.put(((FeedbackEntity) offers.get(i)).facilityId, facilityGroup);
            }

            // Putting the bank again for every entry keeps pendingOffers in the order each bank
            // first appears, since LinkedHashMap keeps a key's original position when it is put
            // again.
            offerGroup.get(((FeedbackEntity) offers.get(i)).bankId).bankName = (String) bankNames.get(((FeedbackEntity) offers.get(i)).bankId);
            pendingOffers.put(((FeedbackEntity) offers.get(i)).bankId, offerGroup.get(((FeedbackEntity) offers.get(i)).bankId));
        }
    }

    /**
     * Keeps only per-bank running totals in bankSummaries, in first-appearance order, without
     * facility or item groups. It adds each RETAIL entry to AppState.retailCount, which this
     * method never resets, and sets AppState.feedbackCount to the list size. A null list leaves
     * everything unchanged.
     */
    public void summarizeBanks(ArrayList offers) {
        LinkedHashMap<String, BankOfferGroup> offerGroups = new LinkedHashMap<String, BankOfferGroup>();
        if (offers != null) {
            for (int i = 0; i < offers.size(); i++) {


                if (!offerGroups.containsKey(((FeedbackEntity) offers.get(i)).bankId)) {
                    offerGroups.put(((FeedbackEntity) offers.get(i)).bankId, new BankOfferGroup());
                }

                if(((FeedbackEntity) offers.get(i)).status.equalsIgnoreCase("RETAIL"))
                    AppState.retailCount++;

                updateRunningTotals((FeedbackEntity) offers.get(i), offerGroups.get(((FeedbackEntity) offers.get(i)).bankId).openCount, offerGroups.get(((FeedbackEntity) offers.get(i)).bankId).closedCount);
                offerGroups.get(((FeedbackEntity) offers.get(i)).bankId).openCount = ((FeedbackEntity) offers.get(i)).openTotal;
                offerGroups.get(((FeedbackEntity) offers.get(i)).bankId).closedCount = ((FeedbackEntity) offers.get(i)).closedTotal;
            }
            bankSummaries = offerGroups;
            AppState.feedbackCount = offers.size();
        }
    }

    /**
     * Turns the translation array under jsonKey into KeyValue pairs of id and name, using the id
     * as the value when the name is blank; e.g. {"id":"x7"} gives x7/x7. Elements that are not
     * JSON objects are skipped, and a missing array gives an empty list.
     */
    public ArrayList parseMerchants(Context context, String jsonKey) {
        JSONArray list = LocalizationUtils.getTranslationArray(context, jsonKey);
        ArrayList merchants = new ArrayList();
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                try {
                    JSONObject item = list.getJSONObject(i);
                    KeyValue pair = new KeyValue();
                    String id = item.optString("id");
                    String description = item.optString("name");
                    pair.key = id;
                    if (StringUtils.isBlank(description)) {
                        pair.value = id;
                    } else {
                        pair.value = description;
                    }

                    merchants.add(pair);
                } catch (JSONException e) {
                    // malformed entries are skipped
                }
            }
        }

        return merchants;
    }

    /**
     * Clears the shared instance so the next factory call builds a fresh one. This object itself
     * is not cleared, and callers still holding it keep its data.
     */
    public void reset() {
        Log.i("OFFER_BANK_MODULE", "CustomerFbUiModel has been reset");
        this.instance = null;
    }

    /**
     * Sets retrieveMode before each load because both tasks branch on it; any requestFlag other
     * than 0, 2, 3 or 4 does nothing.
     */
    public void retrieve() throws IOException, JSONException, ServiceException {
        Log.i("OFFER_BANK_MODULE", "retrive() being invoked with flag " + this.requestFlag);
        if (this.requestFlag == 0) {
            retrieveMode = 0;
            loadInstalledBanks();
        } else if (this.requestFlag == 2) {
            retrieveMode = 2;
            loadFromCache();
        } else if (this.requestFlag == 3) {
            retrieveMode = 3;
            loadInstalledBanksCached();
        } else if (this.requestFlag == 4) {
            retrieveMode = 4;
            loadRefreshed();
        }

    }

    /**
     * The only constructor that sets appContext, which the DAO, permission and site lookups need.
     */
    private CustomerOfferModel(Context appContext) {
        this.appContext = appContext;
        syncTask = new OfferSyncTask(this);
        pendingOffers = new LinkedHashMap<String, BankOfferGroup>();
        bankNames = new HashMap<String, String>();
    }

}
