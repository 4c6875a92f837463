/*
 * Reads a site's stock and delivery events over HTTP into the shared snapshot and sends its
 * selected list back. load replaces data.stockItems and returns that same snapshot, which
 * MutableSiteSnapshot.fetch relies on to skip merging. A failed request leaves an empty list
 * instead of throwing. AppState.isPaused picks the URL: a cloud path while paused, otherwise a
 * query filtered by site id.
 */
package app.pelrario;

import android.content.Context;

import app.api2.ApiRequest;
import app.config.PreferenceStore;
import app.config3.AppConfig;
import app.core.ApiEndpoints;
import app.core.AppState;
import errors.ServiceException;
import app.http.HttpHeader;
import app.wellerel.DuplicateRequest;
import app.site.source.OfferRetrievable;
import app.site.source.SiteDataSource;

import com.cynovia.sitibv.retailsitemanager.MyApplication;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class RemoteSiteDataSource implements SiteDataSource {
    private MutableSiteSnapshot data;
    private Context context;
    protected SiteDataSource next;
    public RemoteSiteDataSource(Context context, MutableSiteSnapshot data) {
        this.context = context;
        this.data = data;
    }
    private String buildUrl(Context context, String siteId) {

        // Asks the server for the snapshot's site id and only STOCK and DELIVERY rows; the context
        // argument is not used.
        String url = PreferenceStore.getInstance().getBaseApiUrl() + "/RSMA_combined2_view?$filter=site_id eq '" + siteId + "' and (thetype eq 'STOCK' or thetype eq 'DELIVERY' )&$format=json&" + PreferenceStore.getInstance().getApiKeyParam();
        return url;
    }

    @Override
    public void setFallback(SiteDataSource fallback) {
        // While paused the fallback is not stored, and next keeps its earlier value.
        if (!AppState.isPaused) {
            this.next = fallback;
        }
    }

    @Override
    public OfferRetrievable load(Context context) {

        String url;
        if(AppState.isPaused) {
            url = AppConfig.protocol + PreferenceStore.getInstance().getCloudUrl(MyApplication.getInstance().getEnvironment()) + ApiEndpoints.pelraRioPath;
        }
        else {
            url = buildUrl(this.context, data.siteId);
        }
        ArrayList<HttpHeader> meta = new ArrayList<HttpHeader>();
        // The Token header comes from the current site details in AppState, not from the snapshot.
        meta.add(new HttpHeader("Token", AppState.getSiteDetails().getToken()));
        ApiRequest request = new DuplicateRequest(3, "application/json", meta,null,this.context, url);
        try {
            // Replaces stockItems rather than appending; deliveries and categories stay as they
            // were. Any exception is caught, so callers see an empty list instead of an error.
            data.stockItems = request.fetchList(context);
        } catch (Exception e) {
            e.printStackTrace();
            data.stockItems = new ArrayList<>();
        }
        return data;
    }

    @Override
    public void save(OfferRetrievable snapshot, Context context) throws IOException, JSONException, ServiceException {

        String url = PreferenceStore.getInstance().getBaseApiUrl()+"/PelraRio?"+PreferenceStore.getInstance().getApiKeyParam();
        ArrayList<HttpHeader> meta = new ArrayList<HttpHeader>();
        // Sends the snapshot's selected list from getSites, not the snapshot argument, with an
        // empty header list.
        DuplicateRequest request = new DuplicateRequest(1, "application/json", meta,this.data.getSites(), this.context, url);
        request.execute(context);
    }
}
