/*
 * Robolectric tests go through the site events flow, with the site spinners running the Android
 * way for the whole class. Most tests start a LocalBackend, open the overview from the home row,
 * select tanks by clicking their rows or the select-all image, open an event screen from the
 * footer, fill it in and submit. sentEvents then parses the last body posted to
 * site_event_message_view, and the backend's "events" array shows whether a row was stored.
 * pickToDateTomorrow supplies the end date that tank closures and exceptional sales need.
 */
package vmife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;


import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.vmife.welleRel.activities.ExceptionalSalesActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.vmife.welleRel.activities.StockOutActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.vmife.welleRel.activities.TankClosureActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.vmife.welleRel.activities.WelleRelOverview;
import com.cynovia.sitibv.retailsitemanagers.ui.vmife.welleRel.activities.submissionLog.SubmissionLogDetails;
import com.cynovia.sitibv.retailsitemanagers.ui.vmife.welleRel.activities.submissionLog.SubmissionLogList;

import java.util.Calendar;

import localbackend.LocalBackend;

import support.AppFlow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** Site events: home row -> overview (tanks) -> stock-out / tank closure / exceptional sales, and the submission log. */
@RunWith(RobolectricTestRunner.class)
public class SiteEventsTest {

    /**
     * Set before any activity of this class is built, because the site spinners reload the site on
     * an unexpected selection call.
     */
    @BeforeClass
    public static void spinnersAsOnAndroid() {
        Fixture.spinnersAsOnAndroid(true);
    }

    /**
     * Restores the default so that other test classes keep Robolectric's usual spinner selection.
     */
    @AfterClass
    public static void spinnersBack() {
        Fixture.spinnersAsOnAndroid(false);
    }

