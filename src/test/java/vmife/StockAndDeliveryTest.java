/*
 * Robolectric tests cover stock and delivery: the home-screen row opens an overview with a
 * readings tab and a deliveries tab, which lead to the stock entry, delivery edit and unexpected
 * delivery screens. Each test starts its own LocalBackend. The "vmife" events array in that
 * backend is live: some tests change it before opening the overview to shape what the app loads.
 * Tests also read the array after a submit to see whether a row was added or changed. The site
 * spinner's first selection reloads the site behind a progress dialog, so every way of opening the
 * overview waits for that dialog. The spinner behaviour is switched on for this whole class and
 * switched off again afterwards.
 */
package vmife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.homeScreen.HomeScreenActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.vmife.stockAndDelivery.activities.AddUnexpectedDeliveriesActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.vmife.stockAndDelivery.activities.EditStockReadingsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.vmife.stockAndDelivery.activities.EditStocksDelieveryActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.vmife.stockAndDelivery.activities.StockAndDeliveryOverview;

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
import org.robolectric.shadows.ShadowLog;

/** Stock and delivery: home row -> overview (stock tab, delivery tab) -> enter stock / edit deliveries / add unexpected. */
@RunWith(RobolectricTestRunner.class)
public class StockAndDeliveryTest {

    @BeforeClass
    public static void spinnersAsOnAndroid() {
        // Set once for every test in the class; spinnersBack reverts it so other test classes are
        // not affected.
        Fixture.spinnersAsOnAndroid(true);
    }

    @AfterClass
    public static void spinnersBack() {
        Fixture.spinnersAsOnAndroid(false);
    }

    /** The home screen's stock and delivery row: it loads the site and opens the overview. */
    private static StockAndDeliveryOverview open(HomeScreenActivity home) throws Exception {
        // Taps the home row, then waits for the site reload that the overview starts.
        return shown(AppFlow.tap(home.findViewById(R.id.pelraRioId), StockAndDeliveryOverview.class));
    }

    private static StockAndDeliveryOverview openOverview() throws Exception {
        return open(AppFlow.home());
    }

