/*
 * Base class for authorization responses. Subclasses supply an action, a JSON body and an Intent,
 * and toJsonString serializes that JSON body, passing JSONObject values to the New Relic
 * instrumentation helper.
 */
package app.auth4;

import android.content.Intent;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

public abstract class AuthResponse {

    public String toJsonString() {
        JSONObject json = getResponseJson();
        return (!(json instanceof JSONObject))?json.toString():JSONObjectInstrumentation.toString(json);
    }

    public abstract String getAction();
    public abstract JSONObject getResponseJson();
    public abstract Intent getIntent();

}
