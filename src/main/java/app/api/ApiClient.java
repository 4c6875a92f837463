/*
 * Builds the HTTP calls of the offers service as ApiCall objects that carry the method, URL, body
 * and both timeouts; nothing is sent here. One client instance is shared, and getInstance with a
 * URL replaces it only when that URL differs. The inner Service reads the outer instance's URL and
 * timeouts for every call it builds, so all calls of one client use the same settings.
 */
package app.api;

import android.net.Uri;

import app.http.ApiCall;
import app.offerdata.OfferOptInRequest;
import app.offers2.OffersManager;

/**
 * Client of the offers bank service (the base URL is given by OffersManager). getService() gives
 * the service's calls; each returns an ApiCall to enqueue.
 */
public class ApiClient {
    private static ApiClient instance;

    private final String baseUrl;
    private final long connectTimeout;
    private final long readTimeout;
    private final Service service = new Service();

    private ApiClient(String baseUrl, long connectTimeout, long readTimeout) {
        this.baseUrl = baseUrl;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Only a different base URL makes a new client. A call with the same URL but other timeouts
     * gets the existing client, which keeps its old timeouts.
     */
    public static synchronized ApiClient getInstance(String baseUrl, long connectTimeout, long readTimeout) {
        if (instance == null || !instance.baseUrl.equals(baseUrl)) {
            instance = new ApiClient(baseUrl, connectTimeout, readTimeout);
        }
        return instance;
    }

    /** The offers bank client, as OffersManager sets it up. */
    public static ApiClient getInstance() {
        return OffersManager.getInstance().getApiClient();
    }

    public Service getService() {
        return service;
    }

    /**
     * The offers bank calls.
     */
    public class Service {

        /** GET offers?locale=&siteId= : the offers of one site, each with its state there. */
        public ApiCall getOffers(String locale, String siteId) {
            // The base URL must end with "/" because "offers" is appended directly. Uri encodes
            // the locale and site id as query values.
            return get(Uri.parse(baseUrl + "offers").buildUpon().appendQueryParameter("locale", locale)
                    .appendQueryParameter("siteId", siteId).build().toString());
        }

        /** GET offers/{offerKey}?locale= : one offer with its state at each of its sites. */
        public ApiCall getSiteOffers(String locale, String offerKey) {
            // appendPath percent-encodes the offer key as a single path segment.
            return get(Uri.parse(baseUrl + "offers").buildUpon().appendPath(offerKey)
                    .appendQueryParameter("locale", locale).build().toString());
        }

        /** POST offers/{offerId}/optin : the sites opted in and out of an offer. */
        public ApiCall optIn(OfferOptInRequest request) {
            // The offer id is joined into the path as it is, and the request's JSON becomes the
            // body.
            return new ApiCall("POST", baseUrl + "offers/" + request.getOfferId() + "/optin", request.toJson(), connectTimeout, readTimeout);
        }

        /**
         * Every GET has no body and uses the client's two timeouts.
         */
        private ApiCall get(String url) {
            return new ApiCall("GET", url, null, connectTimeout, readTimeout);
        }
    }
}
