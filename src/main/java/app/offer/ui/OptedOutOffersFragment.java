/*
 * Fills in the two hooks of OffersListFragment for the opted-out tab: its tag, and the given
 * site's offers as read from OffersManager.getOptedOutOffers.
 */
package app.offer.ui;

import app.offers2.OffersManager;

import java.util.List;

/**
 * The offer bank tab of the site's opted-out offers.
 */
public class OptedOutOffersFragment extends OffersListFragment {

    /**
     * The simple class name, also returned by getTabTag.
     */
    public static final String TAG = OptedOutOffersFragment.class.getSimpleName();

    @Override
    protected String getTabTag() {
        return TAG;
    }

    @Override
    protected List readOffers(OffersManager manager, String siteId) {
        return manager.getOptedOutOffers(siteId);
    }
}
