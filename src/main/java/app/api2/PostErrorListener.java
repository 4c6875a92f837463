/*
 * Error listener for the POST from sendJsonPost. It logs and stores the VolleyError and derives
 * error[0] from a JSON error body in two passes: one chosen by the type of "error", then a last
 * pass that overwrites it. A body with "error" ends with its top-level "message"; one without it
 * ends with the text of "Errors" stripped of the E125: prefix, brackets and quotes. finished is
 * set on every path.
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

import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;


import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PostErrorListener implements Response.ErrorListener {
    final ApiRequest owner;
    final Boolean[] finished;
    final VolleyError[] errors;
    final String[] error;
    final Context context;

    PostErrorListener(ApiRequest owner, Boolean[] finished, VolleyError[] errors, String[] error, Context context) {
        this.owner = owner;
        this.finished = finished;
        this.errors = errors;
        this.error = error;
        this.context = context;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Logged at SEVERE through java.util.logging under the PreferenceStore class name.
        Logger.getLogger(PreferenceStore.class.getSimpleName()).log(Level.SEVERE, null, volleyError);
        errors[0] = volleyError;
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            NetworkResponse networkResponse = volleyError.networkResponse;
            String parsed;
            try {
                parsed = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String jsonString;
            try {
                jsonString = new String(volleyError.networkResponse.data, HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
                Logger2.log(jsonString);
                JSONObject jObject2 = new JSONObject(jsonString);
                // obj starts as the whole body, so when "error" is absent it stays a JSONObject
                // and the first block looks at "Errors" or "message".
                Object obj = jObject2;
                try {
                    obj = jObject2.get("error");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                // Example: {"Errors":["E125:Locked"]} gives E125:Locked here from the first
                // element, and {"message":"Bad"} gives Bad.
                if (obj instanceof JSONObject) {
                    if (jObject2.has("error")) {
                        // Here "error" holds an object, so it is logged as it was read.
                        Logger2.d("VolleyError errors: ", obj.toString());
                        String message = jObject2.getString("message");
                        error[0] = message;
                        Logger2.log(message);
                    } else if (jObject2.has("Errors")) {
                        JSONArray error2 = jObject2.getJSONArray("Errors");
                        Logger2.d("VolleyError errors: ", !(error2 instanceof JSONArray) ? error2.toString() : JSONArrayInstrumentation.toString(error2));
                        String message = error2.getString(0);
                        error[0] = message;
                    } else if (jObject2.has("message")) {
                        String message = jObject2.getString("message");
                        error[0] = message;
                        Logger2.log(message);
                    }
                }
                // Taken when "error" holds an array; the message is still the top-level "message".
                if (obj instanceof JSONArray) {
                    if (jObject2.has("error")) {
                        JSONArray errorsJsonObject = jObject2.getJSONArray("error");
                        Logger2.d("VolleyError errors: ", !(errorsJsonObject instanceof JSONArray) ? errorsJsonObject.toString() : JSONArrayInstrumentation.toString(errorsJsonObject));
                        String message = jObject2.getString("message");
                        error[0] = message;
                        Logger2.log(message);
                    } else if (jObject2.has("Errors")) {
                        JSONArray error2 = jObject2.getJSONArray("Errors");
                        Logger2.d("VolleyError errors: ", !(error2 instanceof JSONArray) ? error2.toString() : JSONArrayInstrumentation.toString(error2));
                        String message = error2.getString(0);
                        error[0] = message;
                    } else if (jObject2.has("message")) {
                        String message = jObject2.getString("message");
                        error[0] = message;
                        Logger2.log(message);
                    }
                }
                // Last pass, run whenever no exception came first. Example: "Errors"
                // ["E125:A","E125:B"] is read as its JSON text and becomes A,B. With neither
                // "error" nor "Errors", getString throws and the message from the first block
                // stays.
                if(jObject2.has("error")) {
                    Logger2.d("VolleyError errors: ", jObject2.getString("error").toString());
                    String message = jObject2.getString("message");
                    error[0] = message;
                    Logger2.log(message);
                }else {
                    String errorStr = jObject2.getString("Errors");
                    Logger2.d("VolleyError errors: ", errorStr.toString());
                    String message = errorStr.replace("E125:", "").replace("[", "").replace("]","").replace("\"","");
                    error[0] = message;
                }
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // The localized fallback is applied whenever parsing left the message empty.
            if (error[0].equals("")) {
                String countryCode = PreferenceStore.getInstance().getSelectedCountryLangKey(context);
                error[0] = LocalizationUtils.getLoginValue(context, countryCode, "ERROR_0");
            }
        }
        // Set after every outcome so the POST wait in execute ends.
        finished[0] = true;
    }
}
