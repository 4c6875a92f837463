/*
 * Keeps an in-memory map from site number to the offers held for that site, and sorts those offers
 * by opt-in status. Offers enter through storeOffers or setSiteOffers. markOptedIn and
 * markOptedOut change their status in place, and the three status getters or getOffersByStatus
 * read them back. Nearby sites in AppState can be matched by title and turned into OfferItem rows,
 * and a selection of rows becomes an OfferOptInRequest of opted-in and opted-out numbers. One
 * shared instance, made on the first getInstance call, holds the map, a listener set and an API
 * client.
 */
package app.offers2;

import android.util.Log;

import app.api.ApiClient;
import app.core.AppState;
import app.model2.Record;
import app.offerdata.OfferOptInRequest;
import app.offerdata.OfferResult;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OffersManager {
    public interface DataChangeListener{}

    public enum OfferStatus {
        PENDING,
        OPTEDIN,
        OPTEDOUT
    }

    private static final String logTag = "a";
    private static OffersManager instance;
    /**
     * Listeners are only added, removed and counted in the log here.
     */
    private Set listeners;
    /**
     * Read by getCachedOffers; a key with no entry gives null.
     */
    private Map cachedOffers;
    /**
     * Maps a site number to a List of OfferResult; after storeOffers a site holds at most one
     * offer per offer number.
     */
    private Map siteOffers;
    ApiClient apiClient;

    private OffersManager() {
        // The client is fetched once, when the manager is built, and is shared by every later
        // getApiClient call.
        this.apiClient = ApiClient.getInstance("https://api.offers.example/offersbank_stg/api/", 5000L, 5000L);
        this.siteOffers = new HashMap();
        this.listeners = new HashSet();
        this.cachedOffers = new HashMap();
    }

    public static OffersManager getInstance() {
        if (instance == null) {
            instance = new OffersManager();
        }

        return instance;
    }

    /**
     * Each name scans every site in AppState.nearbySites. A site matched by several names is added once
     * per match, in name order. An empty array gives an empty list. A null name throws.
     */
    public static List findSitesByName(String[] textarray) {
        List sites = new ArrayList();
        String[] names = textarray;
        int count = textarray.length;

        for (int index = 0; index < count; ++index) {
            String str = names[index];
            Iterator siteIterator = Arrays.asList(AppState.nearbySites).iterator();

            while (siteIterator.hasNext()) {
                Record site = (Record) siteIterator.next();
                // The match is exact and case-sensitive, and a site whose title is null is never
                // matched.
                if (str.equals(site.getTitle())) {
                    sites.add(site);
                }
            }
        }

        return sites;
    }

    /**
     * Splits the items by their selected flag and parses each item's siteName as a decimal
     * integer. For example, items ("12", selected) and ("7", not selected) give optedIn [12] and
     * optedOut [7]. A name that doesn't parse throws NumberFormatException, and a list element
     * that is not an OfferItem throws ClassCastException.
     */
    public OfferOptInRequest buildOfferSummary(int offerId, List offers) {
        List optedIn = new ArrayList();
        List optedOut = new ArrayList();
        Iterator iterator = offers.iterator();

        while (iterator.hasNext()) {
            OffersManager.OfferItem item = (OffersManager.OfferItem) iterator.next();
            if (OffersManager.OfferItem.isSelectedItem(item)) {
                optedIn.add(Integer.parseInt(OffersManager.OfferItem.getSiteName(item)));
            } else {
                optedOut.add(Integer.parseInt(OffersManager.OfferItem.getSiteName(item)));
            }
        }

        return new OfferOptInRequest(offerId, optedIn, optedOut);
    }

    /**
     * Turns each site, in input order, into a selected item named by its title and labelled by its
     * category. buildOfferSummary parses siteName as an integer, so these items pass through it
     * only when the titles are numeric.
     */
    public List toOfferItems(List sites) {
        List items = new ArrayList();
        Iterator iterator = sites.iterator();

        while (iterator.hasNext()) {
            Record site = (Record) iterator.next();
            OfferItem item = new OffersManager.OfferItem();
            item.setSelected(true);
            item.setSiteName(site.getTitle());
            item.setLabel(site.getCategory());
            items.add(item);
        }

        return items;
    }

    public ApiClient getApiClient() {
        return this.apiClient;
    }

    public List getCachedOffers(String key) {
        return (List) this.cachedOffers.get(key);
    }

    /**
     * Puts offers read from the offers bank under their sites; an offer already held for a site
     * is replaced by the new one with the same number.
     */
    public void storeOffers(List offers) {
        Iterator iterator = offers.iterator();
        while (iterator.hasNext()) {
            OfferResult offer = (OfferResult) iterator.next();
            // The first offer seen for a site creates that site's list.
            List held = (List) this.siteOffers.get(offer.getSiteNo());
            if (held == null) {
                held = new ArrayList();
                this.siteOffers.put(offer.getSiteNo(), held);
            }
            // Only the first held offer with the same number is removed, and the new one is
            // appended. For example, held [#3, #5] plus a new #3 gives [#5, #3], so a replaced
            // offer moves to the end.
            for (int i = 0; i < held.size(); i++) {
                if (((OfferResult) held.get(i)).getOfferNo() == offer.getOfferNo()) {
                    held.remove(i);
                    break;
                }
            }
            held.add(offer);
        }
    }

    /**
     * Replaces the offers held for one site with the given ones (an empty list leaves the site
     * with no offers).
     */
    public void setSiteOffers(String siteNo, List offers) {
        // Copying the list keeps later changes to the caller's list out of the map; a null list
        // throws.
        this.siteOffers.put(siteNo, new ArrayList(offers));
    }

    /**
     * Picks the getter for the status and returns the first offer in its result with the given
     * number, or null when none matches. The getters throw OffersException, unchecked through
     * sneakyThrow, when the site has no list, an empty list or no offer in that status; those
     * cases propagate instead of returning null.
     */
    public OfferResult getOffersByStatus(OfferStatus status, String siteNo, int offerNo) {

        List offers = null;

        // A null status throws NullPointerException at the switch.
        switch(status) {
            case PENDING:
                offers = this.getPendingOffers(siteNo);
                break;
            case OPTEDIN:
                offers = this.getOptedInOffers(siteNo);
                break;
            case OPTEDOUT:
                offers = this.getOptedOutOffers(siteNo);
                break;
        }

        if (offers != null) {
            Iterator iter = offers.iterator();
            while (iter.hasNext()) {
                OfferResult offer = (OfferResult) iter.next();
                if (offer.getOfferNo() == offerNo) {
                    return offer;
                }
            }
        }

        return null;
    }

    /**
     * Collects the site's offers whose status is OPTEDIN. Messages: a missing site gives
     * site_no_offers, an empty list gives no_optedin_offers_error, and no opted-in offer gives
     * site_no_offers. The returned list is new, but it holds the same OfferResult objects as the
     * map.
     */
    public List getOptedInOffers(String site) {
        try {
            List myoffers = new ArrayList();
            if (this.siteOffers.get(site) == null) {
                throw new OffersException("site_no_offers");
            } else {
                if (((List) this.siteOffers.get(site)).size() > 0) {
                    Iterator iterator = ((List) this.siteOffers.get(site)).iterator();

                    while (iterator.hasNext()) {
                        OfferResult offer = (OfferResult) iterator.next();
                        if (offer.getStatus() == OfferStatus.OPTEDIN) {
                            myoffers.add(offer);
                        }
                    }
                } else {
                    throw new OffersException("no_optedin_offers_error");
                }

                if (myoffers.size() == 0) {
                    throw new OffersException("site_no_offers");
                } else {
                    return myoffers;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Collects the site's offers whose status is OPTEDOUT. Messages: a missing site gives
     * no_optedout_offers_error, an empty list gives no_optedin_offers_error, and no opted-out
     * offer gives site_no_offers.
     */
    public List getOptedOutOffers(String site) {
        try {
            List myoffers = new ArrayList();
            if (this.siteOffers.get(site) == null) {
                throw new OffersException("no_optedout_offers_error");
            } else {
                if (((List) this.siteOffers.get(site)).size() > 0) {
                    Iterator iterator = ((List) this.siteOffers.get(site)).iterator();

                    while (iterator.hasNext()) {
                        OfferResult offer = (OfferResult) iterator.next();
                        if (offer.getStatus() == OfferStatus.OPTEDOUT) {
                            myoffers.add(offer);
                        }
                    }
                } else {
                    throw new OffersException("no_optedin_offers_error");
                }

                if (myoffers.size() == 0) {
                    throw new OffersException("site_no_offers");
                } else {
                    return myoffers;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Collects the site's offers whose status is PENDING. Messages: a missing site gives
     * site_no_offers, an empty list gives no_pending_offers_error, and no pending offer gives
     * site_no_offers.
     */
    public List getPendingOffers(String site) {
        try {
            List myoffers = new ArrayList();
            if (this.siteOffers.get(site) == null) {
                throw new OffersException("site_no_offers");
            } else {
                if (((List) this.siteOffers.get(site)).size() > 0) {
                    Iterator iterator = ((List) this.siteOffers.get(site)).iterator();

                    while (iterator.hasNext()) {
                        OfferResult offer = (OfferResult) iterator.next();
                        if (offer.getStatus() == OfferStatus.PENDING) {
                            myoffers.add(offer);
                        }
                    }
                } else {
                    throw new OffersException("no_pending_offers_error");
                }

                if (myoffers.size() == 0) {
                    throw new OffersException("site_no_offers");
                } else {
                    return myoffers;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The set is a HashSet, so registering the same listener twice keeps one entry; the log shows
     * the new count.
     */
    public void registerListener(OffersManager.DataChangeListener listener) {
        this.listeners.add(listener);

        Log.i(logTag, "registerDataChangedLisetener: " + this.listeners.size());
    }

    /**
     * Sets OPTEDIN on every held offer with that number, and an unknown site or an empty list
     * changes nothing. The objects are changed in place, so lists returned earlier by the getters
     * show the new status.
     */
    public void markOptedIn(String siteNo, int offerNo) {
        if (this.siteOffers.get(siteNo) != null && ((List) this.siteOffers.get(siteNo)).size() > 0) {
            Iterator iterator = ((List) this.siteOffers.get(siteNo)).iterator();

            while (iterator.hasNext()) {
                OfferResult offer = (OfferResult) iterator.next();
                if (offer.getOfferNo() == offerNo) {
                    offer.setStatus(OfferStatus.OPTEDIN);
                }
            }
        }

    }

    /**
     * Same as markOptedIn, but sets OPTEDOUT.
     */
    public void markOptedOut(String siteNo, int offerNo) {
        if (this.siteOffers.get(siteNo) != null && ((List) this.siteOffers.get(siteNo)).size() > 0) {
            Iterator iterator = ((List) this.siteOffers.get(siteNo)).iterator();

            while (iterator.hasNext()) {
                OfferResult offer = (OfferResult) iterator.next();
                if (offer.getOfferNo() == offerNo) {
                    offer.setStatus(OfferStatus.OPTEDOUT);
                }
            }
        }

    }

    /**
     * Removing a listener that was never registered changes nothing, and the count is still
     * logged.
     */
    public void unregisterListener(OffersManager.DataChangeListener listener) {
        this.listeners.remove(listener);
        Log.i(logTag, "unregisterDataChageListener: " + this.listeners.size());
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable leaves unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(...) so the compiler
        // treats that path as ending.
        throw (T) thrown;
    }

    /**
     * An inner, non-static class, so each item needs an enclosing OffersManager, which
     * toOfferItems supplies; new items start selected.
     */
    public class OfferItem {
        private String siteName;
        private String label;
        private boolean selected = true;

        public OfferItem() {
        }

        /**
         * Static accessors that buildOfferSummary uses to read an item's fields.
         */
        static boolean isSelectedItem(OffersManager.OfferItem item) {
            return item.selected;
        }

        static String getSiteName(OffersManager.OfferItem item) {
            return item.siteName;
        }

        public String getLabel() {
            return this.label;
        }

        public boolean isSelected() {
            return this.selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setSiteName(String siteName) {
            this.siteName = siteName;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }
}
