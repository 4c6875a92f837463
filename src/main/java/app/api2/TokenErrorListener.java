/*
 * Error listener for the token PATCH sent by fetchCsrfToken. It stores the VolleyError, takes a
 * message from a JSON error body, and sets finished so that wait ends. The "message" inside an
 * "error" object is used when "error" is an object; otherwise the top-level "message" is. With no
 * usable message error[0] gets the localized ERROR_0 text, and with no response body it stays
 * empty, so fetchCsrfToken reports noResultError.
 */
package app.api2;
import com.android.volley.Response;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import android.content.Context;

import app.config.PreferenceStore;
import app.config2.LocalizationUtils;
import app.core.Logger2;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;


import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/*Custom Error Listener of Text request*/
class TokenErrorListener implements Response.ErrorListener {
    final ApiRequest owner;
    /**
     * Same array objects that fetchCsrfToken polls.
     */
    final Boolean[] finished;
    final VolleyError[] errors;
    final String[] error;
    final Context context;

    TokenErrorListener(ApiRequest owner, Boolean[] finished, VolleyError[] errors, String[] error, Context context) {
        this.owner = owner;
        this.finished = finished;
        this.errors = errors;
        this.error = error;
        this.context = context;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Kept first so the status code is available even if no message is found.
        errors[0] = volleyError;
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            NetworkResponse networkResponse = volleyError.networkResponse;
            String parsed;
            try {
                parsed = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
                Logger2.log(parsed);
                JSONObject jObject2 = new JSONObject(parsed);
                Object obj;
                try {
                    // Tries "error", then "Errors"; if both are missing, the outer catch leaves
                    // error to the localized fallback.
                    obj = jObject2.get("error");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    obj = jObject2.get("Errors");
                }
                // Example: {"error":{"message":"Expired"}} gives Expired;
                // {"error":"T","message":"Invalid"} gives Invalid through the else branch.
                if (obj instanceof JSONObject) {
                    JSONObject errorsJson = jObject2.getJSONObject("error");
                    Logger2.d("VolleyError errors: ", !(errorsJson instanceof JSONObject) ? errorsJson.toString() : JSONObjectInstrumentation.toString(errorsJson));
                    String message = errorsJson.getString("message");
                    error[0] = message;
                    Logger2.log(message);
                } else {
                    // If obj came from "Errors", this getString("error") throws and the fallback
                    // applies.
                    Logger2.d("VolleyError errors: ", jObject2.getString("error").toString());
                    String message = jObject2.getString("message");
                    error[0] = message;
                    Logger2.log(message);
                }
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // An empty or missing message (a body that does not parse as one) becomes the
            // localized ERROR_0 text.
            if (error[0].equals("")) {
                String countryCode = PreferenceStore.getInstance().getSelectedCountryLangKey(context);
                error[0] = LocalizationUtils.getLoginValue(context, countryCode, "ERROR_0");
            }
        }
        // Set on every path so fetchCsrfToken stops waiting.
        finished[0] = true;
    }
}
