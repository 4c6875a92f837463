package competitors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import app.manager.AppManager;
import app.track.RouteTrack;
import app.widgets.ScoreView;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.CmdAddCoordinatesActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.CmdAddLocationActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.CmdAddRankingActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.CmdChangeRequestActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.CompetitorMasterDataLocationActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.CompetitorMasterDataOverview;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.CompetitorSiteMasterDataList;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.EditCmdRankingActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.EditSiteInformationActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.NewSiteInformationActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.overview.CmdOverview;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import localbackend.LocalBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.AppFlow;

/** The competitor site master data screens, reached from the home screen's competitor row. */
@RunWith(RobolectricTestRunner.class)
public class CompetitorMasterDataTest {

    private LocalBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = Fixture.signIn(true);
    }

    private static CompetitorSiteMasterDataList openList() {
        return Robolectric.buildActivity(CompetitorSiteMasterDataList.class).setup().get();
    }

    /** Taps the competitor of the list with this name: its overview opens. */
    private static CmdOverview openOverview(CompetitorSiteMasterDataList list, String name) throws Exception {
        TableLayout rows = list.findViewById(R.id.compSiteslist);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.captureCompPricesTitle);
            if (title != null && title.getText().toString().equals(name)) {
                rows.getChildAt(i).findViewById(R.id.captureCompPricesRow).performClick();
            }
        }
        CmdOverview overview = AppFlow.opened(CmdOverview.class);
        AppFlow.waitFor(() -> AppFlow.texts(overview.findViewById(R.id.ranking_layout_id)).size() > 3);
        return overview;
    }

    /** Roadside Fuel's overview, its location Edit, then "Use map": the map screen opens. */
    private static CompetitorMasterDataLocationActivity useMap() throws Exception {
        CmdOverview overview = openOverview(openList(), "Roadside Fuel");
        overview.findViewById(R.id.locationView_edit).performClick();
        AppFlow.idle();
        android.widget.ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        CompetitorMasterDataLocationActivity map = AppFlow.opened(CompetitorMasterDataLocationActivity.class);
        AppFlow.idle();
        return map;
    }

    /** "Use map", then the pin moved to the point. */
    private static CompetitorMasterDataLocationActivity useMapMovedTo(double latitude, double longitude) throws Exception {
        CompetitorMasterDataLocationActivity map = useMap();
        map.findViewById(R.id.locationCrosshair).performClick();
        map.onMapClick(new LatLng(latitude, longitude));
        return map;
    }

    /** Step 1 of a new site: "New Fuel", 5 New Street, Springfield, opened 1/1/2025; submitted. */
    private static void typeNewSite(NewSiteInformationActivity information) {
        ((EditText) information.findViewById(R.id.edit_site_name)).setText("New Fuel");
        ((EditText) information.findViewById(R.id.edit_address)).setText("5 New Street");
        ((EditText) information.findViewById(R.id.edit_city)).setText("Springfield");
        ((TextView) information.findViewById(R.id.opening_date_field)).setText("01/01/2025");
        information.findViewById(R.id.submit_button).performClick();
    }

    private static JSONObject attribute(JSONObject request, String name) throws Exception {
        JSONArray attributes = request.getJSONObject("RequestParam").getJSONArray("Attributes");
        for (int i = 0; i < attributes.length(); i++) {
            if (attributes.getJSONObject(i).getString("Name").equals(name)) {
                return attributes.getJSONObject(i).getJSONArray("Values").getJSONObject(0);
            }
        }
        return null;
    }

    @Test
    public void listShowsTheSitesCompetitorsAndTheOverviewTheirMasterData() throws Exception {
        // The competitors hub offers price capture and the master data, with the notice of unverified sites.
        CompetitorMasterDataOverview hub = Robolectric.buildActivity(CompetitorMasterDataOverview.class).setup().get();
        assertEquals(View.VISIBLE, hub.findViewById(R.id.captureCompetitorPrices).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.compMasterDataVerified).getVisibility());
        hub.findViewById(R.id.compMasterDataLayoutId).performClick();
        CompetitorSiteMasterDataList list = AppFlow.opened(CompetitorSiteMasterDataList.class);
        List<String> rows = AppFlow.texts(list.findViewById(R.id.compSiteslist));
        // Only the current site's competitors, A to Z, each marked unverified.
        assertTrue(rows.toString(), rows.indexOf("Budget Gas") >= 0 && rows.indexOf("Budget Gas") < rows.indexOf("Roadside Fuel"));
        assertTrue(rows.toString(), !rows.contains("Hill Top Service") && rows.contains("Not verified"));

        CmdOverview overview = openOverview(list, "Roadside Fuel");
        List<String> info = AppFlow.texts(overview.findViewById(R.id.cmd_site_info_layout));
        assertTrue(info.toString(), info.stream().anyMatch(t -> t.endsWith("Roadside Fuel")));
        List<String> ranking = AppFlow.texts(overview.findViewById(R.id.ranking_layout_id));
        assertTrue(ranking.toString(), ranking.containsAll(List.of("Motorway", "4", "/5", "2")));
        assertTrue(((TextView) overview.findViewById(R.id.locationView_latitude)).getText().toString().contains("52.3702"));

        // The change requests tab lists the pending requests; a tap opens one.
        overview.findViewById(R.id.masterDataHeaderPanelTab2).performClick();
        TableLayout requests = overview.findViewById(R.id.masterDataLayoutChangeRequest);
        AppFlow.waitFor(() -> requests.getChildCount() > 0);
        ((TableLayout) requests.getChildAt(0)).getChildAt(0).performClick();
        CmdChangeRequestActivity request = AppFlow.opened(CmdChangeRequestActivity.class);
        assertEquals("1", ((TextView) request.findViewById(R.id.oldValuesValueId)).getText().toString().trim());
        assertEquals("2", ((TextView) request.findViewById(R.id.newValuesValueId)).getText().toString().trim());
    }

    @Test
    public void newCompetitorSiteIsAddedStepByStepAndListed() throws Exception {
        CompetitorSiteMasterDataList list = openList();
        list.findViewById(R.id.cmd_AddNewSite).performClick();
        NewSiteInformationActivity information = AppFlow.opened(NewSiteInformationActivity.class);

        // Step 1 refuses missing fields.
        information.findViewById(R.id.submit_button).performClick();
        assertEquals("Fill in all fields", AppFlow.alertMessage());
        ShadowDialog.getLatestDialog().dismiss();
        typeNewSite(information);

        // Step 2: the coordinates typed on "Enter coordinates" are the site's; step 3: the second road type.
        CmdAddLocationActivity location = AppFlow.opened(CmdAddLocationActivity.class);
        location.findViewById(R.id.cmd_coordinates).performClick();
        CmdAddCoordinatesActivity coordinates = AppFlow.opened(CmdAddCoordinatesActivity.class);
        ((EditText) coordinates.findViewById(R.id.coordinatesEditMode_latitudePart1)).setText("52");
        ((EditText) coordinates.findViewById(R.id.coordinatesEditMode_latitudePart2)).setText("2583");
        ((EditText) coordinates.findViewById(R.id.coordinatesEditMode_longitudePart1)).setText("4");
        ((EditText) coordinates.findViewById(R.id.coordinatesEditMode_longitudePart2)).setText("5587");
        submit(coordinates);
        location.findViewById(R.id.location_submit).performClick();
        CmdAddRankingActivity ranking = AppFlow.opened(CmdAddRankingActivity.class);
        ((Spinner) ranking.findViewById(R.id.rankingRoadSpinner)).setSelection(1);
        AppFlow.idle();
        ranking.findViewById(R.id.submit_button).performClick();
        AppFlow.waitFor(() -> backend.lastRequest(".*/SetShellSiteAttributes") != null);

        JSONObject sent = new JSONObject(backend.lastRequest(".*/SetShellSiteAttributes").body);
        assertEquals("2", sent.getJSONObject("RequestParam").getString("RequestType"));
        assertEquals("10001", sent.getJSONObject("RequestParam").getString("SiteId"));
        assertEquals("5 New Street", attribute(sent, "Site_Address").getString("Value"));
        assertEquals(52.2583, attribute(sent, "Latitude_No").getDouble("Value"), 1e-9);
        assertEquals(4.5587, attribute(sent, "Longitude_No").getDouble("Value"), 1e-9);
        assertEquals("2", attribute(sent, "ROAD_TYPE_CODE").getString("Value"));
        assertEquals("NL", attribute(sent, "Country_Code").getString("Value"));
        AppFlow.waitFor(() -> AppFlow.alertMessage() != null);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

        CompetitorSiteMasterDataList reopened = AppFlow.opened(CompetitorSiteMasterDataList.class);
        assertTrue(AppFlow.texts(reopened.findViewById(R.id.compSiteslist)).contains("New Fuel"));
    }

    @Test
    public void useMapSendsTheMovedPin() throws Exception {
        CompetitorMasterDataLocationActivity map = useMapMovedTo(52.3711, 4.8967);
        map.findViewById(R.id.location_submit).performClick();
        AppFlow.waitFor(() -> attributeSent("Latitude_No") != null);
        assertEquals("52.3711", attributeSent("Latitude_No"));
        assertEquals("4.8967", attributeSent("Longitude_No"));
    }

    @Test
    public void useMapLeftByPreviousOrWithThePinNotMovedSendsNothingAndKeepsTheSitesPoint() throws Exception {
        CompetitorMasterDataLocationActivity map = useMapMovedTo(52.3711, 4.8999);
        map.findViewById(R.id.location_pervious).performClick();
        assertEquals(52.3702, AppManager.getInstance().getCurrentSite().getLatitude(), 1e-9);
        map = useMap();
        map.findViewById(R.id.location_submit).performClick();
        AppFlow.waitFor(map::isFinishing);
        assertNull(backend.lastRequest(".*/SetShellSiteAttributes"));
    }

    @Test
    public void useMapSendsTheCoordinatesTypedOnTheMapAndKeepsThem() throws Exception {
        CompetitorMasterDataLocationActivity map = useMap();
        map.findViewById(R.id.cmd_coordinates).performClick();
        CmdAddCoordinatesActivity coordinates = AppFlow.opened(CmdAddCoordinatesActivity.class);
        ((EditText) coordinates.findViewById(R.id.coordinatesEditMode_latitudePart2)).setText("3745");
        ((EditText) coordinates.findViewById(R.id.coordinatesEditMode_longitudePart2)).setText("9012");
        submit(coordinates);
        map.findViewById(R.id.location_submit).performClick();
        assertEquals("Your data has been submitted.", AppFlow.waitForAlertMessage());
        assertEquals("52.3745", attributeSent("Latitude_No"));
        assertEquals("4.9012", attributeSent("Longitude_No"));
        // OK goes back to the overview and the next map with the point sent, not the old one.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        AppFlow.idle();
        assertTrue(map.isFinishing());
        assertEquals(52.3745, AppManager.getInstance().getCurrentSite().getLatitude(), 1e-9);
    }

    @Test
    public void markAsVerifiedSendsEveryUnverifiedSite() throws Exception {
        CompetitorSiteMasterDataList list = openList();
        list.findViewById(R.id.data_verified_check).performClick();
        AppFlow.waitFor(() -> backend.received().stream().filter(r -> r.path.endsWith("/SetShellSiteAttributes")).count() == 2);
        List<String> names = new java.util.ArrayList<>();
        for (LocalBackend.Request request : backend.received()) {
            if (request.path.endsWith("/SetShellSiteAttributes")) {
                names.add(attribute(new JSONObject(request.body), "Site_Name").getString("Value"));
            }
        }
        assertTrue(names.toString(), names.containsAll(List.of("Budget Gas", "Roadside Fuel")));

        // The marks are kept: a site added next loads the list again, and only the new site reads
        // "Not verified" (checked here, not in a test of its own: the marks outlast a test).
        list.findViewById(R.id.cmd_AddNewSite).performClick();
        NewSiteInformationActivity information = AppFlow.opened(NewSiteInformationActivity.class);
        typeNewSite(information);
        AppFlow.opened(CmdAddLocationActivity.class).findViewById(R.id.location_submit).performClick();
        AppFlow.opened(CmdAddRankingActivity.class).findViewById(R.id.submit_button).performClick();
        AppFlow.waitFor(() -> AppFlow.alertMessage() != null);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

        List<String> rows = AppFlow.texts(AppFlow.opened(CompetitorSiteMasterDataList.class).findViewById(R.id.compSiteslist));
        assertTrue(rows.toString(), rows.contains("New Fuel"));
        assertEquals(rows.toString(), 1, java.util.Collections.frequency(rows, "Not verified"));
    }

    @Test
    public void changedRankingAndSiteInformationAreSent() throws Exception {
        CmdOverview overview = openOverview(openList(), "Roadside Fuel");
        overview.findViewById(R.id.rankingEdit).performClick();
        EditCmdRankingActivity edit = AppFlow.opened(EditCmdRankingActivity.class);
        TableLayout scores = edit.findViewById(R.id.rankingTable);
        ((ScoreView) scores.getChildAt(0)).getPicker().setSelection(5);
        edit.findViewById(R.id.submit_button).performClick();
        AppFlow.waitFor(() -> backend.lastRequest(".*/SetShellSiteAttributes") != null);

        JSONObject sent = new JSONObject(backend.lastRequest(".*/SetShellSiteAttributes").body);
        assertEquals("5", attribute(sent, "Visibility_Score_No").getString("Value"));
        assertNull(attribute(sent, "Accessibility_Score_No"));
        AppFlow.waitFor(() -> AppManager.getInstance().isRefreshPending());
        assertEquals("5", AppManager.getInstance().getCurrentSite().getRankingData().visibility.value);

        overview.findViewById(R.id.siteInfoEdit).performClick();
        EditSiteInformationActivity information = AppFlow.opened(EditSiteInformationActivity.class);
        assertEquals("1 Ring Road", ((EditText) information.findViewById(R.id.edit_address)).getText().toString());
        ((EditText) information.findViewById(R.id.edit_address)).setText("2 Ring Road");
        information.findViewById(R.id.submit_button).performClick();
        AppFlow.waitFor(() -> attributeSent("Site_Address") != null);
        assertEquals("2 Ring Road", attributeSent("Site_Address"));
    }

    private String attributeSent(String name) {
        try {
            LocalBackend.Request request = backend.lastRequest(".*/SetShellSiteAttributes");
            JSONObject value = request == null ? null : attribute(new JSONObject(request.body), name);
            return value == null ? null : value.getString("Value");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void coordinatesNeedFourDecimalsAndAPlaceOnEarth() throws Exception {
        CmdOverview overview = openOverview(openList(), "Roadside Fuel");
        CmdAddCoordinatesActivity coordinates = Robolectric.buildActivity(CmdAddCoordinatesActivity.class,
                new Intent().putExtra("fromwhich", 1)).setup().get();
        EditText latitude = coordinates.findViewById(R.id.coordinatesEditMode_latitudePart1);
        EditText latitudeFraction = coordinates.findViewById(R.id.coordinatesEditMode_latitudePart2);
        assertEquals("52", latitude.getText().toString());

        latitudeFraction.setText("12");
        submit(coordinates);
        assertEquals("Four decimals needed", AppFlow.alertMessage());
        ShadowDialog.getLatestDialog().dismiss();

        latitude.setText("95");
        latitudeFraction.setText("1234");
        submit(coordinates);
        assertEquals("Coordinates out of range", AppFlow.alertMessage());
        ShadowDialog.getLatestDialog().dismiss();
        assertNull(backend.lastRequest(".*/SetShellSiteAttributes"));

        latitude.setText("51");
        // the submit ends before the screen's thread runs again: it still says the data is submitted
        Object site = AppManager.getInstance().getCurrentSite();
        coordinates.findViewById(R.id.coordinatesEditMode_submit).performClick();
        for (int i = 0; i < 1500 && AppManager.getInstance().getCurrentSite() == site; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        assertEquals("Your data has been submitted.", AppFlow.waitForAlertMessage());
        JSONObject sent = new JSONObject(backend.lastRequest(".*/SetShellSiteAttributes").body);
        assertEquals(51.1234, attribute(sent, "Latitude_No").getDouble("Value"), 1e-9);
        assertEquals("20001", sent.getJSONObject("RequestParam").getString("CompetitorId"));
    }

    @Test
    public void competitorPickedInTheSpinnerIsShown() throws Exception {
        // The server lists the other site's competitor (Hill Top Service, site 10002) first.
        AppManager.getInstance().getSiteList(AppFlow.app()).sort(java.util.Comparator.comparing((RouteTrack track) -> !"10002".equals(track.label2)));
        CmdOverview overview = openOverview(openList(), "Roadside Fuel");
        Spinner spinner = overview.findViewById(R.id.cmd_sitesList);
        assertEquals("Budget Gas", spinner.getAdapter().getItem(1).toString());
        // One selection event, as a tap in the list gives (Robolectric's setSelection(int) gives two).
        spinner.setSelection(1, false);
        AppFlow.idle();
        // The overview loads (its loading dialog), clears the shown site and shows the fetched one.
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        AppFlow.waitFor(() -> !loading.isShowing() && AppFlow.texts(overview.findViewById(R.id.cmd_site_info_layout))
                .stream().anyMatch(t -> t.endsWith("Budget Gas") || t.endsWith("Roadside Fuel")));
        List<String> info = AppFlow.texts(overview.findViewById(R.id.cmd_site_info_layout));
        assertTrue(info.toString(), info.stream().anyMatch(t -> t.endsWith("Budget Gas")));
        assertTrue(info.toString(), info.stream().noneMatch(t -> t.endsWith("Roadside Fuel")));
    }

    @Test
    public void anOverviewTurnedWhileASiteSwitchIsRefusedClosesInsteadOfShowingNoSite() throws Exception {
        AppManager.getInstance().getSiteList(AppFlow.app()).sort(java.util.Comparator.comparing((RouteTrack track) -> !"10002".equals(track.label2)));
        CmdOverview overview = openOverview(openList(), "Roadside Fuel");
        backend.data("competitors").getJSONObject("attributes").remove("20002");
        ((Spinner) overview.findViewById(R.id.cmd_sitesList)).setSelection(1, false);
        AppFlow.waitForAlertMessage();
        assertTrue(Robolectric.buildActivity(CmdOverview.class).setup().get().isFinishing()); // the screen turned
    }

    @Test
    public void refusedCoordinatesKeepTheScreenWithOneAlert() throws Exception {
        CmdOverview overview = openOverview(openList(), "Roadside Fuel");
        // Roadside Fuel is no longer assigned to the site: the server refuses its update (404).
        backend.data("competitors").getJSONArray("sites").getJSONObject(0).getJSONArray("AssignedCompetitorSites").remove(0);
        overview.findViewById(R.id.locationView_edit).performClick();
        AppFlow.idle();
        android.widget.ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        CmdAddCoordinatesActivity coordinates = AppFlow.opened(CmdAddCoordinatesActivity.class);
        ((EditText) coordinates.findViewById(R.id.coordinatesEditMode_latitudePart2)).setText("3745");
        coordinates.findViewById(R.id.coordinatesEditMode_submit).performClick();
        AppFlow.waitFor(() -> !alertsOn(coordinates).isEmpty());
        // the screen's worker would go on right after the alert
        Thread.sleep(200);
        AppFlow.idle();
        assertNotNull(backend.lastRequest(".*/SetShellSiteAttributes"));
        assertEquals(List.of("Unspecified error occurred."), alertsOn(coordinates));
        assertFalse("the coordinates screen closed", coordinates.isFinishing());
    }

    /** The messages of the alerts showing on the screen (a worker of an earlier test may still show its own). */
    private static List<String> alertsOn(Activity screen) {
        List<String> alerts = new java.util.ArrayList<>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.alertDialogMessage) != null
                    && ((android.content.ContextWrapper) dialog.getContext()).getBaseContext() == screen) {
                alerts.add(((TextView) dialog.findViewById(R.id.alertDialogMessage)).getText().toString());
            }
        }
        return alerts;
    }

    private static void submit(Activity coordinates) throws Exception {
        coordinates.findViewById(R.id.coordinatesEditMode_submit).performClick();
        AppFlow.waitFor(() -> AppFlow.alertMessage() != null || !((View) coordinates.findViewById(R.id.coordinatesEditMode_submit)).isShown()
                || ((Activity) coordinates).isFinishing());
    }
}
