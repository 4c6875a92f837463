/*
 * Fetches offers over the network for the shared CustomerOfferModel, with a SiteDataSource
 * fallback (a CacheRefreshTask from the shown callers) that stores the results. setRefreshing and
 * setFallback are called before load. When refreshing, mode 3 fetches all installed banks, mode 4
 * refreshes selectedOffer and other modes fetch one site, each saving through the fallback. When
 * not refreshing, only mode 0 does work: it fetches without saving and summarizes per bank.
 * Results go into the model's fields, and load returns the model.
 */
package app.offers;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

import feedback.OfferApiRequest;
import app.core.AppState;
import app.site.source.OfferRetrievable;
import app.site.source.SiteDataSource;
import app.feedback.model.FeedbackEntity;
import errors.ServiceException;

public class OfferSyncTask implements SiteDataSource {
    /**
     * Required by every refreshing path, because they save through it.
     */
    private SiteDataSource nextTask;
    private CustomerOfferModel model;
    private boolean refreshing;

    public OfferSyncTask(CustomerOfferModel model) {
        this.model = model;
        this.refreshing = false;
    }

    @Override
    public void setFallback(SiteDataSource siteDataSource) {
        this.nextTask = siteDataSource;
    }

    @Override
    public OfferRetrievable load(Context appContext) throws IOException, JSONException, ServiceException {
        if (this.refreshing) {
            if (this.model.retrieveMode == 3) {
                this.model.offers = new ArrayList();
                OfferApiRequest offerApiRequest = null;
                ArrayList installedBankIds = new ArrayList();
                int i = 0;
                // request offers in batches of at most 80 sites
                while (i < this.model.installedBankIds.size()) {
                    if (installedBankIds.size() < 80) {
                        installedBankIds.add(this.model.installedBankIds.get(i));
                    }
                    // Sends when the batch is full or the last id has been added; e.g. 170 ids go
                    // out as 80, 80 and 10, while an empty list sends nothing and leaves offers
                    // empty.
                    if (installedBankIds.size() >= 80 || i == this.model.installedBankIds.size() - 1) {
                        offerApiRequest = new OfferApiRequest(AppState.getSiteDetails().getAccessToken(), installedBankIds, this.model.retrieveMode);
                        this.model.offers.addAll(offerApiRequest.fetchList(appContext));
                        installedBankIds = new ArrayList();
                    }
                    i++;
                }

                // Saving to the store happens before grouping, and only when something came back.
                if (this.model.offers != null && this.model.offers.size() > 0) {
                    this.nextTask.save(this.model, appContext);
                }

                this.model.groupOffers(this.model.offers);
            } else if (this.model.retrieveMode == 4) {
                // Mode 4 keeps only the first result, replacing selectedOffer before it is saved.
                OfferApiRequest offerApiRequest = new OfferApiRequest(AppState.getSiteDetails().getAccessToken(), this.model.selectedOffer);
                ArrayList offers = offerApiRequest.fetchList(appContext);

                if (offers != null && offers.size() > 0 && offers.get(0) != null) {
                    this.model.selectedOffer = (FeedbackEntity) offers.get(0);
                    this.nextTask.save(this.model, appContext);
                } else {
                    // No offer came back: errorMessage is set and selectedOffer is left as it was.
                    this.model.errorMessage = "";
                }

            } else {
                // Other refreshing modes fetch by lookupKey, replace offers and save them, then
                // reread from the fallback so the model holds the stored set within the periodType
                // window.
                OfferApiRequest offerApiRequest = new OfferApiRequest(AppState.getSiteDetails().getAccessToken(), this.model.lookupKey);
                ArrayList offers = offerApiRequest.fetchList(appContext);

                this.model.offers = new ArrayList();
                this.model.offers.addAll(offers);
                if (this.model.offers != null && this.model.offers.size() > 0) {
                    this.nextTask.save(model, appContext);
                }
                // The fallback returns its own model reference, which for the CacheRefreshTask
                // built in CustomerOfferModel is this same model.
                this.model = (CustomerOfferModel) this.nextTask.load(appContext);
                this.model.groupOffers(this.model.offers);
            }

        } else if (this.model.retrieveMode == 0) {
            ArrayList installedBankIds;
            OfferApiRequest offerApiRequest = null;
            installedBankIds = new ArrayList();
            int i = 0;
            // request offers in batches of at most 80 sites
            while (i < this.model.installedBankIds.size()) {
                if (installedBankIds.size() < 80) {
                    installedBankIds.add(this.model.installedBankIds.get(i));
                }

                // Unlike mode 3, results are appended to any offers already held; the list is
                // created only when null.
                if (installedBankIds.size() >= 80 || i == this.model.installedBankIds.size() - 1) {
                    offerApiRequest = new OfferApiRequest(AppState.getSiteDetails().getAccessToken(), installedBankIds, this.model.retrieveMode);
                    ArrayList offersTemp = offerApiRequest.fetchList(appContext);
                    if (this.model.offers == null) {
                        this.model.offers = new ArrayList();
                    }
                    this.model.offers.addAll(offersTemp);
                    installedBankIds = new ArrayList();
                }
                i++;
            }
            // Mode 0 fills bankSummaries instead of grouping.
            this.model.summarizeBanks(this.model.offers);
        }
        // When not refreshing and the mode is not 0, nothing is fetched and the model is returned
        // as is.
        return this.model;
    }

    @Override
    public void save(OfferRetrievable object, Context appContext) throws IOException, JSONException, ServiceException {
        OfferApiRequest offerApiRequest;
        if (this.model.retrieveMode == 4) {
            offerApiRequest = new OfferApiRequest(AppState.getSiteDetails().getAccessToken(), this.model.selectedOffer);
            offerApiRequest.fetchList(appContext);
        } else {
            offerApiRequest = new OfferApiRequest(AppState.getSiteDetails().getAccessToken(), this.model.installedBankIds, this.model.retrieveMode);
            ArrayList offersTemp = offerApiRequest.fetchList(appContext);
            if (this.model.offers == null) {
                this.model.offers = new ArrayList();
            }
            this.model.offers.addAll(offersTemp);
            if (this.model.offers != null && this.model.offers.size() > 0) {
                this.nextTask.save(model, appContext);
            }
        }
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }
}
