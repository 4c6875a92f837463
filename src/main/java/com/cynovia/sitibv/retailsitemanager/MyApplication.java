/*
 * Process-wide entry point: onCreate stores the singleton, gives PreferenceStore its context,
 * registers the connectivity receiver and installs a session callback, all before any screen runs.
 * Screens report themselves through setCurrentActivity. The callback forwards online changes only
 * to that foreground BaseActivity and drops them when there is none. Every context getter returns
 * the application context, so holders of it never keep a screen alive.
 */
package com.cynovia.sitibv.retailsitemanager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.config.PreferenceStore;
import app.core.AppUtils;
import app.navigation.BaseActivity;

import com.cynovia.receiver.ConnectivityChangeListener;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MyApplication extends Application {

    /**
     * Set in onCreate; null until the application is created.
     */
    private static MyApplication instance;
    /**
     * Any activity may be stored, but getCurrentActivity hands out only a BaseActivity.
     */
    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // PreferenceStore decrypts the API keys with this context (every API URL needs them).
        PreferenceStore.getInstance().setContext(this);
        // CONNECTIVITY_CHANGE is not delivered to manifest receivers since API 24, so the
        // receiver is registered here for the life of the process.
        registerReceiver(new ConnectivityChangeListener(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver tells the session of connectivity changes: the screen in the foreground follows them.
        app.navigation.Navigator.getInstance().setSession(new app.session.SessionData() {
            public void onConnectivityChanged(boolean online) {
                // Null between screens, so a change that arrives then reaches no screen.
                if (getCurrentActivity() != null) {
                    getCurrentActivity().onOnlineStateChanged(online);
                }
            }
        });
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    public Context getContext() {
        return getApplicationContext();
    }

    /** The context the environment settings (cloud URL ...) are read with. */
    public Context getEnvironment() {
        return getApplicationContext();
    }

    /** The context the cloud (demo) host setting is read with. */
    public Context getCloudKey() {
        return getApplicationContext();
    }

    /** The screen in the foreground (set on resume, cleared on pause), or null; only app screens (BaseActivity) can switch to offline. */
    public BaseActivity getCurrentActivity() {
        return currentActivity instanceof BaseActivity ? (BaseActivity) currentActivity : null;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void setActivityListener(Activity activity) {
        setCurrentActivity(activity);
    }

    /** The PingID token renewal timeout (minutes) stored from the global config. */
    public long getPingIdTokenTimeout() {
        return AppUtils.getPreferenceLong(this, "=pingIDTokenTimeoutKey");
    }

    public FirebaseAnalytics getAnalytics() {
        // FirebaseAnalytics.getInstance returns one shared instance, so repeated calls do not
        // build new ones.
        return FirebaseAnalytics.getInstance(this);
    }
}
