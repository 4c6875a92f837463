/*
 * Stand-in for Urban Airship's PushProviderBridge (the Airship SDK is not served here): where a push
 * provider hands over its token and its pushes. A push that carries a rich-push id ("_uamid") puts
 * its message into the message-center inbox; the message title is the push alert.
 */
package com.urbanairship.push;

import android.content.Context;

import com.urbanairship.messagecenter.InboxDelivery;

public class PushProviderBridge {

    private static String pushToken;
    private static Class<?> pushProvider;

    public static void updatePushToken(Context context, Class<?> provider, String token) {
        pushProvider = provider;
        pushToken = token;
    }

    public static ProcessPushRequest processPush(Class<?> provider, PushMessage pushMessage) {
        return new ProcessPushRequest(provider, pushMessage);
    }

    public static class ProcessPushRequest {
        private final Class<?> provider;
        private final PushMessage pushMessage;

        ProcessPushRequest(Class<?> provider, PushMessage pushMessage) {
            this.provider = provider;
            this.pushMessage = pushMessage;
        }

        public void execute(Context context) {
            String richPushId = pushMessage.getRichPushMessageId();
            if (richPushId != null && richPushId.length() > 0) {
                InboxDelivery.deliver(richPushId, pushMessage.getAlert(), System.currentTimeMillis());
            }
        }
    }
}