    /** The site spinner's first selection, after layout, reloads the site behind a progress dialog. */
    private static StockAndDeliveryOverview shown(StockAndDeliveryOverview overview) throws Exception {
        // A null dialog covers the case where no progress dialog was ever shown.
        AppFlow.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return overview;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static JSONObject lastSent(LocalBackend backend) throws Exception {
        // Only the first entry of the posted content array; a multi-row submit is read in full
        // where needed.
        return new JSONObject(backend.lastRequest("/prodapi/PelraRio").body).getJSONArray("content").getJSONObject(0);
    }

    private static JSONArray rows(LocalBackend backend) throws Exception {
        // The seed holds 5 events: a stock submit adds one (6), while confirming a delivery
        // changes row 2 in place (still 5).
        return backend.data("vmife").getJSONArray("events");
    }

    @Test
    public void overviewShowsEachTanksReadingAndNextDeliveryAndTheDeliveriesPerTank() throws Exception {
        LocalBackend backend = LocalBackend.start();
        StockAndDeliveryOverview overview = openOverview();
        // The overview loads its rows through a query filtered on site 10001.
        assertTrue(backend.lastRequest("/prodapi/RSMA_combined2_view").query.get("$filter").startsWith("site_id eq '10001'"));

        TableLayout readings = overview.findViewById(R.id.stock_reading_table);
        // Two tanks: tank 1 shows 12000 litres and a next delivery of 10000 litres, and tank 2 has
        // no planned delivery, so its text is empty. The button counts the selected tanks, 0 here.
        assertEquals(2, readings.getChildCount());
        View tank1 = readings.getChildAt(0);
        assertEquals("Tank 1", text(tank1, R.id.tankNameTextView));
        assertEquals("12000 litres", text(tank1, R.id.stockReadingValue));
        assertTrue(text(tank1, R.id.stockNextDelivery).endsWith("10000 litres"));
        assertEquals("", text(readings.getChildAt(1), R.id.stockNextDelivery));
        assertEquals("Enter stock (0)", text(overview.getWindow().getDecorView(), R.id.stockEditDetailsButton));

        // Tab 2 shows one delivery record (10000) under tank 1 and "No delivery planned" under
        // tank 2.
        overview.findViewById(R.id.headerPanelTab2).performClick();
        TableLayout deliveries = overview.findViewById(R.id.stock_delivery_table);
        assertEquals(View.VISIBLE, overview.findViewById(R.id.stock_delivery_tab_id).getVisibility());
        assertEquals(1, ((TableLayout) deliveries.getChildAt(0).findViewById(R.id.stock_delivery_record_table)).getChildCount());
        assertEquals("10000", text(deliveries.getChildAt(0), R.id.litresTankDeliveryReading));
        assertEquals("No delivery planned", text(deliveries.getChildAt(1), R.id.NoDeliveryMsg));
        assertEquals("Tank 2", text(deliveries.getChildAt(1), R.id.tankNameTextView));
    }

    @Test
    public void enteringAReadingForASelectedTankPostsItAsStock() throws Exception {
        LocalBackend backend = LocalBackend.start();
        StockAndDeliveryOverview overview = openOverview();
        ((TableLayout) overview.findViewById(R.id.stock_reading_table)).getChildAt(0).performClick();
        assertEquals("Enter stock (1)", ((TextView) overview.findViewById(R.id.stockEditDetailsButton)).getText().toString());
        EditStockReadingsActivity entry = AppFlow.tap(overview.findViewById(R.id.stockEditDetailsButton), EditStockReadingsActivity.class);
        TableLayout table = entry.findViewById(R.id.stockReadingEditDetailsTable);
        assertEquals(1, table.getChildCount());
        EditText reading = table.getChildAt(0).findViewById(R.id.stockEditDetailsRowReading);
        assertEquals("12000", reading.getText().toString());
        reading.setText("15000");
        entry.findViewById(R.id.stockReadingEditDetailsSubmit).performClick();

        assertEquals("The data was submitted.", AppFlow.waitForAlertMessage());
        JSONObject sent = lastSent(backend);
        // The reading is posted as a STOCK event for tank 1 with product ULG95, and the backend
        // adds it as a sixth row.
        assertEquals("STOCK", sent.getString("thetype"));
        assertEquals("15000", sent.getString("thevolume"));
        assertEquals("1", sent.getString("tank_id"));
        assertEquals("ULG95", sent.getString("Product_Code"));
        assertEquals(6, rows(backend).length());
    }

    @Test
    public void confirmingAnExpectedDeliveryWithAnotherVolumeChangesThatDelivery() throws Exception {
        LocalBackend backend = LocalBackend.start();
        StockAndDeliveryOverview overview = openOverview();
        overview.findViewById(R.id.headerPanelTab2).performClick();
        TableLayout deliveries = overview.findViewById(R.id.stock_delivery_table);
        // Selecting the delivery changes the button to "Edit tank (1)"; the order number ORD-5001
        // is shown in the row's last-reading field.
        deliveries.getChildAt(0).findViewById(R.id.delivery_select_check).performClick();
        assertEquals("Edit tank (1)", ((TextView) overview.findViewById(R.id.stockEditDetailsButton)).getText().toString());
        EditStocksDelieveryActivity edit = AppFlow.tap(overview.findViewById(R.id.stockEditDetailsButton), EditStocksDelieveryActivity.class);
        View row = ((TableLayout) edit.findViewById(R.id.stockReadingEditDetailsTable)).getChildAt(0);
        assertEquals("ORD-5001", text(row, R.id.stockEditDetailsRow2LastReading));
        ((EditText) row.findViewById(R.id.stockEditDetailsRowReading)).setText("9500");
        edit.findViewById(R.id.stockReadingEditDetailsSubmit).performClick();

        assertEquals("The data was submitted.", AppFlow.waitForAlertMessage());
        assertEquals("ORD-5001", lastSent(backend).getString("order_number"));
        // Still 5 rows: the existing row 2 now holds 9500 instead of 10000.
        assertEquals(5, rows(backend).length());
        assertEquals(9500, rows(backend).getJSONObject(2).getLong("thevolume"));
    }

    @Test
    public void anUnexpectedDeliveryIsKeptSubmittedAndThenListedWithTheOthers() throws Exception {
        LocalBackend backend = LocalBackend.start();
        // The home screen is kept so the overview can be reopened from it after the submit.
        HomeScreenActivity home = AppFlow.home();
        StockAndDeliveryOverview overview = open(home);
        overview.findViewById(R.id.headerPanelTab2).performClick();
        View tank2 = ((TableLayout) overview.findViewById(R.id.stock_delivery_table)).getChildAt(1);
        // The add button of tank 2 (row 1) opens the form prefilled for Tank 2; the order number
        // goes in the last-reading field.
        AddUnexpectedDeliveriesActivity add = AppFlow.tap(tank2.findViewById(R.id.addUnexpcetedDeliveryButton), AddUnexpectedDeliveriesActivity.class);
        View row = ((TableLayout) add.findViewById(R.id.stockReadingEditDetailsTable)).getChildAt(0);
        assertEquals("Tank 2", text(row, R.id.stockEditDetailsTankNumber));
        ((EditText) row.findViewById(R.id.stockEditDetailsRowReading)).setText("5000");
        ((EditText) row.findViewById(R.id.stockEditDetailsRow2LastReading)).setText("U-77");
        add.findViewById(R.id.stockReadingEditDetailsSubmit).performClick();

        assertEquals("The data was submitted.", AppFlow.waitForAlertMessage());
        JSONObject sent = lastSent(backend);
        // Posted as a DELIVERY for tank 2 with product DSL and order U-77.
        assertEquals("DELIVERY", sent.getString("thetype"));
        assertEquals("2", sent.getString("tank_id"));
        assertEquals("DSL", sent.getString("Product_Code"));
        assertEquals("U-77", sent.getString("order_number"));

        // After reopening, tank 2 lists the 5000 delivery, and its no-delivery message is gone.
        overview = open(home);
        overview.findViewById(R.id.headerPanelTab2).performClick();
        tank2 = ((TableLayout) overview.findViewById(R.id.stock_delivery_table)).getChildAt(1);
        assertEquals("5000", text(tank2, R.id.litresTankDeliveryReading));
        assertEquals(View.GONE, tank2.findViewById(R.id.NoDeliveryMsg).getVisibility());
    }

    @Test
    public void anUnexpectedDeliveryWithAnOrderNumberButNoVolumeGetsTheFormsAlert() throws Exception {
        LocalBackend backend = LocalBackend.start();
        StockAndDeliveryOverview overview = openOverview();
        overview.findViewById(R.id.headerPanelTab2).performClick();
        View tank2 = ((TableLayout) overview.findViewById(R.id.stock_delivery_table)).getChildAt(1);
        AddUnexpectedDeliveriesActivity add = AppFlow.tap(tank2.findViewById(R.id.addUnexpcetedDeliveryButton), AddUnexpectedDeliveriesActivity.class);
        View row = ((TableLayout) add.findViewById(R.id.stockReadingEditDetailsTable)).getChildAt(0);
        ((EditText) row.findViewById(R.id.stockEditDetailsRowReading)).setText("");
        ((EditText) row.findViewById(R.id.stockEditDetailsRow2LastReading)).setText("U-78");
        add.findViewById(R.id.stockReadingEditDetailsSubmit).performClick();
        // An order number without a volume is refused before anything is sent.
        assertEquals("Please fill in every field.", AppFlow.waitForAlertMessage());
        assertNull(backend.lastRequest("/prodapi/PelraRio"));
        Fixture.tap(AlertDialog.BUTTON_POSITIVE);
        // Confirming the alert must neither start a submit nor show a progress dialog.
        assertFalse("no progress dialog (nor its outcome) shows", ShadowDialog.getLatestDialog().isShowing());
        assertNull(backend.lastRequest("/prodapi/PelraRio"));
    }

    @Test
    public void aDeliveryForATankWithoutAStockReadingIsListedWithTheDeliveries() throws Exception {
        LocalBackend backend = LocalBackend.start();
        HomeScreenActivity home = AppFlow.home();
        // Copies row 2 through its JSON text to get a separate object, then turns it into a
        // 5000-litre diesel delivery, ORD-5002, for tank 3, which has no stock reading.
        rows(backend).put(new JSONObject(rows(backend).getJSONObject(2).toString()).put("tank_id", "3")
                .put("Product_Code", "DSL").put("Product_Name", "Diesel").put("thevolume", 5000).put("order_number", "ORD-5002"));
        StockAndDeliveryOverview overview = open(home);
        overview.findViewById(R.id.headerPanelTab2).performClick();
        TableLayout deliveries = overview.findViewById(R.id.stock_delivery_table);
        // Tank 3 gets a third delivery row with its 5000 litres.
        assertEquals(3, deliveries.getChildCount());
        assertEquals("5000", text(deliveries.getChildAt(2), R.id.litresTankDeliveryReading));
    }

    @Test
    public void theTanksListedAfterATankWithoutAStockReadingGetTheirOwnReadingAndUnexpectedDelivery() throws Exception {
        LocalBackend backend = LocalBackend.start();
        HomeScreenActivity home = AppFlow.home();
        // Adds a delivery for tank "0", a tank with no reading, so the deliveries list gets three
        // rows, with tank 2 at index 2.
        rows(backend).put(new JSONObject(rows(backend).getJSONObject(2).toString()).put("tank_id", "0").put("order_number", "ORD-5003"));
        StockAndDeliveryOverview overview = open(home);
        ((TableLayout) overview.findViewById(R.id.stock_reading_table)).getChildAt(0).performClick();
        EditStockReadingsActivity entry = AppFlow.tap(overview.findViewById(R.id.stockEditDetailsButton), EditStockReadingsActivity.class);
        TableLayout readings = entry.findViewById(R.id.stockReadingEditDetailsTable);
        // The tapped reading row still leads to Tank 1 alone.
        assertEquals(1, readings.getChildCount());
        assertEquals("Tank 1", text(readings.getChildAt(0), R.id.stockEditDetailsTankNumber));

        overview.findViewById(R.id.headerPanelTab2).performClick();
        View tank2 = ((TableLayout) overview.findViewById(R.id.stock_delivery_table)).getChildAt(2);
        AddUnexpectedDeliveriesActivity add = AppFlow.tap(tank2.findViewById(R.id.addUnexpcetedDeliveryButton), AddUnexpectedDeliveriesActivity.class);
        // The add button on row 2 must open tank 2's form, not a neighbour's.
        assertEquals("Tank 2", text(((TableLayout) add.findViewById(R.id.stockReadingEditDetailsTable)).getChildAt(0), R.id.stockEditDetailsTankNumber));
    }

    @Test
    public void aRefusedReadingShowsTheBackendsMessage() throws Exception {
        LocalBackend backend = LocalBackend.start();
        StockAndDeliveryOverview overview = openOverview();
        ((TableLayout) overview.findViewById(R.id.stock_reading_table)).getChildAt(0).performClick();
        EditStockReadingsActivity entry = AppFlow.tap(overview.findViewById(R.id.stockEditDetailsButton), EditStockReadingsActivity.class);
        // Removing tank 1's row after the entry screen is open makes the backend refuse the submit
        // with its own message.
        rows(backend).remove(0); // tank 1 is gone at the backend meanwhile
        AppFlow.slowLog(); // the app logs the refusal before it reads the message
        try {
            entry.findViewById(R.id.stockReadingEditDetailsSubmit).performClick();
            assertEquals("No tank 1 at site 10001", AppFlow.waitForAlertMessage());
        } finally {
            // ShadowLog.stream is static, so it is cleared in the finally block whether or not the
            // assertion passes.
            ShadowLog.stream = null;
        }
    }

    @Test
    public void readingChecksAnEmptyReadingIsRefusedAndOneAboveCapacityNeedsConfirmation() throws Exception {
        LocalBackend backend = LocalBackend.start();
        StockAndDeliveryOverview overview = openOverview();
        // Select-all picks both tanks, so the entry screen has two rows.
        overview.findViewById(R.id.reading_select_check_all).performClick();
        EditStockReadingsActivity entry = AppFlow.tap(overview.findViewById(R.id.stockEditDetailsButton), EditStockReadingsActivity.class);
        TableLayout table = entry.findViewById(R.id.stockReadingEditDetailsTable);
        assertEquals(2, table.getChildCount());

        EditText tank2 = table.getChildAt(1).findViewById(R.id.stockEditDetailsRowReading);
        // An empty reading is refused; the alert is dismissed before the next try.
        tank2.setText("");
        entry.findViewById(R.id.stockReadingEditDetailsSubmit).performClick();
        assertEquals("Please fill in every field.", AppFlow.waitForAlertMessage());
        ShadowDialog.getLatestDialog().dismiss();

        tank2.setText("45000");
        entry.findViewById(R.id.stockReadingEditDetailsSubmit).performClick();
        // 45000 exceeds tank 2's capacity: the app asks first and sends nothing until the question
        // is answered.
        assertEquals("The volume is above the tank capacity.", AppFlow.waitForAlertMessage());
        assertNull(backend.lastRequest("/prodapi/PelraRio"));
        // The negative button goes on with the submit, and both readings are posted, the second as
        // 45000.
        Fixture.tap(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("The data was submitted.", AppFlow.waitForAlertMessage());
        JSONArray sent = new JSONObject(backend.lastRequest("/prodapi/PelraRio").body).getJSONArray("content");
        assertEquals(2, sent.length());
        assertEquals("45000", sent.getJSONObject(1).getString("thevolume"));
    }

    @Test
    public void deliveryMarkedNotArrivedIsSentWithVolumeZeroAndTappingTheOverlayUndoesIt() throws Exception {
        LocalBackend backend = LocalBackend.start();
        StockAndDeliveryOverview overview = openOverview();
        overview.findViewById(R.id.headerPanelTab2).performClick();
        ((TableLayout) overview.findViewById(R.id.stock_delivery_table)).getChildAt(0).findViewById(R.id.delivery_select_check).performClick();
        EditStocksDelieveryActivity edit = AppFlow.tap(overview.findViewById(R.id.stockEditDetailsButton), EditStocksDelieveryActivity.class);
        View row = ((TableLayout) edit.findViewById(R.id.stockReadingEditDetailsTable)).getChildAt(0);
        EditText volume = row.findViewById(R.id.stockEditDetailsRowReading);

        // Delete sets the volume to 0 and shows "Not arrived"; tapping that overlay restores the
        // loaded 10000.
        row.findViewById(R.id.stockEditDetailsRowDelete).performClick();
        assertEquals("0", volume.getText().toString());
        assertEquals("Not arrived", text(row, R.id.stockDeleteMessage));
        row.findViewById(R.id.stockDeleteLayout).performClick();
        assertEquals("10000", volume.getText().toString());

        // Deleting again and submitting posts volume 0, and the backend stores 0 in row 2.
        row.findViewById(R.id.stockEditDetailsRowDelete).performClick();
        edit.findViewById(R.id.stockReadingEditDetailsSubmit).performClick();
        assertEquals("The data was submitted.", AppFlow.waitForAlertMessage());
        assertEquals("0", lastSent(backend).getString("thevolume"));
        assertEquals(0, rows(backend).getJSONObject(2).getLong("thevolume"));
    }

    @Test
    public void whenTheBackendFailsTheLastLoadedStockIsStillShownFromTheLocalStore() throws Exception {
        LocalBackend backend = LocalBackend.start();
        HomeScreenActivity home = AppFlow.home();
        // The first opening loads the rows and keeps them locally; then the events are replaced
        // with a string, so the backend can no longer serve rows.
        open(home);
        backend.data("vmife").put("events", "unavailable");

        StockAndDeliveryOverview overview = open(home);
        TableLayout readings = overview.findViewById(R.id.stock_reading_table);
        // The reopened overview still shows the two stored tanks, with tank 1 at 12000 litres.
        assertEquals(2, readings.getChildCount());
        assertEquals("12000 litres", text(readings.getChildAt(0), R.id.stockReadingValue));
    }
}
