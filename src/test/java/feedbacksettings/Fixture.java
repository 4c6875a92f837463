package feedbacksettings;

import app.core.AppState;

import com.cynovia.sitibv.retailsitemanagers.ui.customerFeedback.activities.CustomerFeedbackSiteListActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.homeScreen.HomeScreenActivity;

import localbackend.LocalBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import support.AppFlow;

/**
 * The seed user signed in through the app (launcher, login, home); both of his sites, 10001 "Zeta Station" and
 * 10002 "Alpha Station", carry the customer feedback right.
 */
final class Fixture {

    static final String ZETA = "10001";
    static final String ALPHA = "10002";

    private Fixture() {
    }

    static HomeScreenActivity home() throws Exception {
        LocalBackend backend = AppFlow.backend();
        AppState.dataLoaded = false;
        JSONArray sites = backend.data("start").getJSONArray("users").getJSONObject(0).getJSONObject("User")
                .getJSONArray("AssignedShellSites");
        sites.getJSONObject(1).getJSONArray("SitePermissionList")
                .put(new JSONObject().put("PermissionName", "CanViewCustomerFeedbackForSite").put("Enabled", true));
        AppFlow.startApp();
        AppFlow.login(AppFlow.USER, AppFlow.PASSWORD);
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class,
                AppFlow.waitForActivity(HomeScreenActivity.class)).setup().get();
        // Online, the home screen loads the open feedback summary of the permitted sites.
        home.onOnlineStateChanged(true);
        AppFlow.waitFor(() -> AppState.dataLoaded);
        return home;
    }

    /** The customer feedback site list (no screen opens it; it is started directly). */
    static CustomerFeedbackSiteListActivity siteList() throws Exception {
        home();
        return Robolectric.buildActivity(CustomerFeedbackSiteListActivity.class).setup().get();
    }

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
