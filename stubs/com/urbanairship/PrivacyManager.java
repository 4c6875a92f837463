/*
 * Stand-in for Urban Airship's PrivacyManager (the Airship SDK is not served here): a bit set of the
 * enabled features (FEATURE_PUSH = 4, FEATURE_ANALYTICS = 16, ...).
 */
package com.urbanairship;

public class PrivacyManager {

    public static final int FEATURE_NONE = 0;
    public static final int FEATURE_IN_APP_AUTOMATION = 1;
    public static final int FEATURE_MESSAGE_CENTER = 1 << 1;
    public static final int FEATURE_PUSH = 1 << 2;
    public static final int FEATURE_CHAT = 1 << 3;
    public static final int FEATURE_ANALYTICS = 1 << 4;
    public static final int FEATURE_TAGS_AND_ATTRIBUTES = 1 << 5;
    public static final int FEATURE_CONTACTS = 1 << 6;
    public static final int FEATURE_LOCATION = 1 << 7;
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
