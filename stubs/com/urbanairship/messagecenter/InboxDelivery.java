/*
 * Part of the Urban Airship stand-in (the Airship SDK is not served here): puts a delivered rich
 * message into the inbox. The SDK would fetch the message page from its server; here the page is
 * made from the message title.
 */
package com.urbanairship.messagecenter;

import android.text.TextUtils;

public final class InboxDelivery {

    private InboxDelivery() {
    }

    public static Message deliver(String messageId, String title, long sentDateMS) {
        String text = title == null ? "" : title;
        String body = "<html><body><p>" + TextUtils.htmlEncode(text).replace("\n", "<br/>") + "</p></body></html>";
        Message message = new Message(messageId, text, body, sentDateMS);
        MessageCenter.shared().getInbox().deliver(message);
        return message;
    }
}
