/*
 * Forwards Firebase messaging events to the Urban Airship SDK through its FCM provider bridge. A
 * new identifier is registered as the push token, and each incoming message's data map is wrapped
 * as a PushMessage and processed.
 */
package app.push;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.PushProviderBridge;
import com.urbanairship.push.fcm.FcmPushProvider;

public abstract class PushRouter {
    public static void handleMessageId(Context aContext, String aMessageId) {
        PushProviderBridge.updatePushToken(aContext, FcmPushProvider.class, aMessageId);
    }

    public static void handleMessage(Context aContext, RemoteMessage aMessage) {
        PushProviderBridge.processPush(FcmPushProvider.class, new PushMessage(aMessage.getData())).execute(aContext);
    }
}
