/*
 * Builds an API request for one site and parses its JSON reply into a list of sites. When
 * AppState.isPaused is set, the request targets the cloud sites path and sends no extra headers.
 * Otherwise it selects the site's ShipTo and Products, sends bearer and content-type headers, and
 * may add ID-token headers. The object acts as its own session and parser, so the request
 * machinery calls back into parseArray.
 */
package app.site2;

import android.content.Context;

import com.cynovia.sitibv.retailsitemanager.MyApplication;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.api2.ApiRequest;
import app.api2.JsonListParser;
import app.api2.JsonResponseParser;
import app.config.PreferenceStore;
import app.config3.AppConfig;
import app.core.ApiEndpoints;
import app.core.AppState;
import app.http.HttpHeader;
import app.site.parser.SiteParser;

public class SiteRequest extends ApiRequest implements JsonResponseParser, JsonListParser {
    boolean parseResponse=false;
    boolean loaded=false;
    private Context appContext;

    public SiteRequest(Context ctx, String token, String siteId) {

        // In this branch parseResponse stays false and appContext stays null, so parseArray
        // returns an empty list.
        if (AppState.isPaused) {
            this.url = AppConfig.protocol + PreferenceStore.getInstance().getCloudUrl(MyApplication.getInstance().getEnvironment()) +  ApiEndpoints.sitesWithoutCompetitorsPath;
        } else {
            ArrayList<HttpHeader> headers = new ArrayList<HttpHeader>();
            headers.add(new HttpHeader("Authorization", "Bearer " + token));

            // Single quotes inside the OData key literal are escaped by doubling them
            String url = PreferenceStore.getInstance().getBaseApiUrl() + "/Sites('" + String.valueOf(siteId).replace("'", "''") + "')?$select=ShipTo,Products";
            parseResponse = true;
            // The key is joined with "&" because the URL already holds a "?" query.
            url += "&" + PreferenceStore.getInstance().getApiKeyParam();
            headers.add(new HttpHeader("Content-Type", "application/json"));
            this.url = url;
            this.method = 3;
            this.contentType = "application/json";
            this.extraHeaders = new ArrayList<>();

            // Headers go into a freshly created list, so any previous extraHeaders are dropped.
            this.extraHeaders.addAll(headers);
            // Both headers are added only when the id-token flag is set and an auth state exists.
            if (AppState.hasIdToken && AppState.authState != null) {
                this.extraHeaders.add(new HttpHeader("ID-TOKEN", AppState.authState.getIdToken()));
                this.extraHeaders.add(new HttpHeader("countryCode", AppState.countryCode));
            }
            this.appContext = ctx;
        }
        // Both branches set these, so the request always parses through this object.
        this.session = this;
        this.parser = this;
    }

    /** The method and url are fixed by the constructor, so there is nothing to choose here. */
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

    /**
     * A null response gives an empty list. A body that is not a JSON object throws JSONException.
     */
    @Override
    public ArrayList parseArray(String response) throws JSONException {
        ArrayList sites = new ArrayList();

        if (response != null) {
            JSONObject jsonObject = new JSONObject(response);

            if(parseResponse) {
                sites = SiteParser.parseSites(appContext, jsonObject);
            }
        }

        return sites;
    }
}
