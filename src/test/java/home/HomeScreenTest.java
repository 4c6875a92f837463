/*
 * Starts each test from AppFlow.home(), the seed user logged in online and showing site 10001, and
 * checks the home screen's rows. For each row it checks whether the row is visible, which backend
 * requests a tap sends, which activity starts and which site AppState.currentSite holds when that
 * screen opens. Rights and offers are changed in the live LocalBackend data, and a later login or
 * a freshly built home picks the changes up. The helpers search the backend's request log from a
 * given index, return the first start-data user, and switch permissions off by name.
 */
package home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.cache.PageCacheManager;
import app.config.PreferenceStore;
import app.core.AppState;
import app.records.PageRecord;

import com.cynovia.engine.offerbank.ui.activity.OfferBankActivity;
import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.captureCompetitors.CaptureCompetitorPricesActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.CompetitorMasterDataOverview;
import com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities.FuelPricingActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.homeScreen.HomeScreenActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.login.LoginActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.MasterDataActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.SitesListActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.tradingHours.SiteTradingHours;
import com.cynovia.sitibv.retailsitemanagers.ui.vmife.stockAndDelivery.activities.StockAndDeliveryOverview;
import com.cynovia.sitibv.retailsitemanagers.ui.vmife.welleRel.activities.WelleRelOverview;
import com.cynovia.sitibv.sitecentric.ui.SiteCentricHomeActivity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import localbackend.LocalBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.AppFlow;

