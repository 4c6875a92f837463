/*
 * Builds the signed-in starting points for the feedback and settings tests. home() edits the seed
 * data, starts the app, logs in and waits for the feedback summary load, and siteList() builds the
 * customer feedback site list on top of that. settings() and settingsWithPush() reach the settings
 * screen through the site-centric more-options menu. SeedChange lets a test alter the backend's
 * seed before the app reads it, and feedback() finds one seeded feedback row by id for edits or
 * checks.
 */
package feedbacksettings;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.core.AppState;
import app.database.RsmaDatabaseHelper;

import com.cynovia.sitibv.retailsitemanagers.ui.customerFeedback.activities.CustomerFeedbackSiteListActivity;
import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.homeScreen.HomeScreenActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.settings.SettingsActivity;
import com.cynovia.sitibv.sitecentric.ui.SiteCenticMoreOptionsActivity;
import com.cynovia.sitibv.sitecentric.ui.SiteCentricHomeActivity;
import com.urbanairship.UAirship;

import localbackend.LocalBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import support.AppFlow;

/**
 * The seed user signed in through the app (launcher, login, home); both of his sites, 10001 "Zeta Station" and
 * 10002 "Alpha Station", carry the customer feedback right.
 */
final class Fixture {

    private Fixture() {
    }

    static HomeScreenActivity home() throws Exception {
        return home(backend -> { });
    }

    /** The same, with the seed data changed first. */
    static HomeScreenActivity home(SeedChange change) throws Exception {
        // The change runs first, before the permission edit and the app start, so whatever it
        // alters in the seed is what the login and the summary load read.
        LocalBackend backend = AppFlow.backend();
        change.apply(backend);
        // Cleared so that the wait at the end sees the flag set by this load, not one left by an
        // earlier test.
        AppState.dataLoaded = false;
        JSONArray sites = backend.data("start").getJSONArray("users").getJSONObject(0).getJSONObject("User")
                .getJSONArray("AssignedShellSites");
        // The second assigned site, 10002, gets the customer feedback right appended to its
        // permissions.
        sites.getJSONObject(1).getJSONArray("SitePermissionList")
                .put(new JSONObject().put("PermissionName", "CanViewCustomerFeedbackForSite").put("Enabled", true));
        AppFlow.startApp();
        HomeScreenActivity home = AppFlow.loginHome();
        // Online, the home screen loads the open feedback summary of the permitted sites on a thread, while the UI
        // thread's part of the change clears the feedback model after starting it: a sync thread that got ahead
        // would load into a model cleared under it (the site list then shows 0 per site). Its first step, clearing
        // the stored feedback, opens the database, so holding the database helper until the UI thread is done
        // keeps the device's order; then the load is waited for until it has finished.
        synchronized (RsmaDatabaseHelper.getInstance(home)) {
            home.onOnlineStateChanged(true);
        }
        AppFlow.waitFor(() -> AppState.dataLoaded);
        return home;
    }

    /** Settings, from the site-centric home's more-options menu. */
    static SettingsActivity settings() throws Exception {
        AppFlow.home();
        // Built directly instead of reached by navigation; its settings entry opens
        // SettingsActivity.
        SiteCenticMoreOptionsActivity options = Robolectric.buildActivity(SiteCenticMoreOptionsActivity.class).setup().get();
        return AppFlow.tap(options.findViewById(R.id.settingsId), SettingsActivity.class);
    }

    /** Settings after the user said yes to push notifications on the site-centric home (all kinds on). */
    static SettingsActivity settingsWithPush() throws Exception {
        AppFlow.home();
        SiteCentricHomeActivity siteHome = Robolectric.buildActivity(SiteCentricHomeActivity.class).setup().get();
        // Building the site-centric home asks about push notifications in an AlertDialog; its
        // negative button gives the yes answer, and the wait then holds until the channel carries
        // the 10001_5 tag.
        AppFlow.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppFlow.waitFor(() -> UAirship.shared().getChannel().getTags().contains("10001_5"));
        SiteCenticMoreOptionsActivity options = Robolectric.buildActivity(SiteCenticMoreOptionsActivity.class).setup().get();
        return AppFlow.tap(options.findViewById(R.id.settingsId), SettingsActivity.class);
    }

    /** The customer feedback site list (no screen opens it; it is started directly). */
    static CustomerFeedbackSiteListActivity siteList() throws Exception {
        return siteList(backend -> { });
    }

    static CustomerFeedbackSiteListActivity siteList(SeedChange change) throws Exception {
        home(change);
        return Robolectric.buildActivity(CustomerFeedbackSiteListActivity.class).setup().get();
    }

    interface SeedChange {
        void apply(LocalBackend backend) throws Exception;
    }

    /**
     * A linear search of the seeded feedback rows that returns the row object itself, so changes
     * to it change the backend's seed; it returns null when no row has the id.
     */
    static JSONObject feedback(LocalBackend backend, String id) throws Exception {
        JSONArray rows = backend.data("feedback_settings").getJSONArray("feedbacks");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("Feedback_ID").equals(id)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }
}
