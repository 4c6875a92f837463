/*
 * Stand-in for Urban Airship's MessageWebViewClient (the Airship SDK is not served here): the
 * WebViewClient a MessageWebView is given.
 */
package com.urbanairship.messagecenter.webkit;

import android.webkit.WebViewClient;

public class MessageWebViewClient extends WebViewClient {
}
