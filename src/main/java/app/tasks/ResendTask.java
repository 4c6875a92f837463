/*
 * Runs off the UI thread to rebuild the offline-cached competitor prices into price lists and send
 * them, then reports one combined outcome on the UI thread. Each QueryParams is handled on its
 * own: its pages are grouped into lists, every list is sent, and only then are its cached pages
 * dropped. A failure in one competitor does not stop the others; it only makes the final result
 * false.
 */
package app.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import app.cache.PageCacheManager;
import app.core.AppState;
import app.data.CompetitorSiteDao;
import app.navigation.BaseActivity;
import app.pricing.PriceRequest;
import app.records.PageRecord;
import app.stock.model.ItemSnapshot;
import app.stock.model.StockEntry;
import app.track.QueryParams;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends the competitor prices kept offline (PageCacheManager.collectStats gives one QueryParams a
 * competitor site: value = its shipto, items = its PageRecords). The prices captured at the same
 * time go as one price list; the pages of a competitor are removed once all its lists are sent.
 * The activity is told the outcome through onResendResult.
 */
public class ResendTask extends AsyncTask<QueryParams, Void, Boolean> {

    private final Activity activity;

    public ResendTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(QueryParams... params) {
        // Starts true, so a call with no params reports success; any competitor that throws turns
        // it false for good.
        boolean sent = true;
        for (QueryParams param : params) {
            try {
                // Keyed by capture timestamp, and the linked map sends lists in the order their
                // first page appears: pages at t1, t2, t1 give two lists, t1 with two prices, then
                // t2.
                Map<Long, StockEntry> lists = new LinkedHashMap<Long, StockEntry>();
                for (Object item : param.items) {
                    PageRecord page = (PageRecord) item;
                    StockEntry entry = lists.get(page.timestamp);
                    if (entry == null) {
                        entry = new StockEntry();
                        entry.code = param.value;
                        entry.timestamp = page.timestamp;
                        // Sent as the online capture sends it: a competitor price list (Type 4) in
                        // the competitor's unit of price.
                        entry.count = 4;
                        entry.source = new CompetitorSiteDao(activity).findBySiteName(param.value, param.key).getUnitOfPrice();
                        lists.put(page.timestamp, entry);
                    }
                    ItemSnapshot snapshot = new ItemSnapshot();
                    snapshot.description = page.description;
                    snapshot.currency = page.currency;
                    snapshot.unitPrice = page.unitPrice;
                    snapshot.quantity = -1;
                    entry.items.add(snapshot);
                }
                for (StockEntry entry : lists.values()) {
                    new PriceRequest(AppState.getSiteDetails().getAccessToken(), entry, false,
                            AppState.getSiteDetails().getIdToken()).execute(activity);
                }
                // Reached only when no step above threw, so a failed grouping or send leaves this
                // competitor's pages cached for a later resend.
                PageCacheManager.getInstance(activity).removeItem(param.value);
            } catch (Exception e) {
                e.printStackTrace();
                sent = false;
            }
        }
        return sent;
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        // Only a BaseActivity has onResendResult; any other activity gets no report of the
        // outcome.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).onResendResult(sent);
        }
    }
}
