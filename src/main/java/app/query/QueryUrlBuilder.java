/*
 * Joins the stored base API URL with the path and query of the UrlBuilder given through
 * setBuilder.
 */
package app.query;

import app.config.PreferenceStore;
import app.http.UrlBuilder;

/**
 * Turns a resource path and query (from a UrlBuilder such as ODataQueryBuilder) into the full
 * request URL on the backend's base API URL.
 */
public class QueryUrlBuilder {

    private UrlBuilder builder;

    public void setBuilder(UrlBuilder builder) {
        this.builder = builder;
    }

    public String toUrl() {
        // setBuilder must be called first. The two parts are joined with no separator added.
        return PreferenceStore.getInstance().getBaseApiUrl() + builder.getUrl();
    }
}
