/*
 * Stand-in for Urban Airship's PushProviderBridge (the Airship SDK is not served here): where a push
 * provider hands over its token and its pushes. A push that carries a rich-push id ("_uamid") puts
 * its message into the message-center inbox; the message title is the push alert. A push with an
 * alert ends in a notification, as on a device, while the user's notifications are on. Its tap
 * starts the screen the app declares for it: for a message-center message the one that handles
 * VIEW_RICH_PUSH_MESSAGE (data "message:<id>"), otherwise the one that handles
 * ACTION_NOTIFICATION_OPENED, with the push's payload as extras.
 */
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.urbanairship.UAirship;
import com.urbanairship.messagecenter.InboxDelivery;

public class PushProviderBridge {

    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    private static final String CHANNEL_ID = "com.urbanairship.default";

    private static String pushToken;
    private static Class<?> pushProvider;
    private static int notificationId;

    public static void updatePushToken(Context context, Class<?> provider, String token) {
        pushProvider = provider;
        // Only stored here; the SDK also updates the channel registration with a new token.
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

        /**
         * Runs synchronously on the calling thread here; the SDK's execute hands the push to a
         * background job.
         */
        public void execute(Context context) {
            String richPushId = pushMessage.getRichPushMessageId();
            if (richPushId != null && richPushId.length() > 0) {
                InboxDelivery.deliver(richPushId, pushMessage.getAlert(), System.currentTimeMillis());
            }
            // As the SDK: no notification while the user's notifications are switched off.
            if (pushMessage.getAlert() != null && pushMessage.getAlert().length() > 0
                    && UAirship.shared().getPushManager().getUserNotificationsEnabled()) {
                notify(context, richPushId);
            }
        }

        private void notify(Context context, String richPushId) {
            Intent open = richPushId != null && richPushId.length() > 0
                    ? new Intent("com.urbanairship.VIEW_RICH_PUSH_MESSAGE", Uri.parse("message:" + richPushId))
                    : new Intent(ACTION_NOTIFICATION_OPENED).putExtras(pushMessage.getPushBundle());
            open.setPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            open.setComponent(open.resolveActivity(context.getPackageManager()));
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
            int id = ++notificationId;
            manager.notify(id, new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentText(pushMessage.getAlert())
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE))
                    .build());
        }
    }
}
