/*
 * Stand-in for Urban Airship's InboxListener (the Airship SDK is not served here).
 */
package com.urbanairship.messagecenter;

public interface InboxListener {
    void onInboxUpdated();
}
