/*
 * Feeds push payloads through AppFlow.push, taps the resulting notification, and checks which
 * activity the handler starts and with which extras. tapPush sends every type with the same site
 * 10001 and offer 501, plus an alert text that names the type, since tapNotification finds the
 * notification by that text. The tests cover routing by notificationType while online and the
 * offline dialog. They also cover the push intent kept across a logout, and no notification after
 * the user's answer to the app's push prompt.
 */
package home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;

import app.core.AppState;

import com.cynovia.engine.offerbank.ui.activity.OfferBankActivity;
import com.cynovia.engine.offerbank.ui.activity.OffersDetailsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.OfflinePushNotificationDialog;
import com.cynovia.sitibv.retailsitemanagers.ui.PushNotificationHandlerActivity;
import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.login.LoginActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.login.SplashScreenActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.settings.SettingsActivity;
import com.cynovia.sitibv.sitecentric.ui.SiteCenticMoreOptionsActivity;
import com.cynovia.sitibv.sitecentric.ui.SiteCentricHomeActivity;

import com.urbanairship.UAirship;

import localbackend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import support.AppFlow;

/** A push given to the app's Firebase service shows a notification; its tap opens the screen of the push's type. */
@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {

    /** A push of the type reaches the app's Firebase service; its notification is tapped. */
    private static void tapPush(String type) throws Exception {
        // Only notificationType varies between calls; the alert text carries the type so
        // successive notifications can be told apart.
        AppFlow.push("notificationType", type, "siteId", "10001", "offerId", "501", "com.urbanairship.push.ALERT", "Push " + type);
        AppFlow.tapNotification("Push " + type);
        // Every tap first opens PushNotificationHandlerActivity, which then starts the screen for
        // the type.
        AppFlow.opened(PushNotificationHandlerActivity.class);
    }

    @Test
    public void offerPushOpensTheOfferDetails() throws Exception {
        AppFlow.home();
        tapPush("1");
        Intent details = AppFlow.waitForActivity(OffersDetailsActivity.class);
        // offerId reaches the details as selectedOfferKey, and siteId as selectedSites.
        assertEquals("501", details.getStringExtra("selectedOfferKey"));
        assertEquals("10001", details.getStringExtra("selectedSites"));
    }

    @Test
    public void offlinePushShowsTheOfflineDialogThenHome() throws Exception {
        AppFlow.home();
        // offlineHome needs the online login made by home() just before.
        Network.offlineHome();
        tapPush("5");
        Intent intent = AppFlow.waitForActivity(OfflinePushNotificationDialog.class);
        // The offline dialog must get fromwhich 9; the default 0 makes a missing extra fail.
        assertEquals(9, intent.getIntExtra("fromwhich", 0));
        // waitForActivity only yields the intent, so the dialog activity is built from it to make
        // its AlertDialog show.
        Robolectric.buildActivity(OfflinePushNotificationDialog.class, intent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please go online to see this notification.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.waitForActivity(SiteCentricHomeActivity.class);
    }

    @Test
    public void pushesAreRoutedByTypeAndKeptWhileLoggedOut() throws Exception {
        AppFlow.home();
        tapPush("2");
        AppFlow.waitForActivity(OffersDetailsActivity.class);
        tapPush("6");
        AppFlow.waitForActivity(OffersDetailsActivity.class);
        tapPush("3");
        assertEquals("10001", AppFlow.waitForActivity(OfferBankActivity.class).getStringExtra("selectedSiteKey"));
        // Opening the offer bank for type 3 also requested the messages from the backend.
        assertNotNull(LocalBackend.start().lastRequest(".*/Messages"));
        tapPush("5");
        AppFlow.waitForActivity(SiteCentricHomeActivity.class);

        // logged out in Settings: a tapped push waits for the login
        SiteCenticMoreOptionsActivity options = Robolectric.buildActivity(SiteCenticMoreOptionsActivity.class).setup().get();
        SettingsActivity settings = AppFlow.tap(options.findViewById(R.id.settingsId), SettingsActivity.class);
        settings.findViewById(R.id.logOutLayoutId).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppFlow.waitForActivity(LoginActivity.class);
        tapPush("1");
        // While logged out, the tap leads to the splash, and the push's intent is kept in
        // AppState.pendingPushIntent.
        AppFlow.waitForActivity(SplashScreenActivity.class);
        assertEquals("1", AppState.pendingPushIntent.getStringExtra("notificationType"));
    }

    @Test
    public void noNotificationShowsWhereTheUserSaidNoToPushNotifications() throws Exception {
        AppFlow.home();
        UAirship.shared().getPushManager().setUserNotificationsEnabled(false); // a device where he never said yes
        // Building the site-centric home with user notifications switched off shows the app's push
        // question.
        Robolectric.buildActivity(SiteCentricHomeActivity.class).setup();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to receive push notifications for your sites?", shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.push("notificationType", "1", "siteId", "10001", "offerId", "501", "com.urbanairship.push.ALERT", "Push 1");
        // The list is empty, so no notification was posted for the push sent after the question
        // was answered.
        assertTrue(shadowOf(AppFlow.app().getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
