/*
 * Success listener for sendJson: it takes the "data" part of the wrapper built by JsonRequest and
 * stores its text in result[0] for fetchList to parse.
 */
package app.api2;
import com.android.volley.Response;

import android.util.Log;

import app.core.Logger2;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;


import org.json.JSONException;
import org.json.JSONObject;

class JsonSuccessListener implements Response.Listener {
    final ApiRequest owner;
    final String[] result;
    final Boolean[] finished;

    JsonSuccessListener(ApiRequest owner, String[] result, Boolean[] finished) {
        this.owner = owner;
        this.result = result;
        this.finished = finished;
    }

    @Override
    public void onResponse(Object response) {
        onJsonResponse((JSONObject) response);
    }

    /**
     * If "data" or "headers" is missing, result stays "" because the headers lookup comes before
     * the assignment, and finished becomes true with no error text, so fetchList's wait ends
     * without a status.
     */
    public void onJsonResponse(JSONObject response) {
        Logger2.d("HTTP_REQ 3", !(response instanceof JSONObject) ? response.toString() : JSONObjectInstrumentation.toString(response));
        try {
            JSONObject data = response.getJSONObject("data");
            JSONObject headers = response.getJSONObject("headers");
            result[0] = !(data instanceof JSONObject) ? data.toString() : JSONObjectInstrumentation.toString(data);
            Logger2.log(!(data instanceof JSONObject) ? data.toString() : JSONObjectInstrumentation.toString(data));
            Logger2.log(!(headers instanceof JSONObject) ? headers.toString() : JSONObjectInstrumentation.toString(headers));
            finished[0] = false;
        } catch (JSONException e) {
            Logger2.log(Log.getStackTraceString(e));
            finished[0] = true;
        }
    }
}
