/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no package registry here
 * serves: the members the app calls. Nothing is sent anywhere; user properties, the current screen and
 * logged events are kept in memory and written to the log.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final Map<String, String> userProperties = new HashMap<String, String>();
    private final List<String> events = new ArrayList<String>();
    private String currentScreen;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    public void logEvent(String name, Bundle params) {
        String event = name + (params == null ? "" : " " + params);
        // Every name is accepted here; Firebase drops events whose names break its naming rules.
        events.add(event);
        Log.d("FirebaseAnalytics", event);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        // Activity and class override are ignored here; Firebase takes the screen class from them.
        currentScreen = screenName;
    }
}