/** The home screen of the seed user: its rows, their work and their screens, online and offline. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private static boolean requested(int from, String pathAndQuery) throws Exception {
        List<LocalBackend.Request> received = LocalBackend.start().received();
        return received.subList(from, received.size()).stream().anyMatch(r -> (r.path + " " + r.query).matches(pathAndQuery));
    }

    private static int visibility(HomeScreenActivity home, int row) {
        return home.findViewById(row).getVisibility();
    }

    /**
     * The first user of the start data; the rights test edits this object before logging in again.
     */
    private static JSONObject user() throws Exception {
        return LocalBackend.start().data("start").getJSONArray("users").getJSONObject(0).getJSONObject("User");
    }

    /**
     * Every entry with the given name is disabled, so duplicates are all switched off and a name
     * that is absent changes nothing. The edit is made in the backend's live data, so it only
     * shows on the next request that reads it.
     */
    private static void disable(JSONArray permissions, String name) throws Exception {
        for (int i = 0; i < permissions.length(); i++) {
            if (permissions.getJSONObject(i).getString("PermissionName").equals(name)) {
                permissions.getJSONObject(i).put("Enabled", false);
            }
        }
    }

    @Test
    public void eachRowLoadsItsDataThenOpensItsScreen() throws Exception {
        HomeScreenActivity home = AppFlow.home();
        // Each entry holds the row's view id, the activity its tap must start, and a pattern on
        // path and query of a request the tap must send; ".*" means no request is checked for that
        // row.
        Object[][] rows = {
                {R.id.siteMasterDataLayoutId, MasterDataActivity.class, ".*/GetShellSiteAttributes .*"},
                {R.id.tradingOpeningHoursLayoutId, SiteTradingHours.class, ".*/GetShellSiteTradingHours .*"},
                {R.id.pelraRioId, StockAndDeliveryOverview.class, ".*/RSMA_combined2_view .*DELIVERY.*"},
                {R.id.welleRelId, WelleRelOverview.class, ".*/RSMA_combined2_view .*STOCKOUT.*"},
                {R.id.fuelPricingId, FuelPricingActivity.class, ".*/Sites\\('10001'\\) .*Products.*"},
                {R.id.competitorSiteMasterData, CompetitorMasterDataOverview.class, ".*"},
                {R.id.diagnosticToolId, SitesListActivity.class, ".*"}};
        for (Object[] row : rows) {
            // The log size before the click is the index that requested() searches from.
            int before = LocalBackend.start().received().size();
            home.findViewById((Integer) row[0]).performClick();
            Intent next = AppFlow.waitForActivity((Class) row[1]);
            // The failure message names the activity and the pattern, so a failing row can be
            // identified.
            assertTrue(row[1] + " after " + row[2], row[2].equals(".*") || requested(before, (String) row[2]));
            if (row[1] == SitesListActivity.class) {
                // The diagnostic row must pass fromwhich 8; the default 0 makes a missing extra
                // fail.
                assertEquals(8, next.getIntExtra("fromwhich", 0));
            }
        }
    }

    @Test
    public void aSitePickedOnTheSiteCentricHomeIsTheOneItsRowsOpen() throws Exception {
        MasterDataActivity data = AppFlow.tap(AppFlow.home().findViewById(R.id.siteMasterDataLayoutId), MasterDataActivity.class);
        SiteCentricHomeActivity siteHome = AppFlow.tap(data.findViewById(R.id.homeButtonId), SiteCentricHomeActivity.class);
        RecyclerView sites = siteHome.findViewById(R.id.listViewSites);
        // A manual measure and layout turns the adapter's items into child views; without it,
        // getChildAt(0) would have nothing to return.
        sites.measure(0, 0);
        sites.layout(0, 0, 1080, 1920);
        // listed by name: Alpha Station (10002) first, the login's second site
        HomeScreenActivity home = AppFlow.tap(sites.getChildAt(0).findViewById(R.id.rowContainer), HomeScreenActivity.class);
        AppFlow.tap(home.findViewById(R.id.siteMasterDataLayoutId), MasterDataActivity.class);
        // The site tapped on the site-centric home is current, not the first site in login order.
        assertEquals("10002", AppState.currentSite.getSiteId());
        // a screen that puts the sites back in login order, then fuel pricing; then the home recreated (phone turned)
        AppFlow.tap(home.findViewById(R.id.captureCompetitorPrices), CaptureCompetitorPricesActivity.class);
        AppFlow.tap(home.findViewById(R.id.fuelPricingId), FuelPricingActivity.class);
        assertEquals("10002", AppState.currentSite.getSiteId());
        // A non-null saved-state Bundle makes the activity go through creation as a recreation,
        // and the picked site must survive that too.
        HomeScreenActivity turned = Robolectric.buildActivity(HomeScreenActivity.class).setup(new Bundle()).get();
        AppFlow.tap(turned.findViewById(R.id.siteMasterDataLayoutId), MasterDataActivity.class);
        assertEquals("10002", AppState.currentSite.getSiteId());
    }

    @Test
    public void backOnTheHomeFromTheDiagnosticSiteListOrMySitesItsRowsOpenTheSiteItShows() throws Exception {
        HomeScreenActivity home = AppFlow.home();
        // the diagnostic tool lists the sites by name (Alpha Station first); the home shows Zeta Station (10001)
        AppFlow.tap(home.findViewById(R.id.diagnosticToolId), SitesListActivity.class);
        AppFlow.backTo(home);
        AppFlow.tap(home.findViewById(R.id.fuelPricingId), FuelPricingActivity.class);
        // Returning from the name-sorted list must not leave its first entry (10002) current; the
        // home's own site opens.
        assertEquals("10001", AppState.currentSite.getSiteId());
        // MY SITES (no site picked there) left with back
        AppFlow.backTo(home);
        MasterDataActivity data = AppFlow.tap(home.findViewById(R.id.siteMasterDataLayoutId), MasterDataActivity.class);
        AppFlow.tap(data.findViewById(R.id.homeButtonId), SiteCentricHomeActivity.class);
        // Leaving MY SITES with back, with no site picked, must also keep the home's site for its
        // rows.
        AppFlow.backTo(home);
        AppFlow.tap(home.findViewById(R.id.tradingOpeningHoursLayoutId), SiteTradingHours.class);
        assertEquals("10001", AppState.currentSite.getSiteId());
    }

    @Test
    public void aRowTappedOnAHomeRecreatedAfterMySitesDoesNotLeaveTheLoadingDialogUp() throws Exception {
        MasterDataActivity data = AppFlow.tap(AppFlow.home().findViewById(R.id.siteMasterDataLayoutId), MasterDataActivity.class);
        AppFlow.tap(data.findViewById(R.id.homeButtonId), SiteCentricHomeActivity.class);
        // MY SITES picked no site; the home in the background was killed and is recreated by the system
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup(new Bundle()).get();
        // The tap shows a ProgressDialog; the wait fails by timeout if the recreated home never
        // dismisses it.
        home.findViewById(R.id.fuelPricingId).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        AppFlow.waitFor(() -> !loading.isShowing());
    }

    @Test
    public void offlineHomeShowsTheHintAndTheUnsentPricesAndLogsOutToLogin() throws Exception {
        AppFlow.home();
        // a competitor price captured but not sent yet
        PageRecord page = new PageRecord(1.799, System.currentTimeMillis());
        page.key = "20001";
        page.currency = "GBP";
        page.description = "Unleaded";
        page.siteId = "10001";
        // Saved under "UK" before going offline, so the offline login's home reads it and shows
        // the count "1".
        PageCacheManager.getInstance(AppFlow.app()).savePage("UK", page);

        HomeScreenActivity home = Network.offlineHome();
        List<String> texts = AppFlow.texts(home.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Offline, unsent prices (1)", "You are offline", "Capture competitor prices",
                "Unsent prices", "1", "You have 7 days left to send your prices.", "Log out")));
        assertFalse(texts.contains("Site master data"));

        home.findViewById(R.id.logOutLayoutId).performClick();
        AppFlow.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The login is started with from = "Settings" even when the logout comes from the home.
        assertEquals("Settings", AppFlow.waitForActivity(LoginActivity.class).getStringExtra("from"));
        assertTrue(home.isFinishing());
        assertTrue(PreferenceStore.getInstance().isLoggedOut(home));
    }

    @Test
    public void rowsFollowTheRightsOfUserAndSiteAndTheOnlineState() throws Exception {
        HomeScreenActivity home = AppFlow.home();
        // Online, capturing competitor prices is hidden; it only appears once the network goes
        // (see the offline block below).
        assertEquals(View.GONE, visibility(home, R.id.captureCompetitorPrices));
        disable(user().getJSONArray("UserPermissions"), "CanViewWelleRel");
        // A site-level right on the first assigned site, changed together with the user-level
        // right above.
        disable(user().getJSONArray("AssignedShellSites").getJSONObject(0).getJSONArray("SitePermissionList"), "CanMaintainSiteDetailsForSite");
        // The home from the first login was built with the old rights; only a new login reads the
        // edited data.
        home = AppFlow.loginHome();
        assertEquals(View.GONE, visibility(home, R.id.welleRelId));
        // Disabling the one site right hides both the master data row and the trading hours row.
        assertEquals(View.GONE, visibility(home, R.id.siteMasterDataLayoutId));
        assertEquals(View.GONE, visibility(home, R.id.tradingOpeningHoursLayoutId));
        assertEquals(View.VISIBLE, visibility(home, R.id.pelraRioId));
        assertEquals(View.VISIBLE, visibility(home, R.id.competitorSiteMasterData));

        // the network goes: the rows that need it go, competitor prices can be captured, the user can log out
        Network.change(null);
        assertEquals(View.GONE, visibility(home, R.id.pelraRioId));
        assertEquals(View.GONE, visibility(home, R.id.competitorSiteMasterData));
        assertEquals(View.VISIBLE, visibility(home, R.id.captureCompetitorPrices));
        assertEquals(View.VISIBLE, visibility(home, R.id.logOutLayoutId));
    }

    @Test
    public void offersRowShowsThePendingOffersOfTheSiteAndOpensTheBank() throws Exception {
        HomeScreenActivity home = AppFlow.home();
        TextView count = home.findViewById(R.id.textViewOfferBankPendingNotificationNumber);
        // The pending count is filled after the offers request completes, so the test waits for
        // the count to become visible.
        AppFlow.waitFor(() -> count.getVisibility() == View.VISIBLE);
        assertEquals("1", count.getText().toString());
        assertEquals("Pending", ((TextView) home.findViewById(R.id.textViewOfferBankDataVerified)).getText().toString());
        // The offers request is filtered by the home's site through the siteId query parameter.
        assertEquals("10001", LocalBackend.start().lastRequest("/offersbank_stg/api/offers").query.get("siteId"));
        assertEquals("10001", AppFlow.tap(home.findViewById(R.id.offerBankLayout), OfferBankActivity.class).getIntent().getStringExtra("selectedSiteKey"));

        // once the site's pending offer is answered, the row shows none pending
        LocalBackend.start().data("messages_offers").getJSONArray("offers").getJSONObject(0).getJSONArray("sites").getJSONObject(0).put("status", "OPTEDIN");
        // A newly built home is needed, since the first one does not load the offers again by
        // itself.
        HomeScreenActivity again = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        TextView verified = again.findViewById(R.id.textViewOfferBankDataVerified);
        // The verified text starts empty and is filled from the offers response, so its length
        // shows the load finished.
        AppFlow.waitFor(() -> verified.getText().length() > 0);
        assertEquals("No offers for this site.", verified.getText().toString());
        assertEquals("0", ((TextView) again.findViewById(R.id.textViewOfferBankPendingNotificationNumber)).getText().toString());
    }
}
