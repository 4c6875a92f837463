/*
 * Holds one site's data, metadata and item list. It fills data from either the cached or the
 * remote loader and submits items through the remote loader. Callers set requestType and
 * setFromCache before calling load. Then load copies the chosen loader's data map into a new map
 * on this object.
 */
package app.sync;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;

import app.site.source.OfferRetrievable;
import app.wellerel.SiteEventRequest;
import errors.ServiceException;

public class LoaderResult implements OfferRetrievable {
    public SiteEventRequest.RequestType requestType;
    public LinkedHashMap data;
    public String siteId;
    public LinkedHashMap metadata;
    public ArrayList items;
    private Context context;

    private RemoteTaskLoader remoteLoader;
    private CachedLoader cacheLoader;
    private boolean fromCache;

    /**
     * The loaders built here are replaced by new ones inside load and submit.
     */
    public LoaderResult(Context ctx, String siteId) {
        this(ctx);
        this.siteId = siteId;
        this.remoteLoader = new RemoteTaskLoader(ctx, siteId);
        this.cacheLoader = new CachedLoader(ctx, siteId);
        this.items = new ArrayList();
    }

    /**
     * This constructor leaves siteId null and creates no loaders.
     */
    public LoaderResult(Context ctx) {
        this.context = ctx;
        data = new LinkedHashMap<>();
        metadata = new LinkedHashMap<>();
        items= new ArrayList();

}

    /** Load from the cache or from the remote source, depending on the fromCache flag. */
    public void load() throws IOException, JSONException, ServiceException {
        // fromCache defaults to false, so load takes the remote path unless setFromCache(true) was
        // called.
        if (fromCache) {
            this.cacheLoader = new CachedLoader(this.context, siteId);
            LoaderResult local = (LoaderResult) cacheLoader.load(context);

            // data is replaced, not cleared, so code still holding the old map does not see the
            // new entries.
            this.data = new LinkedHashMap();
            this.data.putAll(local.data);
        } else {
            this.remoteLoader = new RemoteTaskLoader(this.context, this.siteId);
            // A requestType other than the two fetch types makes the remote loader send no
            // request.
            remoteLoader.type=this.requestType;
            LoaderResult local = (LoaderResult) remoteLoader.load(context);
            this.data = new LinkedHashMap();
            this.data.putAll(local.data);
        }
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    /** Submit results to API. */
    public void submit() throws IOException, JSONException, ServiceException {
        // This loader has no context or siteId of its own; save receives this object's context as
        // its argument.
        this.remoteLoader = new RemoteTaskLoader();

        remoteLoader.save(this,context);
    }
}
