/*
 * Stand-in for Urban Airship's PrivacyManager (the Airship SDK is not served here): a bit set of the
 * enabled features (FEATURE_PUSH = 4, FEATURE_ANALYTICS = 16, ...).
 */
package com.urbanairship;

public class PrivacyManager {

    public static final int FEATURE_ALL = 0xFF;

    private int enabledFeatures = FEATURE_ALL;

    public synchronized void enable(int... features) {
        for (int feature : features) {
            enabledFeatures |= feature;
        }
    }

    public synchronized void disable(int... features) {
        for (int feature : features) {
            enabledFeatures &= ~feature;
        }
    }

    /** True when every given feature is enabled. */
    public synchronized boolean isEnabled(int... features) {
        int all = 0;
        for (int feature : features) {
            all |= feature;
        }
        return (enabledFeatures & all) == all;
    }
}
