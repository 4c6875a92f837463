/*
 * Requests a token either with the client-credentials grant or by posting a user credential with a
 * bearer token, depending on which constructor runs. Each constructor sets mode, URL, method code
 * 1 and headers. getToken builds the body from mode, and parseArray2 reads access_token from the
 * reply.
 */
package app.auth2;

import app.api2.JsonResponseParser;
import app.config.PreferenceStore;
import app.core.AppState;
import app.http.HttpHeader;
import app.endpoint.HttpRequest;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenRequest extends HttpRequest implements JsonResponseParser {

    private String credential;
    public String accessToken;
    /**
     * Defaults to client mode; only the two-argument constructor switches to user mode.
     */
    private int mode =MODE_CLIENT;

    private String clientId;

    public static int MODE_CLIENT = 1;
    public static int MODE_USER =2;


    /**
     * Client request to the API URL's /Token endpoint, with a form-encoded content type header.
     */
    public TokenRequest(String clientId) {
        this.clientId = clientId;
        extraHeaders = new ArrayList();
        extraHeaders.add(new HttpHeader("Content-Type", "application/x-www-form-urlencoded"));

        // The extra ID-TOKEN and countryCode extraHeaders are added only when OIDC is enabled and an
        // auth state exists.
        if(AppState.hasIdToken && AppState.authState != null) {
            extraHeaders.add(new HttpHeader("ID-TOKEN", AppState.authState.getIdToken()));
            extraHeaders.add(new HttpHeader("countryCode", AppState.countryCode));
        }

        url = PreferenceStore.getInstance().getApiUrl() + "/Token?"
                + PreferenceStore.getInstance().getApiKeyParam();
        method = 1;
        session = this;
    }

    /**
     * User request to the base API URL's /User endpoint; the body is JSON and the access token
     * goes in a bearer header.
     */
    public TokenRequest(String accessToken, String credential) {
        this.mode = MODE_USER;
        this.extraHeaders = new ArrayList();
        this.url = PreferenceStore.getInstance().getBaseApiUrl() + "/User?"
                + PreferenceStore.getInstance().getApiKeyParam();
        this.contentType = "application/json";
        this.accessToken = accessToken;
        this.credential = credential;
        extraHeaders.add(new HttpHeader( "Content-Type", "application/json"));
        extraHeaders.add(new HttpHeader("Authorization", "Bearer " + accessToken));

        if(AppState.hasIdToken && AppState.authState != null) {
            extraHeaders.add(new HttpHeader("ID-TOKEN", AppState.authState.getIdToken()));
            extraHeaders.add(new HttpHeader("countryCode", AppState.countryCode));
        }

        method = 1;
        session = this;
    }

    @Override
    public String getToken(){
        // In user mode the credential is wrapped in double quotes, so abc becomes "abc", a JSON
        // string body; client mode sends a fixed form body.
        if(mode ==MODE_USER)
            return "\"" + credential + "\"";
        else if(mode == MODE_CLIENT)
            return "grant_type=client_credentials&scope=target:Rsma";

        return null;

    }

    @Override
    public ArrayList parseArray2(String jsonResponse) throws JSONException {
        ArrayList userResponseArray = new ArrayList();
        // A null or empty reply leaves accessToken as it was, which is the constructor's token in
        // user mode and null in client mode, and that value is still added to the list.
        if (jsonResponse != null && !jsonResponse.equals("")) {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            accessToken = jsonObject.optString("access_token");

        }
        userResponseArray.add(accessToken);

        return userResponseArray;

    }

    @Override
    public void handleResult() {

    }

}
