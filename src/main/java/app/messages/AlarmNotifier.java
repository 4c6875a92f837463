/*
 * Posts a reminder notification about unsent competitor fuel prices, and can cancel notifications,
 * through one shared instance. getInstance builds it on the first call with that call's context,
 * registering the notification channel on API 26 and above. showNotification posts under the fixed
 * id 1234, so a repeat replaces the shown reminder instead of adding another.
 */
package app.messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.AlarmPopUpAcctivity;

@SuppressWarnings("deprecation" )
public class AlarmNotifier
{

    private AlarmNotifier(Context context)
    {
        notificationId = 1234;
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        notificationManager = (NotificationManager)context.getSystemService("notification");
        // From API 26 a notification shows only on a channel.
        if (android.os.Build.VERSION.SDK_INT >= 26)
            notificationManager.createNotificationChannel(new android.app.NotificationChannel(CHANNEL_ID, "Offline reminder", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * Later calls return the first instance, ignoring their context.
     */
    public static AlarmNotifier getInstance(Context context)
    {
        if(instance == null)
            instance = new AlarmNotifier(context);
        return instance;
    }

    public void cancelAll()
    {
        // Removes every notification this app has posted, not only the reminder.
        notificationManager.cancelAll();
    }

    public void showNotification(Context context)
    {
        android.app.Notification.Builder builder = new android.app.Notification.Builder(context);
        if (android.os.Build.VERSION.SDK_INT >= 26)
            builder.setChannelId(CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentText("If you have any unsent competitor fuel prices, you have 1 day left to go online & submit");
        builder.setWhen(System.currentTimeMillis());
        // Tapping opens AlarmPopUpAcctivity; FLAG_IMMUTABLE is required for pending intents from
        // API 31.
        PendingIntent pendingintent = PendingIntent.getActivity(context, 0, new Intent(context, AlarmPopUpAcctivity.class), PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingintent);
        notificationManager.notify(notificationId, builder.build());
    }

    private static final String CHANNEL_ID = "offline_reminder";
    private static AlarmNotifier instance;
    private static NotificationManager notificationManager;
    final int notificationId;
}
