/*
 * Stand-in for Urban Airship's message-center Message (the Airship SDK is not served here): one
 * rich message of the inbox with its id, title, sent date, body and read state.
 */
package com.urbanairship.messagecenter;

import java.util.Date;

public class Message {

    private final String messageId;
    private final String title;
    private final String body;
    private final long sentDateMS;
    private volatile boolean read;

    Message(String messageId, String title, String body, long sentDateMS) {
        this.messageId = messageId;
        this.title = title;
        this.body = body;
        this.sentDateMS = sentDateMS;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    /** The message page (HTML) that MessageWebView shows. */
    public String getMessageBody() {
        return body;
    }

    public Date getSentDate() {
        return new Date(sentDateMS);
    }

    public long getSentDateMS() {
        return sentDateMS;
    }

    public boolean isRead() {
        return read;
    }

    public void markRead() {
        if (!read) {
            read = true;
            MessageCenter.shared().getInbox().notifyInboxUpdated();
        }
    }
}
