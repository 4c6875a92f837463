/*
 * HTTP request that serves as its own session and response parser. The constructor copies the
 * caller's headers and, when AppState has an ID token and a non-null auth state, adds ID-TOKEN and
 * countryCode headers. parseArray picks a ResponseParser method by requestType: 0 parses site
 * info, 1 parses types and 2 parses touch points. The single results for types 0 and 2 are wrapped
 * in one-element lists.
 */
package odata;

import android.content.Context;

import app.api2.JsonListParser;
import app.api2.JsonResponseParser;
import app.core.AppState;
import app.core.Logger2;
import app.endpoint.HttpRequest;
import model.ResultHolder;
import net.openid.appauth.AuthState;
import app.http.HttpHeader;
import survey.parser.ResponseParser;
import app.site.SiteListResult;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ODataRequest extends HttpRequest implements JsonResponseParser, JsonListParser {

    private final Context appContext;
    private final int requestType;

    public ODataRequest(int httpMethod, String endPoint, ArrayList headers, Context context, int requestType) {
        this.method = httpMethod;
        this.url = endPoint;
        // The headers go into a new list, so adding the auth headers does not change the list the
        // caller passed in.
        this.extraHeaders = new ArrayList<HttpHeader>();
        this.extraHeaders.addAll(headers);
        // Both the flag and a non-null auth state are needed before any auth header is added.
        if (AppState.hasIdToken) {
            AuthState authState = AppState.authState;
            if (authState != null) {
                this.extraHeaders.add(new HttpHeader("ID-TOKEN", authState.getIdToken()));
                this.extraHeaders.add(new HttpHeader("countryCode", AppState.countryCode));
            }
        }
        this.appContext = context;
        this.requestType = requestType;

        session = this;
        parser = this;
    }

    @Override
    public String getToken() {
        return null;
    }

    @Override
    public ArrayList parseArray2(String data) {
        return null;
    }

    @Override
    public ArrayList parseArray(String rawResponseData) throws JSONException {
        // Type 0 with null data returns an empty list, while types 1 and 2 with null data, and any
        // other type, fall through to null. Malformed JSON throws JSONException to the caller.
        if (requestType == 0) {
            if (rawResponseData != null) {
                Logger2.d("ODataTest", rawResponseData);
                JSONObject jsonObject = new JSONObject(rawResponseData);
                ResultHolder dsm = ResponseParser.parseSiteInfo(appContext, jsonObject);
                ArrayList parsedList = new ArrayList();
                parsedList.add(dsm);
                return parsedList;
            } else {
                return new ArrayList();
            }
        } else if (requestType == 1) {
            if (rawResponseData != null) {
                Logger2.d("ODataTest", rawResponseData);
                JSONObject jsonObject = new JSONObject(rawResponseData);
                // The parser's list is returned directly, with no wrapping.
                return ResponseParser.parseTypes(appContext, jsonObject);
            }
        } else if (requestType == 2) {
            if (rawResponseData != null) {
                Logger2.d("ODataTest", rawResponseData);
                JSONObject jsonObject = new JSONObject(rawResponseData);
                SiteListResult dsm = ResponseParser.parseTouchPoints(appContext, jsonObject);
                ArrayList parsedList = new ArrayList();
                parsedList.add(dsm);
                return parsedList;
            }
        }
        return null;
    }

    @Override
    public void handleResult() {

    }
}
