/*
 * Joins a preference-derived base address, a fixed service suffix and a stored endpoint path into
 * one URL.
 */
package app.endpoint;

import app.config.PreferenceStore;

public class ServiceUrl {
    String path;
    public void setPath(EndpointPath path) {
        this.path = path.getPath();
    }
    public String getBaseUrl() {
        return PreferenceStore.getInstance().getApiBaseUrl()+"/RetailRSMA/RSMAWcfDataService.svc";
    }

    /**
     * Call setPath first; until then path is null and the text "null" is appended.
     */
    public String getFullUrl() {
        return getBaseUrl() + path;
    }
}
