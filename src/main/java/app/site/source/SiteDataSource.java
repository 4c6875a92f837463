/*
 * Contract for a site data store: load returns a snapshot, save writes one, and setFallback names
 * another source to delegate to.
 */
package app.site.source;

import android.content.Context;

import errors.ServiceException;

import java.io.IOException;

import org.json.JSONException;

public interface SiteDataSource {
    void setFallback(SiteDataSource fallback);

    OfferRetrievable load(Context context) throws IOException, JSONException, ServiceException;

    void save(OfferRetrievable offer, Context context) throws IOException, JSONException, ServiceException;
}
