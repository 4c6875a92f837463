/*
 * Sets up the whole request in the constructor: the URL with the API key parameter, the form
 * content type and its header. The request is only sent when send calls the inherited execute.
 * session points at this object, which gives the username form text through getToken and reads the
 * JSON reply through parseArray2. parseArray2 records in accepted whether the backend took the
 * reset.
 */
package app.auth2;

import android.content.Context;
import android.net.Uri;

import app.api2.JsonResponseParser;
import app.config.PreferenceStore;
import app.core.ApiEndpoints;
import app.endpoint.HttpRequest;
import app.http.HttpHeader;

import errors.AuthException;
import errors.ErrorCodes;
import errors.ServiceException;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the backend to send a user a new password: a form POST of the username to the
 * ResetPassword endpoint, without a token (the user cannot sign in). An unknown username (HTTP
 * 400 or 404) comes back as AuthException 100.
 */
public class PasswordResetRequest extends HttpRequest implements JsonResponseParser {

    private final String username;
    public boolean accepted;

    public PasswordResetRequest(String username) {
        this.username = username;
        url = PreferenceStore.getInstance().getApiUrl() + ApiEndpoints.RESET_PASSWORD + "?"
                + PreferenceStore.getInstance().getApiKeyParam();
        method = 1;
        contentType = "application/x-www-form-urlencoded";
        extraHeaders = new ArrayList();
        extraHeaders.add(new HttpHeader("Content-Type", "application/x-www-form-urlencoded"));
        // The request's session is this object itself, so its getToken and parseArray2 are the
        // ones used.
        session = this;
        handleResult();
    }

    public void send(Context context) throws IOException, JSONException, ServiceException, AuthException {
        try {
            execute(context);
        } catch (ServiceException e) {
            // Only these two codes are mapped. Every other service error, and every other
            // exception, reaches the caller unchanged.
            if (e.getCode() == 400 || e.getCode() == 404) {
                throw new AuthException(ErrorCodes.code100);
            }
            throw e;
        }
    }

    @Override
    public String getToken() {
        // Uri builds "?username=..." with the name URL-encoded, and the leading "?" is cut to
        // leave a bare form text. For example, "a b" gives "username=a%20b".
        String body = Uri.parse("").buildUpon().appendQueryParameter("username", username).build().toString();
        return body.startsWith("?") ? body.substring(1) : body;
    }

    @Override
    public ArrayList parseArray2(String jsonResponse) throws JSONException {
        JSONObject reply = new JSONObject(jsonResponse);
        // A reply without a Success field counts as accepted. The list holds that one flag.
        accepted = reply.optBoolean("Success", true);
        ArrayList list = new ArrayList();
        list.add(Boolean.valueOf(accepted));
        return list;
    }

    @Override
    public void handleResult() {
    }
}
