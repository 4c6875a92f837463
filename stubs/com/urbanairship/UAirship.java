/*
 * Stand-in for Urban Airship's UAirship (the Airship SDK is not served here): the process-wide entry
 * point to the privacy manager, the push manager and the channel.
 */
package com.urbanairship;

import android.app.Application;

import com.urbanairship.channel.AirshipChannel;
import com.urbanairship.messagecenter.MessageCenter;
import com.urbanairship.push.PushManager;

public class UAirship {

    private static UAirship sharedAirship;

    private final PrivacyManager privacyManager = new PrivacyManager();
    private final PushManager pushManager = new PushManager();
    private final AirshipChannel channel = new AirshipChannel();

    private UAirship() {
    }

    /** Starts the SDK for the application (shared() also makes the instance). */
    public static synchronized void takeOff(Application application) {
        shared();
    }

    public static synchronized UAirship shared() {
        // Made on first call here; the SDK's shared() throws IllegalStateException when takeOff()
        // has not been called.
        if (sharedAirship == null) {
            sharedAirship = new UAirship();
        }
        return sharedAirship;
    }

    /** Drops the shared instance and the message center, as the SDK's land() does. */
    public static synchronized void land() {
        sharedAirship = null;
        MessageCenter.land();
    }

    public PrivacyManager getPrivacyManager() {
        return privacyManager;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public AirshipChannel getChannel() {
        return channel;
    }
}
