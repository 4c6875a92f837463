/*
 * Reads a site's stock tank data from the local DAO and returns it wrapped in a LoaderResult,
 * which is the data source's cached path.
 */
package app.sync;

import android.content.Context;

import app.data.TankEventDao;
import app.site.source.OfferRetrievable;
import app.site.source.SiteDataSource;

import java.util.LinkedHashMap;

public class CachedLoader implements SiteDataSource {
    public Context context;
    public String key;
    SiteDataSource delegate;

    public CachedLoader(Context ctx, String key) {
        this.context = ctx;
        this.key=key;
    }
    @Override
    public OfferRetrievable load(Context ctx) {
        // Uses the context from the constructor; the ctx argument is ignored.
        TankEventDao dao = new TankEventDao(context);
        LinkedHashMap data = dao.getStockTanks(key);
        LoaderResult result = new LoaderResult(context, key);
        // When the DAO returns null, the result keeps its empty map.
        if (data!=null) {
            result.data.clear();
            result.data.putAll(data);
        }

        return result;
    }



    @Override
    public void setFallback(SiteDataSource fallback) {
            this.delegate = fallback;
    }

    @Override
    public void save(OfferRetrievable item, Context ctx) {

    }
}
