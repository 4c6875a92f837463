/*
 * Builds the form-encoded requests that sign a user in or refresh a token, and the request that
 * loads the user's details, and parses their JSON replies. The constructor that runs sets the URL,
 * method code and headers. getToken then builds the body from refreshMode, version and the stored
 * username and password. The token reply goes through parseArray2, which stores the access and
 * refresh tokens in fields and in credentials. parseArray then replaces credentials with the
 * parsed user and copies those two fields back onto it, so it relies on them having been set first
 * on the same object.
 */
package app.auth2;

import android.net.Uri;
import app.api2.JsonListParser;
import app.api2.JsonResponseParser;
import app.config.PreferenceStore;
import app.config3.AppConfig;
import app.core.ApiEndpoints;
import app.core.AppState;
import app.http.HttpHeader;
import app.endpoint.HttpRequest;
import app.parser.UserParser;
import app.sitedetails.SiteDetails;
import com.cynovia.sitibv.retailsitemanager.MyApplication;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends HttpRequest implements JsonResponseParser, JsonListParser {
    public String accessToken;
    public String tokenType;
    public String expiresIn;
    public String refreshToken;
    String version;

    public SiteDetails credentials;
    /**
     * Filled by parseArray with the sites UserParser lists as assigned; null until then.
     */
    public ArrayList parsedTokens;
    /**
     * Set only by the access-token-and-version constructor; it makes getToken send the refresh
     * grant instead of the password grant.
     */
    boolean refreshMode = false;

    public LoginRequest(SiteDetails siteDetails, String version) {
        // Only username and password are copied into a new SiteDetails, so tokens on the caller's
        // object are not carried over.
        this.credentials = new SiteDetails(siteDetails.getUsername(), siteDetails.getPassword());
        this.version = version;
        this.session = this;
        this.parser = this;


        // When AppState.isPaused is set, the token comes from the cloud host, built as protocol
        // plus the stored cloud URL plus the token path; otherwise it comes from the API URL's
        // /Token endpoint with the key parameter appended.
        if(AppState.isPaused){
            String baseUrl = AppConfig.protocol + PreferenceStore.getInstance().getCloudUrl(MyApplication.getInstance().getAppContext());
            url = baseUrl + ApiEndpoints.userTokenPath;
        }else {
            url = PreferenceStore.getInstance().getApiUrl() + "/Token?"
                    + PreferenceStore.getInstance().getApiKeyParam();
        }
        method = 1;
        contentType = "application/x-www-form-urlencoded";
        extraHeaders = new ArrayList();
        extraHeaders.add(new HttpHeader("Content-Type", "application/x-www-form-urlencoded"));
        // The ID token and country code are sent only when the flag is set and an auth state
        // exists; the null check keeps getIdToken from being called on null.
        if(AppState.hasIdToken && AppState.authState != null) {
            extraHeaders.add(new HttpHeader("ID-TOKEN", AppState.authState.getIdToken()));
            extraHeaders.add(new HttpHeader("countryCode", AppState.countryCode));
        }
        handleResult();
    }

    @Override
    public String getToken(){
        String token;
        if(refreshMode)
            token = "grant_type=refresh_token&scope=version:" + version + " Target:RSMA Actor:User";
        else {
            String username = credentials.getUsername();
            String password = credentials.getPassword();

            // appendQueryParameter percent-encodes each value, so username "ann" and version "4"
            // give
            // "?grant_type=password&username=ann&password=...&scope=version%3A4%20Target%3ARSMA%20Actor%3AUser";
            // the leading "?" is cut below to leave a bare form body.
            Uri uri = Uri.parse("").buildUpon()
                    .appendQueryParameter("grant_type", "password")
                    .appendQueryParameter("username", credentials.getUsername())
                    .appendQueryParameter("password", credentials.getPassword())
                    .appendQueryParameter("scope","version:" + version + " Target:RSMA Actor:User")
                    .build();

            token = uri.toString();
            if(token.startsWith("?"))
                token = token.substring(1);
        }

        return token;
    }

    @Override
    public ArrayList parseArray2(String jsonResponse) throws JSONException {
        ArrayList list = new ArrayList();

        JSONObject jsonObject = new JSONObject(jsonResponse);
        accessToken = jsonObject.optString("access_token");
        expiresIn = jsonObject.optString("expires_in");
        // optString returns "" for a missing key, except for refresh_token, which falls back to
        // the access token when the reply has none.
        refreshToken = jsonObject.optString("refresh_token", accessToken);
        tokenType = jsonObject.optString("token_type");

        credentials.setAccessToken(accessToken);
        credentials.refreshToken = refreshToken;
        list.add(accessToken);
        return list;
    }

    @Override
    public ArrayList parseArray(String jsonResponse) throws JSONException {
        UserParser parser = new UserParser();
        // The parsed user replaces credentials, and the tokens are re-applied below from the
        // fields; a field that is still unset is passed on as null.
        credentials = parser.parseUser(jsonResponse);
        parsedTokens = new ArrayList();
        parsedTokens.addAll(parser.assignedSites);
        credentials.refreshToken = refreshToken;
        credentials.setAccessToken(accessToken);
        ArrayList list = new ArrayList();
        list.add(credentials);
        return list;
    }

    @Override
    public void handleResult() {

    }

    public SiteDetails getCredentials(){
        return credentials;
    }

    /**
     * Refresh request: it always targets the API URL's /Token endpoint, whatever AppState.isPaused
     * says, and sends the given access token as a bearer header; that token is not stored in the
     * accessToken field.
     */
    public LoginRequest(String accessToken, String version) {
        refreshMode = true;
        this.credentials = new SiteDetails();
        this.version = version;
        this.session = this;
        this.parser = this;
        url = PreferenceStore.getInstance().getApiUrl() + "/Token?"
                + PreferenceStore.getInstance().getApiKeyParam();
        method = 1;
        contentType = "application/x-www-form-urlencoded";
        extraHeaders = new ArrayList();
        extraHeaders.add(new HttpHeader("Content-Type", "application/x-www-form-urlencoded"));
        extraHeaders.add(new HttpHeader("Authorization", "Bearer " + accessToken));
        if(AppState.hasIdToken && AppState.authState != null) {
            extraHeaders.add(new HttpHeader("ID-TOKEN", AppState.authState.getIdToken()));
            extraHeaders.add(new HttpHeader("countryCode", AppState.countryCode));
        }
        handleResult();
    }

    /**
     * Loads the signed-in user's details with the given token; outside cloud mode it uses method
     * code 3 and a JSON content type, unlike the form posts above.
     */
    public LoginRequest(String accessToken) {
        this.credentials = new SiteDetails();
        this.session = this;
        this.parser = this;

        // In cloud mode only the URL is set; method, content type, extraHeaders and accessToken keep
        // their inherited values.
        if(AppState.isPaused) {

            String baseUrl = AppConfig.protocol + PreferenceStore.getInstance().getCloudUrl(MyApplication.getInstance().getAppContext());
            url = baseUrl + ApiEndpoints.rsmaUserContextPath;

        }
        else {
            url = PreferenceStore.getInstance().getBaseApiUrl() + "/Users?"
                    + PreferenceStore.getInstance().getApiKeyParam();
            method = 3;
            contentType = "application/json";
            // Stored here so parseArray can copy it onto the parsed user even when no token reply
            // was parsed.
            this.accessToken = accessToken;
            extraHeaders = new ArrayList();
            extraHeaders.add(new HttpHeader("Content-Type", contentType));
            extraHeaders.add(new HttpHeader("Authorization", "Bearer " + accessToken));
            if (AppState.hasIdToken && AppState.authState != null) {
                extraHeaders.add(new HttpHeader("ID-TOKEN", AppState.authState.getIdToken()));
                extraHeaders.add(new HttpHeader("countryCode", AppState.countryCode));
            }
        }
        handleResult();
    }

}
