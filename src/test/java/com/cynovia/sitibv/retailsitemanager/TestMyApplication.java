/*
 * Prepares the host JVM before the app's own start-up: the AndroidKeyStore provider is installed
 * and URL connections are routed through an OkHttp client, then MyApplication.onCreate runs with
 * both in place.
 */
package com.cynovia.sitibv.retailsitemanager;

import androidkeystore.AndroidKeyStoreProvider;

import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

/**
 * The app as Robolectric runs it (Robolectric takes "Test" + the manifest's application class when
 * there is one), on the host's missing parts: the AndroidKeyStore provider, and OkHttp as the
 * platform's HttpURLConnection, as on Android.
 */
public class TestMyApplication extends MyApplication {

    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        try {
            // The JVM accepts a stream handler factory only once, and a second call throws an
            // Error.
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
        } catch (Error alreadySet) {
            // set by an earlier test in this process
        }
        super.onCreate();
    }
}
