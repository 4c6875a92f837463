package com.cynovia.sitibv.retailsitemanager;

import androidkeystore.AndroidKeyStoreProvider;

/**
 * The app as Robolectric runs it (Robolectric takes "Test" + the manifest's application class when
 * there is one): the host's AndroidKeyStore provider is installed before the app starts.
 */
public class TestMyApplication extends MyApplication {

    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        super.onCreate();
    }
}
