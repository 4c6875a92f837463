/*
 * Starts the app from a logged-in home through a fresh splash start, then reads the alarm that
 * start scheduled from Robolectric's shadow alarm manager. The test fires that alarm's
 * PendingIntent twice: first while the network is still up, then after Network.change(null)
 * removes it. The notification count between the two sends shows the offline check happens when
 * the alarm fires, not when it was set. It then follows the notification's content intent into the
 * popup activity and confirms that the positive button finishes it.
 */
package home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;

import com.cynovia.sitibv.retailsitemanagers.ui.AlarmPopUpAcctivity;
import com.cynovia.sitibv.retailsitemanagers.ui.login.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import support.AppFlow;

/** The offline reminder: scheduled when the app starts with a stored session, shown only while offline. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    @Test
    public void reminderIsScheduledAtStartAndShownWhileOffline() throws Exception {
        AppFlow.home();
        // Taken before the splash setup, so the setup's own run time only shrinks trigger minus
        // start; rounding to whole days absorbs that.
        long start = System.currentTimeMillis();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf(AppFlow.app().getSystemService(AlarmManager.class));
        // The next scheduled alarm is taken to be the splash start's reminder. A trigger 7 days
        // later gives 604800000 ms / 86400000.0 = 7.0, which rounds to 7.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // offline_no_days of the global config: 7
        assertEquals(7, Math.round((alarm.getTriggerAtMs() - start) / (24 * 3600 * 1000.0)));

        NotificationManager notifications = AppFlow.app().getSystemService(NotificationManager.class);
        // The receiver runs on the main looper, so idle() must drain it before counting; while
        // online, no notification is expected.
        alarm.operation.send();
        AppFlow.idle();
        assertEquals(0, shadowOf(notifications).size());

        Network.change(null);
        alarm.operation.send();
        AppFlow.idle();
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        // A non-null channel shows that the notification's channel was registered with the
        // manager, not only named on the notification.
        assertTrue(notifications.getNotificationChannel(reminder.getChannelId()) != null);
        assertEquals("If you have any unsent competitor fuel prices, you have 1 day left to go online & submit",
                reminder.extras.getString(Notification.EXTRA_TEXT));

        // The notification text uses "&" and the dialog says "and" with a final period, so the two
        // strings are asserted separately.
        reminder.contentIntent.send();
        AlarmPopUpAcctivity popup = AppFlow.opened(AlarmPopUpAcctivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("If you have any unsent competitor fuel prices, you have 1 day left to go online and submit.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        assertTrue(popup.isFinishing());
    }
}
