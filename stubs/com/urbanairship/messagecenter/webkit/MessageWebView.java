/*
 * Stand-in for Urban Airship's MessageWebView (the Airship SDK is not served here): a WebView that
 * shows a message-center message's page.
 */
package com.urbanairship.messagecenter.webkit;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.urbanairship.messagecenter.Message;

public class MessageWebView extends WebView {

    public MessageWebView(Context context) {
        super(context);
    }

    public MessageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void loadMessage(Message message) {
        // Shows the stored HTML inline; the SDK loads the message's body URL.
        loadDataWithBaseURL(null, message.getMessageBody(), "text/html", "utf-8", null);
    }
}
