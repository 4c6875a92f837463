/*
 * Robolectric tests that drive the settings screens the way a user would. Each test gets a
 * SettingsActivity from Fixture and taps rows through AppFlow. It then waits for the dialog or
 * activity that follows and checks what reached LocalBackend, the push channel's tags or the
 * preference store. Dialog answers are given by pressing buttons on the AlertDialog found through
 * ShadowDialog, so each step has to wait for its dialog before clicking. The logout test sets the
 * static AppState.isJanrainEnabled flag and sets it back at its end, because static state outlives
 * the test.
 */
package feedbacksettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.config.PreferenceStore;
import app.core.AppState;
import app.data.UserDao;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.settings.SettingsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.settings.notoificationPref.DelieveryNotificationPreferncesActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.settings.notoificationPref.MainNotificationPreferencesActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.settings.permissions.PermissionsDetailsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.settings.permissions.PermissionsListActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.PermissionsEntryLayout;
import com.urbanairship.UAirship;

import java.util.Set;

import localbackend.LocalBackend;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.AppFlow;

/** Settings: notifications (push registration, preferences), permissions, log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void withPushOffTheNotificationsRowRegistersTheDeviceThenOpensThePreferences() throws Exception {
        SettingsActivity settings = Fixture.settings();
        // Push is turned off for the signed-in user before the first tap, so the notifications row
        // has to register the device first; the next test uses Fixture.settingsWithPush for the
        // path where push is already on.
        new UserDao(settings).setPushEnabled(AppFlow.USER, false);
        // The texts are flattened in layout order, so this one string pins both the order of the
        // rows and their exact labels; adding, renaming or moving a row fails here.
        assertEquals("[SETTINGS, Country and language, UK EN, Notifications, Permissions, Log out, rsm.user]",
                AppFlow.texts(settings.findViewById(android.R.id.content)).toString());

        settings.findViewById(R.id.notificationPrefLayoutId).performClick();
        // The confirmation dialog is not there right after the click, so the test waits until the
        // latest dialog is an AlertDialog; pressing the negative button is what leads on to
        // registration here.
        AppFlow.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppFlow.waitForActivity(MainNotificationPreferencesActivity.class);
        // The device list stored under feedback_settings must hold the push channel's id as the
        // first DeviceToken, which proves the registration request was sent before the preferences
        // screen opened.
        JSONArray devices = LocalBackend.start().data("feedback_settings").getJSONArray("devices");
        assertEquals(UAirship.shared().getChannel().getId(), devices.getJSONObject(0).getString("DeviceToken"));
    }

    @Test
    public void switchingMessagesOnAndADeliverySiteOffIsSavedAndTagsTheChannel() throws Exception {
        SettingsActivity settings = Fixture.settingsWithPush();
        MainNotificationPreferencesActivity main = AppFlow.tap(settings.findViewById(R.id.notificationPrefLayoutId), MainNotificationPreferencesActivity.class);
        // Messages were switched on with all kinds of notifications; fuel prices need NSIP/RSOP push rights.
        assertEquals(View.VISIBLE, main.findViewById(R.id.yesButtonId).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fuelPricesLayout).getVisibility());

        // The delivery table is filled from loaded data, so the wait for two children is needed
        // before row 1 can be read; the assertion after it confirms that row is Zeta Station.
        DelieveryNotificationPreferncesActivity deliveries = AppFlow.tap(main.findViewById(R.id.deliveriesLayout), DelieveryNotificationPreferncesActivity.class);
        TableLayout table = deliveries.findViewById(R.id.notificationPrefTable);
        AppFlow.waitFor(() -> table.getChildCount() == 2);
        LinearLayout zeta = (LinearLayout) table.getChildAt(1);
        assertEquals("Zeta Station", ((TextView) zeta.findViewById(R.id.siteNameId)).getText().toString());
        // Clicking the row toggles that site, and the choice is saved only when the screen is
        // left, which is why the tag check waits after onBackPressed rather than after the click.
        zeta.performClick();
        deliveries.onBackPressed();
        AppFlow.waitFor(() -> !UAirship.shared().getChannel().getTags().contains("10001_5"));

        // Tapping the messages row and leaving the screen saves the choice; the wait ends once tag
        // 10001_3 is gone from the channel.
        main.findViewById(R.id.messagesLayoutId).performClick();
        main.onBackPressed();
        AppFlow.waitFor(() -> !UAirship.shared().getChannel().getTags().contains("10001_3"));
        Set<String> tags = UAirship.shared().getChannel().getTags();
        // Passing the tag set as the message shows the actual tags when the combined check fails,
        // because a single boolean would not say which tag was wrong.
        assertTrue(tags.toString(), tags.contains("10001") && tags.contains("10001_6") && !tags.contains("10001_5"));
    }

    @Test
    public void aSitesPermissionsShowWhatTheUserAndTheSiteLackAsAConflict() throws Exception {
        SettingsActivity settings = Fixture.settings();
        PermissionsListActivity list = AppFlow.tap(settings.findViewById(R.id.permissionsLayoutId), PermissionsListActivity.class);
        assertEquals("[PERMISSIONS, Account permissions, Site permissions, Alpha Station, Zeta Station]",
                AppFlow.texts(list.findViewById(android.R.id.content)).toString());

        TableLayout rows = list.findViewById(R.id.permissionsListTable);
        // Going by the text order, child 0 is the account row, child 1 the "Site permissions"
        // heading and child 2 Alpha Station.
        PermissionsDetailsActivity alpha = AppFlow.tap(rows.getChildAt(2), PermissionsDetailsActivity.class);
        // The user may view NSIP prices, Alpha may not: no conflict. Neither may receive NSIP pushes: a conflict.
        assertNotMarked((PermissionsEntryLayout) alpha.findViewById(R.id.viewNSIPId), false);
        assertMarked((PermissionsEntryLayout) alpha.findViewById(R.id.receiveNSIP));
        assertEquals(View.VISIBLE, alpha.findViewById(R.id.permissions_conflict_layout).getVisibility());
        // The email to send names that conflict only: Alpha lacks the stock rights, but the user holds them.
        alpha.findViewById(R.id.conflictEmail).performClick();
        // The email is started through a chooser, so the started intent carries the real send
        // intent under EXTRA_INTENT, and the body is that inner intent's EXTRA_TEXT.
        String body = shadowOf(alpha).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.endsWith("\nNotifications cannot be received."));
        assertFalse(body, body.contains("Stock and deliveries"));

        PermissionsDetailsActivity account = AppFlow.tap(rows.getChildAt(0), PermissionsDetailsActivity.class);
        // On the account's own page the NSIP view right shows its tick, and no conflict panel is
        // shown because nothing is compared against a site.
        assertEquals(View.VISIBLE, ((PermissionsEntryLayout) account.findViewById(R.id.viewNSIPId)).tickImage.getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.permissions_conflict_layout).getVisibility());
    }

    @Test
    public void loggingOutWithTheIdentityProviderOpensItsLogoutPageThenTheLogin() throws Exception {
        SettingsActivity settings = Fixture.settings();
        AppState.isJanrainEnabled = true;
        // A browser is installed for the identity provider's page.
        PackageInfo browserPackage = new PackageInfo();
        browserPackage.packageName = "com.example.browser";
        browserPackage.versionName = "1.0";
        browserPackage.signatures = new Signature[]{new Signature("0102")};
        // Registering the package, one activity and a VIEW filter with BROWSABLE and DEFAULT
        // categories for http and https lets the shadow package manager resolve a web link to that
        // activity.
        shadowOf(settings.getPackageManager()).installPackage(browserPackage);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        shadowOf(settings.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(settings.getPackageManager()).addIntentFilterForActivity(browser, web);

        settings.findViewById(R.id.logOutLayoutId).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppFlow.idle();
        // The next activity is read from the application's shadow, not the settings screen. Its
        // "authRequest" extra is JSON text in which org.json writes "/" as "\/". That escaping is
        // why the expected URL is spelled with "\\/" in the Java literal.
        Intent started = shadowOf(AppFlow.app()).getNextStartedActivity();
        assertTrue(started.getStringExtra("authRequest").contains("https:\\/\\/account.example\\/oauth\\/logout"));
        // Logout state is written and the access token cleared before the browser returns, so both
        // can be checked here.
        assertTrue(PreferenceStore.getInstance().isLoggedOut(settings));
        assertEquals(null, AppState.getSiteDetails().getAccessToken());

        // Back from the browser, settings hands over to the login screen.
        org.robolectric.Robolectric.buildActivity(SettingsActivity.class).setup();
        AppFlow.waitForActivity(com.cynovia.sitibv.retailsitemanagers.ui.login.LoginActivity.class);
        AppState.isJanrainEnabled = false;
    }

    /**
     * A conflict is marked in two ways at once: the cross image is visible and the name is drawn
     * in R.color.darkRed.
     */
    private static void assertMarked(PermissionsEntryLayout entry) {
        assertEquals(View.VISIBLE, entry.crossImage.getVisibility());
        assertEquals(entry.getResources().getColor(R.color.darkRed), entry.nameView.getCurrentTextColor());
    }

    /**
     * An unmarked entry never uses the dark red name colour. Its tick is visible only when ticked
     * is true; for example, false expects View.GONE, as for Alpha's NSIP view right.
     */
    private static void assertNotMarked(PermissionsEntryLayout entry, boolean ticked) {
        assertEquals(ticked ? View.VISIBLE : View.GONE, entry.tickImage.getVisibility());
        assertFalse(entry.getResources().getColor(R.color.darkRed) == entry.nameView.getCurrentTextColor());
    }
}
