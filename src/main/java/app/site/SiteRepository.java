/*
 * Lazily created singleton that loads site data either from a remote text endpoint or through
 * OData requests, chosen by AppState.isPaused. When paused, each load method fetches JSON text
 * from the protocol, the environment's cloud URL and an endpoint path. It logs that text and hands
 * the parsed JSONObject to a ResponseParser method. Otherwise it calls one of three fetch methods.
 * Each builds an OData path and query options, wraps them in a URL, appends the API key parameter,
 * sends a Token header and returns the request's fetchList result. The fetch methods pass
 * different last constructor arguments (0, 1, 2) to ODataRequest.
 */
package app.site;

import android.content.Context;

import app.config.PreferenceStore;
import app.config.RemoteConfigFetcher;
import app.config2.LocalizationUtils;
import app.config3.AppConfig;
import app.core.ApiEndpoints;
import app.core.AppState;
import app.core.Logger2;
import model.ResultHolder;
import odata.ODataQueryBuilder;
import odata.ODataRequest;
import survey.parser.ResponseParser;
import app.http.HttpHeader;
import app.query.QueryUrlBuilder;

import com.cynovia.sitibv.retailsitemanager.MyApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteRepository {


   private static SiteRepository instance;

    private SiteRepository() {}

    public static SiteRepository getInstance() {
        if (instance == null) {
            instance = new SiteRepository();
        }
        return instance;
    }




    /**
     * Queries Sites with the NPS expansion and a SiteId filter. For example, the id O'Neil gives
     * the filter SiteId  eq 'O''Neil', and a null id becomes the text null through String.valueOf.
     */
    public ArrayList fetchSiteRecords(String siteId, Context context) {
        ODataQueryBuilder builder = new ODataQueryBuilder();

        HashMap paths = new HashMap();
        // Sites gets an empty value here; the site is chosen by the filter instead.
        paths.put("Sites", "");
        builder.buildPath(paths);

        HashMap filters = new HashMap();
        filters.put("expand", "NPS");
        // Single quotes are doubled so the id stays inside the OData string literal
        filters.put("filter", "SiteId  eq '" + String.valueOf(siteId).replace("'", "''") + "'");

        builder.buildQueryOptions(filters);

        QueryUrlBuilder urlBuilder = new QueryUrlBuilder();
        urlBuilder.setBuilder(builder);

        ArrayList headers = new ArrayList();
        // AppState.getSiteDetails() must be non-null here, or reading the token throws
        // NullPointerException.
        headers.add(new HttpHeader("Token", AppState.getSiteDetails().getToken()));
        headers.add(new HttpHeader("content_type", "application/json"));

        ODataRequest request = new ODataRequest(3, "application/json", headers, context, 0);
        // The API key parameter is joined with '&' after the query options built above.
        request.setUrl(urlBuilder.toUrl() + "&" + PreferenceStore.getInstance().getApiKeyParam());

        return request.fetchList(context);
    }

    /**
     * When paused, this returns the parsed site info, or an empty ResultHolder when the text is
     * null. Otherwise it returns the first OData site record.
     */
    public ResultHolder loadSiteDetails(Context context, String siteName) throws IOException, JSONException {
        ResultHolder result;
        if (AppState.isPaused) {
            String json = RemoteConfigFetcher.fetchText(
                    AppConfig.protocol +
                        PreferenceStore.getInstance().getCloudUrl(MyApplication.getInstance().getEnvironment()) +
                        ApiEndpoints.sitesNpsPath
            );
            Logger2.log("Diagnostic", json);
            // Starts as an empty holder, so a null response still yields a non-null result.
            result = new ResultHolder();
            if (json != null) {
                JSONObject jsonObj = new JSONObject(json);
                result = ResponseParser.parseSiteInfo(context, jsonObj);
            }
        } else {
            ArrayList list = fetchSiteRecords(siteName, context);
            // Casts the first record to ResultHolder; an empty list throws
            // IndexOutOfBoundsException here.
            return (ResultHolder) list.get(0);
        }
        return result;
    }

    /**
     * Starts from an empty result with an empty items list. It replaces that result only when the
     * paused-mode text is non-null or the OData call returns at least one record.
     */
    public SiteListResult loadQuestionSet(Context context, String siteName, int typeId, int subTypeId) throws IOException, JSONException {
        SiteListResult listResult = new SiteListResult();
        listResult.items = new ArrayList();

        if (AppState.isPaused) {
            String url = AppConfig.protocol +
                    PreferenceStore.getInstance().getCloudUrl(MyApplication.getInstance().getEnvironment()) +
                    ApiEndpoints.subtypeTouchPointsPath;

            String response = RemoteConfigFetcher.fetchText(url);
            // The null check comes before logging and parsing, so a null response keeps the empty
            // result.
            if (response != null) {
                Logger2.log("Diagnostic", response);
                JSONObject jsonObject = new JSONObject(response);
                listResult = ResponseParser.parseTouchPoints(context, jsonObject);
            }
        } else {
            // The context's language name is passed as the locale, which fetchQuestions parses as
            // an integer.
            ArrayList records = fetchQuestions(siteName, typeId, subTypeId, LocalizationUtils.getLanguageName(context), context);
            // Guards against both a null list and an empty one, in which case the empty result is
            // kept.
            if (records != null && records.size() > 0) {
                listResult = (SiteListResult) records.get(0);
            }
        }

        return listResult;
    }

    /**
     * Builds a path through Sites, Types and SubTypes down to TouchPoints, with the Questions
     * expansion and an LCID filter. locale must be a decimal integer string: for example, "1033"
     * gives LCID eq 1033, while a non-numeric or null value throws NumberFormatException.
     */
    public ArrayList fetchQuestions(String siteName, int typeId, int subTypeId, String locale, Context context) {
        ODataQueryBuilder builder = new ODataQueryBuilder();

        HashMap paths = new HashMap();
        paths.put("Sites", siteName);
        paths.put("Types", "" + typeId);
        paths.put("SubTypes", "" + subTypeId);
        paths.put("TouchPoints", "");
        builder.buildPath(paths);

        HashMap filters = new HashMap();
        filters.put("expand", "Questions");
        filters.put("filter", "LCID eq " + Integer.parseInt(locale));

        builder.buildQueryOptions(filters);

        QueryUrlBuilder urlBuilder = new QueryUrlBuilder();
        urlBuilder.setBuilder(builder);

        ArrayList headers = new ArrayList();
        headers.add(new HttpHeader("Token", AppState.getSiteDetails().getToken()));
        headers.add(new HttpHeader("content_type", "application/json"));

        ODataRequest request = new ODataRequest(3, "application/json", headers, context, 2);
        request.setUrl(urlBuilder.toUrl() + "&" + PreferenceStore.getInstance().getApiKeyParam());

        return request.fetchList(context);
    }

    /**
     * Returns the parsed types from the remote text when paused, or else the OData sub-type list
     * for the site in the context's language.
     */
    public ArrayList loadSubTypes(Context context, String siteName) throws IOException, JSONException {
        ArrayList subTypes;
        if (AppState.isPaused) {
            String json = RemoteConfigFetcher.fetchText(
                    AppConfig.protocol +
                        PreferenceStore.getInstance().getCloudUrl(MyApplication.getInstance().getEnvironment()) +
                        ApiEndpoints.siteTypeSubTypesPath
            );
            Logger2.log("Diagnostic", json);
            // A JSONException from malformed text propagates to the caller, as the signature
            // declares.
            subTypes = ResponseParser.parseTypes(context, new JSONObject(json));
        } else {
            subTypes = fetchSubTypes(siteName, LocalizationUtils.getLanguageName(context), context);
        }
        return subTypes;
    }

    /**
     * Lists the site's Types with SubTypes expanded, filtered by the integer LCID parsed from
     * locale. The header, URL and API key steps match the other fetch methods.
     */
    public ArrayList fetchSubTypes(String siteName, String locale, Context context) {
        ODataQueryBuilder builder = new ODataQueryBuilder();

        HashMap paths = new HashMap();
        paths.put("Sites", siteName);
        paths.put("Types", "");
        builder.buildPath(paths);

        HashMap options = new HashMap();
        options.put("expand", "SubTypes");
        options.put("filter", "LCID eq " + Integer.parseInt(locale));
        builder.buildQueryOptions(options);

        QueryUrlBuilder urlBuilder = new QueryUrlBuilder();
        urlBuilder.setBuilder(builder);

        ArrayList headers = new ArrayList();
        headers.add(new HttpHeader("Token", AppState.getSiteDetails().getToken()));
        headers.add(new HttpHeader("content_type", "application/json"));

        ODataRequest request = new ODataRequest(3, "application/json", headers, context, 1);
        request.setUrl(urlBuilder.toUrl() + "&" + PreferenceStore.getInstance().getApiKeyParam());

        return request.fetchList(context);
    }
}
