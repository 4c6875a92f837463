/*
 * Serves as the local-store source for the shared CustomerOfferModel. load fills the model's
 * offers from a FeedbackDao according to retrieveMode, within a time window chosen by periodType.
 * save writes the model's offers back. OfferSyncTask uses it as its fallback, saving fetched
 * offers here and, in some modes, reading them back.
 */
package app.offers;

import android.content.Context;

import app.feedback.FeedbackDao;
import app.site.source.OfferRetrievable;
import app.site.source.SiteDataSource;
import app.feedback.model.FeedbackEntity;

public class CacheRefreshTask implements SiteDataSource {
    CustomerOfferModel customerModel;
    private FeedbackDao offerStore;
    Context appContext;

    public CacheRefreshTask(Context context, CustomerOfferModel customerModel) {
        this.offerStore = new FeedbackDao(context);
        this.appContext = context;
        this.customerModel = customerModel;
    }

    @Override
    public void setFallback(SiteDataSource siteDataSource) {
    }

    @Override
    public OfferRetrievable load(Context appContext) {
        System.currentTimeMillis();
        long now = System.currentTimeMillis();
        // Window length in milliseconds: 365 days unless periodType is 1 to 4, where a shorter
        // length replaces it (604800000 is seven days).
        long periodLength = 31536000000L;
        switch (this.customerModel.periodType) {
            case 1:
                periodLength = 15778476000L;
                break;
            case 2:
                periodLength = 7889238000L;
                break;
            case 3:
                periodLength = 2629746000L;
                break;
            case 4:
                periodLength = 604800000L;
                break;
        }
        // Start of the window; e.g. periodType 4 at now = 1000000000000 gives since =
        // 999395200000.
        long since = now - periodLength;
        // Mode 0 ignores the window and reads every stored offer. Modes 0 and 3 also regroup the
        // model, while other modes (such as 2 or 4) query one site by lookupKey and leave grouping
        // to the caller.
        if (this.customerModel.retrieveMode == 0) {
            this.customerModel.offers = this.offerStore.getAll();
            this.customerModel.groupOffers(this.customerModel.offers);
        } else if (this.customerModel.retrieveMode == 3) {
            this.customerModel.offers = this.offerStore.getSince(since);
            this.customerModel.groupOffers(this.customerModel.offers);
        } else {
            this.customerModel.offers = this.offerStore.getBySiteSince(this.customerModel.lookupKey, since);
        }
        return this.customerModel;
    }

    @Override
    public void save(OfferRetrievable object, Context appContext) {
        // The object argument is not read, since everything comes from the model. Mode 4 stores
        // only selectedOffer; other modes store each offer, and store nothing when the list is
        // null or empty.
        if (this.customerModel.retrieveMode == 4) {
            this.offerStore.save(this.customerModel.selectedOffer);
        } else if (this.customerModel.offers != null && this.customerModel.offers.size() > 0) {
            for (int i = 0; i < this.customerModel.offers.size(); i++) {
                this.offerStore.save((FeedbackEntity) this.customerModel.offers.get(i));
            }
        }
    }
}
