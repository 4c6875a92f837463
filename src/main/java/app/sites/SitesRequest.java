/*
 * Each constructor fills the inherited url, headers, content type and method, and sets this object
 * as its own session and parser. While the app is paused, either constructor sets only a cloud
 * competitors-list URL and skips the headers and the context. Otherwise the request targets
 * /Sites, optionally filtered by ship-to codes, or one site's AssignedCompetitorSites filtered by
 * a ship-to, and then the API key parameter is appended. competitorMode is fixed by whichever
 * constructor ran and decides how parseArray reads the reply.
 */
package app.sites;

import android.content.Context;

import app.api2.ApiRequest;
import app.api2.JsonListParser;
import app.api2.JsonResponseParser;
import app.config.PreferenceStore;
import app.config3.AppConfig;
import app.core.ApiEndpoints;
import app.core.AppState;
import app.http.HttpHeader;
import app.sales.SalesDataParser;

import com.cynovia.sitibv.retailsitemanager.MyApplication;

import java.util.ArrayList;

import net.openid.appauth.AuthState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET request for sites, or for the competitor sites assigned to a site.
 */
public class SitesRequest extends ApiRequest implements JsonResponseParser, JsonListParser {

    /**
     * Assigned only on the non-paused path; it stays null while the app is paused.
     */
    Context context;
    //true - competitors
    //false - sites
    private boolean competitorMode = false;

    public SitesRequest(String token, Context context, ArrayList shipToCodes)    {

        if(AppState.isPaused) {
            url = AppConfig.protocol + PreferenceStore.getInstance().getCloudUrl(MyApplication.getInstance().getEnvironment()) + ApiEndpoints.competitorsListPath;
        } else {


        ArrayList<HttpHeader> headers = new ArrayList<>();
        headers.add(new HttpHeader("Authorization", "Bearer " + token));
        url = PreferenceStore.getInstance().getBaseApiUrl() + "/Sites";

            if(shipToCodes != null && shipToCodes.size() > 0) {
                // Codes are joined with "or". For A and O'B the query becomes ?&$filter=ShipTo eq
                // 'A' or ShipTo eq 'O''B'& followed by the API key parameter.
                url = url+ "?&$filter=";
                for (int i = 0; i < shipToCodes.size(); i++) {
                    url = url+ "ShipTo eq '" + escapeLiteral((String) shipToCodes.get(i)) + "'";
                    if (i < shipToCodes.size()-1){
                        url = url+ " or ";
                    }
                }
                url += "&";
            } else {
                url += "?";
            }

        url += PreferenceStore.getInstance().getApiKeyParam();
        headers.add(new HttpHeader("Content-Type","application/json"));
        method = 3;

        contentType = "application/json";

        // extraHeaders is recreated here, so Authorization and Content-Type come first and the
        // optional token headers follow.
        extraHeaders = new ArrayList<>();
        extraHeaders.addAll(headers);

        // ID-TOKEN and countryCode are added only when an id token is flagged and an AuthState is
        // present.
        if (AppState.hasIdToken) {
            AuthState auth = AppState.authState;
            if (auth != null) {
                extraHeaders.add(new HttpHeader("ID-TOKEN", auth.getIdToken()));
                extraHeaders.add(new HttpHeader("countryCode", AppState.countryCode));
            }
        }

            this.context = context;
        }
        session = this;
        parser = this;
        competitorMode = false;
    }



    public SitesRequest(String token, Context context, String siteId, String shipTo)    {
        if(AppState.isPaused) {
            url = AppConfig.protocol + PreferenceStore.getInstance().getCloudUrl(MyApplication.getInstance().getEnvironment()) + ApiEndpoints.competitorsListPath;
        } else {
            ArrayList<HttpHeader> headers = new ArrayList<>();
            headers.add(new HttpHeader("Authorization", "Bearer " + token));
            url = PreferenceStore.getInstance().getBaseApiUrl() + "/Sites('" + escapeLiteral(siteId) + "')/AssignedCompetitorSites";

            // The ShipTo filter is added whenever siteId is non-empty. Without it, the query goes
            // straight to the API key parameter.
            if(siteId != null  && !siteId.equals("")) {
                url = url + "?$filter=ShipTo eq '" + escapeLiteral(shipTo) + "'";
                url+= "&";
            } else {
                url += "?";
            }

            url += PreferenceStore.getInstance().getApiKeyParam();
            headers.add(new HttpHeader("Content-Type", "application/json"));
            method = 3;

            contentType = "application/json";

            extraHeaders = new ArrayList<>();
            extraHeaders.addAll(headers);

            if (AppState.hasIdToken) {
                AuthState auth = AppState.authState;
                if (auth != null) {
                    extraHeaders.add(new HttpHeader("ID-TOKEN", auth.getIdToken()));
                    extraHeaders.add(new HttpHeader("countryCode", AppState.countryCode));
                }
            }

            this.context = context;
        }
        session = this;
        parser = this;
        competitorMode = true;
    }

    // Single quotes inside OData string literals are escaped by doubling them
    private static String escapeLiteral(String value) {
        // null passes through unchanged, and O'Brien becomes O''Brien.
        return value == null ? null : value.replace("'", "''");
    }

    /** The method and url are fixed by the constructors, so there is nothing to choose here. */
    @Override
    public void handleResult() {
    }

    @Override
    public String getToken() {
        return null;
    }

    @Override
    public ArrayList parseArray2(String response) {
        return null;
    }

    @Override
    public ArrayList parseArray(String response) throws JSONException {
        ArrayList sites = new ArrayList<>();

        // A null response gives an empty list. Otherwise, the ship-to-list constructor's mode
        // calls parseCompetitorSites and the site-id constructor's mode calls parseCustomers.
        if(response != null) {
            JSONObject jsonObject = new JSONObject(response);

            if (!competitorMode) {
                sites = SalesDataParser.parseCompetitorSites(jsonObject);
            } else {
                sites = SalesDataParser.parseCustomers(jsonObject);
            }
        }

        return sites;
    }
}