    /** The home screen's site events row: it reads the site's events and tanks and opens the overview. */
    private static WelleRelOverview openOverview() throws Exception {
        // Uses whatever backend is current when AppFlow.home runs; most tests start theirs just
        // before this.
        return AppFlow.tap(AppFlow.home().findViewById(R.id.welleRelId), WelleRelOverview.class);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * One object per tank event is held under entry and m:properties. Tests that expect nothing
     * sent assert that lastRequest is null instead, since this would fail on a missing request.
     */
    private static JSONArray sentEvents(LocalBackend backend) throws Exception {
        return new JSONObject(backend.lastRequest("/prodapi/site_event_message_view").body)
                .getJSONObject("entry").getJSONArray("m:properties");
    }

    /** Picks an end date a day after now in the row's date dialog. */
    private static void pickToDateTomorrow(View row) throws Exception {
        // Opens the date dialog of the row's end field, sets a date one day ahead and confirms
        // with OK. Calendar.add rolls over month and year, so from the last day of a month it
        // picks the first day of the next.
        row.findViewById(R.id.toDateContent).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        ((DatePicker) dialog.findViewById(R.id.exceptionalDatePicker))
                .updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        dialog.findViewById(R.id.exceptionaltimePickerOK).performClick();
    }

    @Test
    public void overviewListsTheSitesTanksForSelection() throws Exception {
        LocalBackend backend = LocalBackend.start();
        WelleRelOverview overview = openOverview();
        // The combined view is asked for tank columns first; $select starting with tank_id is how
        // the tank query is recognised.
        assertTrue(backend.lastRequest("/prodapi/RSMA_combined2_view").query.get("$select").startsWith("tank_id"));

        TableLayout tanks = overview.findViewById(R.id.welleRelTableId);
        assertEquals(2, tanks.getChildCount());
        assertEquals("Tank 1", text(tanks.getChildAt(0), R.id.tankNameTextView));
        assertEquals("Unleaded 95", text(tanks.getChildAt(0), R.id.productNameTextView));
        assertEquals("Tank 2", text(tanks.getChildAt(1), R.id.tankNameTextView));
        // The footer with the event buttons shows even when no tank is selected.
        assertEquals(View.VISIBLE, overview.findViewById(R.id.welleRelOverviewFooter).getVisibility());

        overview.findViewById(R.id.stockOutButton).performClick();
        // With no tank selected the stock-out button starts no activity.
        assertNull("nothing selected, nothing opens", org.robolectric.Shadows.shadowOf(overview).peekNextStartedActivity());
    }

    @Test
    public void aStockOutWithReasonSalesAndRemarkIsSubmittedAsOneOpenEvent() throws Exception {
        LocalBackend backend = LocalBackend.start();
        WelleRelOverview overview = openOverview();
        ((TableLayout) overview.findViewById(R.id.welleRelTableId)).getChildAt(0).performClick();
        StockOutActivity stockOut = AppFlow.tap(overview.findViewById(R.id.stockOutButton), StockOutActivity.class);
        View main = stockOut.findViewById(R.id.mainEntryLayout);
        // A stock-out's end date is optional and shows this placeholder until one is picked.
        assertEquals("Optional", text(main, R.id.toDateContent));
        ((Spinner) main.findViewById(R.id.reasonSpinner)).setSelection(1);
        ((EditText) main.findViewById(R.id.averageSaleEditText)).setText("4200");
        ((EditText) main.findViewById(R.id.otherInfoEditText)).setText("Tank dry since noon");
        stockOut.findViewById(R.id.submitButtonId).performClick();

        assertEquals("The site event was submitted.", AppFlow.waitForAlertMessage());
        JSONObject sent = sentEvents(backend).getJSONObject(0);
        assertEquals("STOCKOUT", sent.getString("d:message_type"));
        // Reason spinner position 1 maps to the code SO_DEMAND in the sent event.
        assertEquals("SO_DEMAND", sent.getString("d:reason_code"));
        assertEquals("4200", sent.getString("d:average_daily_sales"));
        assertEquals("Tank dry since noon", sent.getString("d:other_information"));
        // With no end picked, the finish timestamp is sent as a single space, not an empty string.
        assertEquals(" ", sent.getString("d:event_finish_timestamp"));
        assertEquals("10001", sent.getString("d:site_id"));
        assertEquals("rsm.user", sent.getString("d:logged_by"));
        // One submission leaves six rows in the backend's events; the duplicate test checks this
        // same count to show that nothing more was stored.
        assertEquals(6, backend.data("vmife").getJSONArray("events").length());
    }

    @Test
    public void aTankClosureNeedsAnEndAfterItsStartAndIsSentWithoutSales() throws Exception {
        LocalBackend backend = LocalBackend.start();
        WelleRelOverview overview = openOverview();
        ((TableLayout) overview.findViewById(R.id.welleRelTableId)).getChildAt(1).performClick();
        TankClosureActivity closure = AppFlow.tap(overview.findViewById(R.id.tankClosureButton), TankClosureActivity.class);
        View main = closure.findViewById(R.id.mainEntryLayout);
        // A tank closure hides the average sales field, and the event is sent with an empty
        // average_daily_sales.
        assertEquals(View.GONE, main.findViewById(R.id.averageSalesLayout).getVisibility());
        closure.findViewById(R.id.submitButtonId).performClick();
        assertEquals("The end must be after the start.", AppFlow.waitForAlertMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // The refused submit made no request to the event endpoint.
        assertNull(backend.lastRequest("/prodapi/site_event_message_view"));

        pickToDateTomorrow(main);
        closure.findViewById(R.id.submitButtonId).performClick();
        assertEquals("The site event was submitted.", AppFlow.waitForAlertMessage());
        JSONObject sent = sentEvents(backend).getJSONObject(0);
        assertEquals("TANK CLOSURE", sent.getString("d:message_type"));
        assertEquals("2", sent.getString("d:tank_id"));
        assertEquals("TC_MAINT", sent.getString("d:reason_code"));
        assertEquals("", sent.getString("d:average_daily_sales"));
        // The timestamps are compared as strings, which orders them correctly only while both use
        // the same fixed-width format.
        assertTrue(sent.getString("d:event_finish_timestamp").compareTo(sent.getString("d:event_start_timestamp")) > 0);
    }

    @Test
    public void exceptionalSalesForTwoTanksApplyTheMainValuesToAllRows() throws Exception {
        LocalBackend backend = LocalBackend.start();
        WelleRelOverview overview = openOverview();
        // The select-all image selects both tanks, so the event is sent once per tank.
        overview.findViewById(R.id.allTankSelectionImage).performClick();
        ExceptionalSalesActivity sales = AppFlow.tap(overview.findViewById(R.id.exceptionalSalesButton), ExceptionalSalesActivity.class);
        View main = sales.findViewById(R.id.mainEntryLayout);
        TableLayout rows = sales.findViewById(R.id.welleRelTable);
        // The screen shows one extra row under the main entry, and a value typed in the main entry
        // is copied into it.
        assertEquals(1, rows.getChildCount());
        assertEquals("Expected sales:", text(main, R.id.averageSalesTitle));
        ((EditText) main.findViewById(R.id.averageSaleEditText)).setText("9000");
        assertEquals("9000", text(rows.getChildAt(0), R.id.averageSaleEditText));
        pickToDateTomorrow(main);
        sales.findViewById(R.id.submitButtonId).performClick();

        assertEquals("The site event was submitted.", AppFlow.waitForAlertMessage());
        JSONArray sent = sentEvents(backend);
        assertEquals(2, sent.length());
        for (int i = 0; i < 2; i++) {
            assertEquals("EXCEPTIONAL SALES", sent.getJSONObject(i).getString("d:message_type"));
            assertEquals("9000", sent.getJSONObject(i).getString("d:average_daily_sales"));
            assertEquals("ES_EVENT", sent.getJSONObject(i).getString("d:reason_code"));
            // Every sent event carries the same finish timestamp as the first, because the end is
            // picked once in the main entry.
            assertEquals(sent.getJSONObject(0).getString("d:event_finish_timestamp"), sent.getJSONObject(i).getString("d:event_finish_timestamp"));
        }
        assertEquals("1", sent.getJSONObject(0).getString("d:tank_id"));
        // Events are sent in tank order, tank 1 then tank 2.
        assertEquals("2", sent.getJSONObject(1).getString("d:tank_id"));
    }

    @Test
    public void submissionLogListsTheTanksEventsAndShowsTheDetailsOfOne() throws Exception {
        // No backend is started here; the seed events under the home screen's backend fill the
        // log.
        WelleRelOverview overview = openOverview();
        SubmissionLogList list = AppFlow.tap(overview.findViewById(R.id.submissionLogEntryId), SubmissionLogList.class);
        TableLayout table = list.findViewById(R.id.tanksSubmissionLogList);
        AppFlow.waitFor(() -> table.getChildCount() == 2);
        assertEquals("Tank 1", text(table.getChildAt(0), R.id.submissonLog_tankName));
        assertEquals("Stock-out", text(table.getChildAt(1), R.id.submissionLogOverviewTitle));
        // The second row is an open stock-out, so its date-to text is empty.
        assertEquals("", text(table.getChildAt(1), R.id.submissionLogOverviewDateTo));
        SubmissionLogDetails details = AppFlow.tap(table.getChildAt(1), SubmissionLogDetails.class);
        assertEquals("Delivery delayed", text(details.getWindow().getDecorView(), R.id.reasonSubmissionLogDetiles));
        assertEquals("3500 litres", text(details.getWindow().getDecorView(), R.id.dailySalesSubmissionLogDetiles));
        assertEquals("manager10001", text(details.getWindow().getDecorView(), R.id.loggedBySubmissionLogDetiles));
        assertEquals("dispatch", text(details.getWindow().getDecorView(), R.id.accBySubmissionLogDetiles));
        assertEquals("Truck planned", text(details.getWindow().getDecorView(), R.id.accCommSubmissionLogDetiles));
        assertEquals("Pump 3 dry", text(details.getWindow().getDecorView(), R.id.otherInfoSubmissionLogDetiles));
        assertEquals("Zeta Station", text(details.getWindow().getDecorView(), R.id.siteSubmissionLogDetiles));
    }

    @Test
    public void aStockOutIsSubmittedWhenNoStockOutReasonsAreConfigured() throws Exception {
        // Removes the stock-out reasons from the translations and restarts the app, so that the
        // next sign-in reads the changed data before the overview opens.
        LocalBackend backend = AppFlow.backend();
        backend.data("vmife").getJSONObject("translation").remove("VMIFE_Stockout_Reasons");
        AppFlow.startApp();
        WelleRelOverview overview = AppFlow.tap(AppFlow.loginHome().findViewById(R.id.welleRelId), WelleRelOverview.class);
        ((TableLayout) overview.findViewById(R.id.welleRelTableId)).getChildAt(0).performClick();
        StockOutActivity stockOut = AppFlow.tap(overview.findViewById(R.id.stockOutButton), StockOutActivity.class);
        ((EditText) stockOut.findViewById(R.id.mainEntryLayout).findViewById(R.id.averageSaleEditText)).setText("4200");
        // No reason is picked, because none is configured; the submit must still go through with
        // the sales value.
        stockOut.findViewById(R.id.submitButtonId).performClick();

        assertEquals("The site event was submitted.", AppFlow.waitForAlertMessage());
        assertEquals("4200", sentEvents(backend).getJSONObject(0).getString("d:average_daily_sales"));
    }

    @Test
    public void requiredSalesAndADuplicateReportAreRefused() throws Exception {
        LocalBackend backend = LocalBackend.start();
        WelleRelOverview overview = openOverview();
        ((TableLayout) overview.findViewById(R.id.welleRelTableId)).getChildAt(0).performClick();
        StockOutActivity stockOut = AppFlow.tap(overview.findViewById(R.id.stockOutButton), StockOutActivity.class);
        EditText sales = stockOut.findViewById(R.id.mainEntryLayout).findViewById(R.id.averageSaleEditText);

        // Empty sales are refused before any request is made.
        sales.setText("");
        stockOut.findViewById(R.id.submitButtonId).performClick();
        assertEquals("Please fill in every field.", AppFlow.waitForAlertMessage());
        ShadowDialog.getLatestDialog().dismiss();
        assertNull(backend.lastRequest("/prodapi/site_event_message_view"));

        sales.setText("100");
        stockOut.findViewById(R.id.submitButtonId).performClick();
        assertEquals("The site event was submitted.", AppFlow.waitForAlertMessage());
        ShadowDialog.getLatestDialog().dismiss();
        stockOut.findViewById(R.id.submitButtonId).performClick();
        // String.valueOf keeps the check working while AppFlow.alertMessage gives null because no
        // alert is showing yet.
        AppFlow.waitFor(() -> String.valueOf(AppFlow.alertMessage()).contains("already reported"));
        // Still six rows, the same as after a single submission, so the repeated report was
        // refused without being stored.
        assertEquals(6, backend.data("vmife").getJSONArray("events").length());
    }
}
