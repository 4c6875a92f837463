/*
 * Stand-in for Urban Airship's PushMessage (the Airship SDK is not served here): the data payload of
 * one push, read under the SDK's key names.
 */
package com.urbanairship.push;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class PushMessage {

    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
    public static final String EXTRA_RICH_PUSH_ID = "_uamid";

    private final Map<String, String> data;

    public PushMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public String getAlert() {
        return data.get(EXTRA_ALERT);
    }

    public String getRichPushMessageId() {
        return data.get(EXTRA_RICH_PUSH_ID);
    }

    /** The whole payload, key by key. */
    public Bundle getPushBundle() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }
}
