package app.pelrario;

import android.content.Context;

import app.api2.ApiRequest;
import app.config.PreferenceStore;
import app.config3.AppConfig;
import app.core.ApiEndpoints;
import app.core.AppState;
import app.error.ServiceException;
import app.http.HttpHeader;
import app.request.JsonApiRequest;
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

        // siteId is inserted into the filter without escaping; a quote in it changes the query.
        String url = PreferenceStore.getInstance().getApiBaseUrl() + "/RSMA_combined2_view?$filter=site_id eq '" + siteId + "' and (thetype eq 'STOCK' or thetype eq 'DELIVERY' )&$format=json&" + PreferenceStore.getInstance().getApiKeyParam();
        return url;
    }

    @Override
    public void setFallback(SiteDataSource fallback) {
        // Outside live mode the fallback is dropped, so next stays null.
        if (AppState.isLiveMode) {
            this.next = fallback;
        }
    }

    @Override
    public OfferRetrievable load(Context context) {

        String url;
        // When paused, the cloud stock-delivery path is used instead of the filtered view.
        if(AppState.isPaused) {
            url = AppConfig.protocol + PreferenceStore.getInstance().getCloudUrl(MyApplication.getInstance().getCloudKey()) + ApiEndpoints.pelraRioPath;
        }
        else {
            url = buildUrl(this.context, data.siteId);
        }
        ArrayList<HttpHeader> meta = new ArrayList<HttpHeader>();
        meta.add(new HttpHeader("Token", AppState.getSiteDetails().getToken()));
        ApiRequest request = new JsonApiRequest(3, "application/json", meta,null,this.context, url);
        try {
            // Overwrites stockItems on the shared snapshot, which is also the object returned.
            data.stockItems = request.fetchList(context);
        } catch (JSONException e) {
            e.printStackTrace();
            data.stockItems = new ArrayList<>();
        }
        return data;
    }

    @Override
    public void save(OfferRetrievable snapshot, Context context) throws IOException, JSONException, ServiceException {

        String url = PreferenceStore.getInstance().getApiBaseUrl()+"/PelraRio?"+PreferenceStore.getInstance().getApiKeyParam();
        ArrayList<HttpHeader> meta = new ArrayList<HttpHeader>();
        // Posts the site list set through setSites, not the snapshot argument.
        JsonApiRequest request = new JsonApiRequest(1, "application/json", meta,this.data.getSites(), this.context, url);
        request.execute(context);
    }
}
