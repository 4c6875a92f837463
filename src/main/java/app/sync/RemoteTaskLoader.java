/*
 * Fetches or submits site event data through SiteEventRequest. Each call sends a Token header
 * taken from AppState's site details. The type field chooses what load fetches, and save always
 * sends a SUBMIT request built from a LoaderResult's items.
 */
package app.sync;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

import app.core.AppState;
import app.http.HttpHeader;
import app.site.source.OfferRetrievable;
import app.site.source.SiteDataSource;
import app.wellerel.SiteEventRequest;
import errors.ServiceException;

public class RemoteTaskLoader implements SiteDataSource {
    public Context context;
    public String siteId;
    public SiteEventRequest.RequestType type;

    /**
     * Context and siteId stay null with this constructor.
     */
    public RemoteTaskLoader() {
        type = SiteEventRequest.RequestType.SUBMIT;
    }

    /**
     * type stays null here, so load sends nothing until a fetch type is assigned.
     */
    public RemoteTaskLoader(Context ctx, String site) {
        this.context = ctx;
        this.siteId=site;
    }

    @Override
    public void setFallback(SiteDataSource fallback) {

    }

    @Override
    public OfferRetrievable load(Context ctx) throws IOException, JSONException, ServiceException {
        // The result is built from the stored context and siteId, is never passed to the request,
        // and so comes back with empty data.
        LoaderResult result = new LoaderResult(context, siteId);

        ArrayList<HttpHeader> headers = new ArrayList<HttpHeader>();
        headers.add(new HttpHeader("Token", AppState.getSiteDetails().getToken()));

        SiteEventRequest request = new SiteEventRequest(headers, siteId, context);
        // Only REQ_GET_TANKS and REQ_SITE_EVENTS issue a request; any other type returns the empty
        // result.
        if (type== SiteEventRequest.RequestType.REQ_GET_TANKS) {
            request.requestType = SiteEventRequest.RequestType.REQ_GET_TANKS;
            // requestType is set before handleResult, so handleResult sees the chosen type before
            // fetchList runs with the ctx argument.
            request.handleResult();
            request.fetchList(ctx);
        } else if (type== SiteEventRequest.RequestType.REQ_SITE_EVENTS) {
            request.requestType = SiteEventRequest.RequestType.REQ_SITE_EVENTS;
            request.handleResult();
            request.fetchList(ctx);
        }

        return result;
    }

    @Override
    public void save(OfferRetrievable item, Context context) throws IOException, JSONException, ServiceException {
        // The stored type is overwritten, so a later load on this object sends no request.
        type= SiteEventRequest.RequestType.SUBMIT;

        ArrayList<HttpHeader> headers = new ArrayList<HttpHeader>();
        headers.add(new HttpHeader("Token", AppState.getSiteDetails().getToken()));

        // item must be a LoaderResult, otherwise the cast throws ClassCastException. The request
        // gets this loader's stored context, while execute gets the context argument.
        SiteEventRequest request = new SiteEventRequest(headers, ((LoaderResult)item).items , this.context);
        request.requestType = this.type;
        request.busy= true;
        request.handleResult();
        request.execute(context);
    }
}
