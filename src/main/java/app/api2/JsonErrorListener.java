/*
 * Error listener for the JSON GET sent by sendJson. It stores the VolleyError, takes the top-level
 * "message" or "Message" of a JSON error body as error[0], and sets finished so fetchList's wait
 * ends. When neither key exists, or the body is not JSON, error[0] gets the localized ERROR_0
 * text; without a response body it stays empty.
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

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;


import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/*Custom Error Listener of Json object request*/
class JsonErrorListener implements Response.ErrorListener {
    final ApiRequest owner;
    final Boolean[] finished;
    final VolleyError[] errors;
    final String[] error;
    final Context context;

    JsonErrorListener(ApiRequest owner, Boolean[] finished, VolleyError[] errors, String[] error, Context context) {
        this.owner = owner;
        this.finished = finished;
        this.errors = errors;
        this.error = error;
        this.context = context;
    }

    @Override
    public void onErrorResponse(VolleyError response) {
        errors[0] = response;
        if (response.networkResponse != null && response.networkResponse.data != null) {
            NetworkResponse networkResponse = response.networkResponse;
            String parsed;
            try {
                parsed = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
                Logger2.log(parsed);
                JSONObject jObject2 = new JSONObject(parsed);
                Object obj;
                try {
                    // Gson only checks which key is present; the values themselves are read with
                    // org.json.
                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = parser.parse(parsed).getAsJsonObject();
                    if (jsonObject.has("error")) {
                        obj = jObject2.get("error");
                    } else if (jsonObject.has("Errors")) {
                        obj = jObject2.get("Errors");
                    }
                    // obj is overwritten with the message value here, so the check below tests
                    // that value rather than the error value. Example: {"Message":"Oops"} gives
                    // Oops.
                    if (jObject2.has("message")) {
                        obj = jObject2.get("message");
                        error[0] = jObject2.getString("message");
                    } else {
                        obj = jObject2.get("Message");
                        error[0] = jObject2.getString("Message");
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    obj = jObject2.get("Errors");
                }
                // With a message set, obj is normally a string, so the else branch runs: it throws
                // when there is no "error" key, which keeps the stored message, and otherwise
                // rereads the same top-level message.
                if (!error[0].equals("")) {
                    if (obj instanceof JSONObject) {
                        JSONObject errorsJson = jObject2.getJSONObject("error");
                        Logger2.d("VolleyError errors: ", !(errorsJson instanceof JSONObject) ? errorsJson.toString() : JSONObjectInstrumentation.toString(errorsJson));
                        String message = errorsJson.getString("message");
                        if (!message.equals("")) {
                            error[0] = message;
                        }
                        Logger2.log(message);
                    } else {
                        Logger2.d("VolleyError errors: ", jObject2.getString("error").toString());
                        String message = jObject2.getString("message");
                        if (!message.equals("")) {
                            error[0] = message;
                        }
                        Logger2.log(message);
                    }
                }
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            if (error[0].equals("")) {
                String countryCode = PreferenceStore.getInstance().getSelectedCountryLangKey(context);
                error[0] = LocalizationUtils.getLoginValue(context, countryCode, "ERROR_0");
            }
        }
        finished[0] = true;
    }
}
