/*
 * Stand-in for Urban Airship's MessageCenter (the Airship SDK is not served here): holds the one
 * Inbox of the process.
 */
package com.urbanairship.messagecenter;

public class MessageCenter {

    private static MessageCenter sharedMessageCenter;

    private final Inbox inbox = new Inbox();

    private MessageCenter() {
    }

    public static synchronized MessageCenter shared() {
        if (sharedMessageCenter == null) {
            sharedMessageCenter = new MessageCenter();
        }
        return sharedMessageCenter;
    }

    /** Called by UAirship.land(): the next shared() starts with an empty inbox. */
    public static synchronized void land() {
        sharedMessageCenter = null;
    }

    public Inbox getInbox() {
        return inbox;
    }
}
