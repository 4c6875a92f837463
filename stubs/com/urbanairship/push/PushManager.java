/*
 * Stand-in for Urban Airship's PushManager (the Airship SDK is not served here): the push and the
 * user-notification switches.
 */
package com.urbanairship.push;

public class PushManager {

    private boolean pushEnabled = true;
    private boolean userNotificationsEnabled = false;

    public void setPushEnabled(boolean enabled) {
        pushEnabled = enabled;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }
}
