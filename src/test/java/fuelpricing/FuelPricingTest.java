/*
 * Robolectric tests of the fuel pricing screens for site 10001. setUp opens the overview from the
 * home screen and waits until the pump and competitor tables are filled and the loading dialog is
 * gone. Tests add price lists straight into the LocalBackend data with addPriceList. They then
 * call openOverview again so the screen reloads that data. Sent prices are checked through
 * backend.lastRequest, and what is shown is read from the views with AppFlow.texts.
 */
package fuelpricing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import app.core.DateUtils;
import app.data.DataManager;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities.CompetitorHistoryActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities.FuelPricingActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities.PumpPriceVolumeActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities.PumpPriceVolumeHistoryActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities.RecommendedPriceHistoryActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.homeScreen.HomeScreenActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.DateTimePickerLayout;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import localbackend.LocalBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.AppFlow;

/** The fuel pricing jobs, reached from the home screen's fuel pricing row (site 10001 "Zeta Station"). */
@RunWith(RobolectricTestRunner.class)
public class FuelPricingTest {

    private LocalBackend backend;
    private HomeScreenActivity home;
    /**
     * Replaced each time openOverview runs, so after a reload it always points at the newest
     * overview screen.
     */
    private FuelPricingActivity overview;

    @Before
    public void setUp() throws Exception {
        home = AppFlow.home();
        backend = LocalBackend.start();
        openOverview();
    }

    /**
     * Reopening taps the home row again, which is how data added to the backend after setUp gets
     * loaded.
     */
    private void openOverview() throws Exception {
        overview = AppFlow.tap(home.findViewById(R.id.fuelPricingId), FuelPricingActivity.class);
        // Each table counts as loaded once it has more than one child, that is, something beyond
        // its first row.
        TableLayout pump = overview.findViewById(R.id.fuelPrice_currentPricesAndVolumesTable);
        TableLayout competitor = overview.findViewById(R.id.fuelPricing_competitorPricesTable);
        // as a user, taps only once the loading spinner of the site and of its competitor is gone
        AppFlow.waitFor(() -> pump.getChildCount() > 1 && competitor.getChildCount() > 1 && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** A price list of the site of the given type, dated 2025-05-03, with "code price volume" items. */
    private void addPriceList(int type, String site, String... items) throws Exception {
        // The key is built as type-3-site; for example type 4 and site 20002 give "4-3-20002". Two
        // lists of the same type and site therefore get the same key unless a test re-keys one.
        JSONObject list = new JSONObject().put("Key", type + "-3-" + site).put("Type", type).put("ShipTo", site)
                .put("ValidAt", "2025-05-03T06:00:00").put("ExportStatus", "").put("UnitOfMeasurement", "L");
        for (String item : items) {
            // Each item is "code price volume" split on single spaces. For example, "ULP95 1.797
            // -1" gives ProCode and ProductKey ULP95, Price 1.797 and Volume -1.
            String[] v = item.split(" ");
            list.append("PriceList", new JSONObject().put("ProCode", v[0]).put("ProductKey", v[0]).put("Price", Double.valueOf(v[1])).put("Volume", Double.valueOf(v[2])));
        }
        // The list is appended to the backend's prices array, so only loads that happen after this
        // call see it.
        backend.data("fuel_pricing").getJSONArray("prices").put(list);
    }

    private PumpPriceVolumeActivity openEdit() throws Exception {
        return AppFlow.tap(overview.findViewById(R.id.fuelPrice_priceAndVolumesEdit), PumpPriceVolumeActivity.class);
    }

    @Test
    public void overviewShowsRecommendedCompetitorAndPumpPrices() throws Exception {
        // Prices in the culture's formats (N3 prices, N0 volumes), products by name.
        List<String> recommended = AppFlow.texts(overview.findViewById(R.id.fuelPrice_recommendedPricesTable));
        assertTrue(recommended.toString(), recommended.containsAll(List.of("Unleaded 95", "1.501", "1.799", "Diesel", "1.402", "1.689")));
        List<String> pump = AppFlow.texts(overview.findViewById(R.id.fuelPrice_currentPricesAndVolumesTable));
        assertTrue(pump.toString(), pump.containsAll(List.of("Unleaded 95", "12000", "1.789", "Diesel", "8000", "1.679")));
        TableLayout competitor = overview.findViewById(R.id.fuelPricing_competitorPricesTable);
        assertTrue(AppFlow.texts(competitor).toString(), AppFlow.texts(competitor).containsAll(List.of("1.759", "1.659")));
    }

    @Test
    public void exportOfTheSellOutPricesIsSentAndDisablesTheButton() throws Exception {
        View export = overview.findViewById(R.id.export_status_layout);
        assertTrue(export.isEnabled());
        export.performClick();
        assertEquals("Your data has been submitted.", AppFlow.waitForAlertMessage());

        // The export is a PATCH of the sell-out list with key 2-2-10001 whose body sets
        // ExportStatus to MANUEXP.
        LocalBackend.Request sent = backend.lastRequest(".*/Prices\\('2-2-10001'\\)");
        assertEquals("PATCH", sent.method);
        assertEquals("MANUEXP", new JSONObject(sent.body).getString("ExportStatus"));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The button is disabled only after the success alert is confirmed, so the wait follows
        // the click on button1.
        AppFlow.waitFor(() -> !export.isEnabled());
        assertEquals("RSOP exported", ((TextView) overview.findViewById(R.id.export_button_textView)).getText().toString());
        // Waiting for the reload's dialog to close keeps the test from ending while that load is
        // still running.
        AppFlow.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the reload that follows
    }

    @Test
    public void newPumpPriceIsSubmittedWithTheChosenDateAndTime() throws Exception {
        PumpPriceVolumeActivity edit = openEdit();
        TableLayout rows = edit.findViewById(R.id.edit_CurrentPriceAndVolumeTable);
        EditText price = rows.getChildAt(0).findViewById(R.id.edit_PriceView);
        assertEquals("1.789", price.getText().toString());
        // The plus button adds 0.001 to the price, so 1.789 becomes 1.790.
        rows.getChildAt(0).findViewById(R.id.edit_PlusButton).performClick();
        assertEquals("1.790", price.getText().toString());

        // The day comes from the date picker, the hour and minute (14:30) from the time picker.
        Calendar day = Calendar.getInstance();
        // The day is set two days back with hour 9; the hour set here is not expected to survive,
        // because only the date is taken from this picker.
        day.add(Calendar.DAY_OF_MONTH, -2);
        day.set(Calendar.HOUR_OF_DAY, 9);
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 14);
        time.set(Calendar.MINUTE, 30);
        ((DateTimePickerLayout) edit.findViewById(R.id.datePickerLayout)).setDateTime(day.getTimeInMillis(), true);
        ((DateTimePickerLayout) edit.findViewById(R.id.timePickerLayout)).setDateTime(time.getTimeInMillis(), false);
        edit.findViewById(R.id.edit_PumpVolumeSubmitButton).performClick();
        assertEquals("Your data has been submitted.", AppFlow.waitForAlertMessage());

        JSONObject sent = new JSONObject(backend.lastRequest(".*/Prices").body);
        // Type 3 is the pump price list, the same type the pump tests add with addPriceList.
        assertEquals(3, sent.getInt("Type"));
        assertEquals("10001", sent.getString("ShipTo"));
        assertEquals(1.79, sent.getJSONArray("PriceList").getJSONObject(0).getDouble("Price"), 0.0001);
        // The expected time joins the picked day with the time picker's 14:30, replacing hour 9,
        // and is formatted through DateUtils.formatDate as the app would.
        day.set(Calendar.HOUR_OF_DAY, 14);
        day.set(Calendar.MINUTE, 30);
        assertEquals(DateUtils.formatDate(day.getTimeInMillis()), sent.getString("ValidAt"));
        // The site is loaded again: the stored list is the newest pump list now.
        assertEquals(1.79, DataManager.getInstance(edit).pumpEntries.get(0).items.get(0).unitPrice, 0.0001);
    }

    @Test
    public void pumpPricesAboveTheLimitOrInTheFutureAreRefused() throws Exception {
        PumpPriceVolumeActivity edit = openEdit();
        TableLayout rows = edit.findViewById(R.id.edit_CurrentPriceAndVolumeTable);
        EditText price = rows.getChildAt(0).findViewById(R.id.edit_PriceView);
        // 2.500 is the top of the allowed range. A plus press would give 2.501, so it is refused
        // and the field keeps 2.500.
        price.setText("2.500");
        rows.getChildAt(0).findViewById(R.id.edit_PlusButton).performClick();
        assertEquals("2.500", price.getText().toString());
        assertEquals("Please enter a valid price (1.200 - 2.500)", AppFlow.alertMessage());
        // Dismissing the alert means the next alert message read is the one from the submit.
        ShadowDialog.getLatestDialog().dismiss();

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((DateTimePickerLayout) edit.findViewById(R.id.datePickerLayout)).setDateTime(tomorrow.getTimeInMillis(), true);
        edit.findViewById(R.id.edit_PumpVolumeSubmitButton).performClick();
        assertEquals("The date lies in the future", AppFlow.waitForAlertMessage());
        // A null last request means no Prices request was sent at all.
        assertNull(backend.lastRequest(".*/Prices"));
    }

    @Test
    public void historiesListThePriceListsNewestFirst() throws Exception {
        PumpPriceVolumeHistoryActivity pump = AppFlow.tap(overview.findViewById(R.id.fuelPrice_priceAndVolumesShowHistory), PumpPriceVolumeHistoryActivity.class);
        List<String> pumpTexts = AppFlow.texts(pump.findViewById(R.id.historyPumpPricesTable));
        // Newer lists come first, so 1.789 must be listed before 1.779. The check that 1.789 is
        // present matters here. Without it, a missing 1.789 would give index -1, and any position
        // of 1.779 would still pass.
        assertTrue(pumpTexts.toString(), pumpTexts.indexOf("1.779") > pumpTexts.indexOf("1.789") && pumpTexts.indexOf("1.789") >= 0);

        RecommendedPriceHistoryActivity recommended = AppFlow.tap(overview.findViewById(R.id.fuelPrice_recommendedPricesShowHistory), RecommendedPriceHistoryActivity.class);
        List<String> recommendedTexts = AppFlow.texts(recommended.findViewById(R.id.historyRecommendedPricesTable));
        assertTrue(recommendedTexts.toString(), recommendedTexts.containsAll(List.of("Unleaded 95", "1.501", "1.799")));

        CompetitorHistoryActivity competitor = AppFlow.tap(overview.findViewById(R.id.fuelPrice_competitorPricesShowHistory), CompetitorHistoryActivity.class);
        assertEquals("Roadside Fuel", ((TextView) competitor.findViewById(R.id.historyCompetitorPricesTitle)).getText().toString());
        List<String> competitorTexts = AppFlow.texts(competitor.findViewById(R.id.historyCompetitorPricesTable));
        assertTrue(competitorTexts.toString(), competitorTexts.indexOf("1.769") > competitorTexts.indexOf("1.759") && competitorTexts.indexOf("1.759") >= 0);
        // No value of -1 may be rendered as a price.
        assertFalse(competitorTexts.contains("-1.000"));
    }

    @Test
    public void theCompetitorSpinnerNamesTheCompetitorWhosePricesShow() throws Exception {
        Spinner competitors = overview.findViewById(R.id.fuelPricing_competitorPricesList);
        TableLayout table = overview.findViewById(R.id.fuelPricing_competitorPricesTable);
        AppFlow.waitFor(() -> AppFlow.texts(table).contains("1.759"));
        assertTrue(competitors.getSelectedItem().toString().startsWith("Roadside Fuel"));

        // A competitor list for site 20002 is added before switching; true as the second argument
        // to setSelection makes the switch act like a pick from the drop-down.
        addPriceList(4, "20002", "ULP95 1.797 -1");
        competitors.setSelection(1, true);
        // The competitor table is reloaded after the switch, so the wait ends when the new list's
        // 1.797 shows.
        AppFlow.waitFor(() -> AppFlow.texts(table).contains("1.797"));
        assertTrue(competitors.getSelectedItem().toString().startsWith("Budget Gas"));
    }

    @Test
    public void anotherSiteShowsItsOwnCompetitor() throws Exception {
        Spinner competitors = overview.findViewById(R.id.fuelPricing_competitorPricesList);
        ((Spinner) overview.findViewById(R.id.fuelPrice_sitesList)).setSelection(1, true);
        AppFlow.waitFor(() -> competitors.getSelectedItem() != null && competitors.getSelectedItem().toString().startsWith("Hill Top Service"));
        // The second site's competitor prices show the label with no currency after it.
        assertEquals("Currency: ", ((TextView) overview.findViewById(R.id.fuelPricing_competitorPricesCurrency)).getText().toString());
        // Idling lets the load of the competitor selected in the new list run too, and the next
        // wait lets its dialog close before the test ends.
        AppFlow.idle(); // Hill Top, selected in the new list, loads too
        AppFlow.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theRecommendedHistoryOfThreeListsShowsEveryProductOfEachList() throws Exception {
        // S98 is added to the site's products with its min and max prices, so lists that contain
        // it are shown under the name Super 98.
        JSONObject s98 = new JSONObject().put("Key", "S98").put("ProCode", "S98").put("Name", "Super 98").put("MinPrice", 1.5).put("MaxPrice", 2.2);
        backend.data("fuel_pricing").getJSONArray("sites").getJSONObject(0).getJSONArray("Products").put(s98);
        // A sell-in list (type 1) and a sell-out list (type 2) with three products each; the
        // history must show S98 from both, 1.666 and 1.966, along with 1.489 and 1.809 from the
        // lists already in the backend.
        addPriceList(1, "10001", "ULP95 1.555 -1", "DSL 1.444 -1", "S98 1.666 -1");
        addPriceList(2, "10001", "ULP95 1.855 -1", "DSL 1.744 -1", "S98 1.966 -1");
        openOverview();
        RecommendedPriceHistoryActivity history = AppFlow.tap(overview.findViewById(R.id.fuelPrice_recommendedPricesShowHistory), RecommendedPriceHistoryActivity.class);
        List<String> texts = AppFlow.texts(history.findViewById(R.id.historyRecommendedPricesTable));
        assertTrue(texts.toString(), texts.containsAll(List.of("Super 98", "1.666", "1.966", "1.489", "1.809")));
    }

    @Test
    public void aPumpListWithAProductTheSiteDoesNotSellOpensTheOverviewAndThePumpPriceScreen() throws Exception {
        // The site does not sell LPG. The overview must still open and show DSL's 1.699, and the
        // edit screen must still submit it.
        addPriceList(3, "10001", "LPG 0.899 3000", "DSL 1.699 8100");
        openOverview();
        assertTrue(AppFlow.texts(overview.findViewById(R.id.fuelPrice_currentPricesAndVolumesTable)).contains("1.699"));
        PumpPriceVolumeActivity edit = openEdit();
        edit.findViewById(R.id.edit_PumpVolumeSubmitButton).performClick();
        assertEquals("Your data has been submitted.", AppFlow.waitForAlertMessage());
        // In the submitted list DSL's 1.699 sits at index 1.
        assertEquals(1.699, new JSONObject(backend.lastRequest(".*/Prices").body).getJSONArray("PriceList").getJSONObject(1).getDouble("Price"), 0.0001);
    }

    @Test
    public void thePumpPriceHistoryOfAListWithAProductTheSiteDoesNotSellShowsItsRows() throws Exception {
        addPriceList(3, "10001", "LPG 0.899 3000", "DSL 1.699 8100");
        openOverview();
        PumpPriceVolumeHistoryActivity history = AppFlow.tap(overview.findViewById(R.id.fuelPrice_priceAndVolumesShowHistory), PumpPriceVolumeHistoryActivity.class);
        List<String> texts = AppFlow.texts(history.findViewById(R.id.historyPumpPricesTable));
        // The history shows the rows with 1.699, while the LPG price 0.899 is left out.
        assertTrue(texts.toString(), texts.containsAll(List.of("1.699", "1.789", "1.779")) && !texts.contains("0.899"));
    }

    @Test
    public void theRecommendedHistoryShowsASellOutOnlyProductAndSkipsOneTheSiteDoesNotSell() throws Exception {
        JSONObject s98 = new JSONObject().put("Key", "S98").put("ProCode", "S98").put("Name", "Super 98").put("MinPrice", 1.5).put("MaxPrice", 2.2);
        backend.data("fuel_pricing").getJSONArray("sites").getJSONObject(0).getJSONArray("Products").put(s98);
        // The sell-in list holds LPG but no S98; the sell-out list holds both, so S98 appears with
        // "-" for the missing sell-in price.
        addPriceList(1, "10001", "ULP95 1.561 -1", "DSL 1.452 -1", "LPG 0.905 -1");
        addPriceList(2, "10001", "ULP95 1.861 -1", "DSL 1.752 -1", "S98 1.973 -1", "LPG 1.105 -1");
        addPriceList(2, "10001", "LPG 1.099 -1", "ULP95 1.777 -1"); // an older sell-out list without its sell-in list
        JSONArray lists = backend.data("fuel_pricing").getJSONArray("prices");
        // The last list is re-keyed as 2-0-10001 with an earlier ValidAt. Without that it would
        // share the key 2-3-10001 with the list added just before it. It then stands as an older
        // sell-out list with no sell-in list of its own.
        lists.getJSONObject(lists.length() - 1).put("Key", "2-0-10001").put("ValidAt", "2025-04-30T06:00:00");
        openOverview();
        RecommendedPriceHistoryActivity history = AppFlow.tap(overview.findViewById(R.id.fuelPrice_recommendedPricesShowHistory), RecommendedPriceHistoryActivity.class);
        List<String> texts = AppFlow.texts(history.findViewById(R.id.historyRecommendedPricesTable));
        // indexOfSubList requires "Super 98", "-" and "1.973" to be adjacent and in that order.
        // The LPG prices 1.105 and 1.099 must not show, because the site does not sell LPG.
        assertTrue(texts.toString(), Collections.indexOfSubList(texts, List.of("Super 98", "-", "1.973")) >= 0
                && texts.containsAll(List.of("1.861", "1.489", "1.809", "1.777")) && !texts.contains("1.105") && !texts.contains("1.099"));

        // a user whose settings hide product names sees the products' codes
        backend.data("start").getJSONArray("users").getJSONObject(0).getJSONObject("User").getJSONObject("Culture").put("ShowProductNames", false);
        home = AppFlow.loginHome();
        openOverview();
        history = AppFlow.tap(overview.findViewById(R.id.fuelPrice_recommendedPricesShowHistory), RecommendedPriceHistoryActivity.class);
        texts = AppFlow.texts(history.findViewById(R.id.historyRecommendedPricesTable));
        assertTrue(texts.toString(), Collections.indexOfSubList(texts, List.of("S98", "-", "1.973")) >= 0);
    }

    @Test
    public void aVolumeOfOnlyADecimalPointIsRefused() throws Exception {
        PumpPriceVolumeActivity edit = openEdit();
        EditText volume = ((TableLayout) edit.findViewById(R.id.edit_CurrentPriceAndVolumeTable)).getChildAt(0).findViewById(R.id.edit_VolumesView);
        // A lone decimal point is accepted by the field itself; only the submit refuses it.
        volume.setText(".");
        assertEquals(".", volume.getText().toString());
        edit.findViewById(R.id.edit_PumpVolumeSubmitButton).performClick();
        assertEquals("Please enter a valid price", AppFlow.waitForAlertMessage());
        assertNull(backend.lastRequest(".*/Prices"));
    }

    @Test
    public void aNewerCompetitorListWithAnItemWithoutProductShowsItsPrices() throws Exception {
        addPriceList(4, "20001", "ULP95 1.749 -1", "DSL 1.639 -1", "X 1.599 -1");
        JSONArray lists = backend.data("fuel_pricing").getJSONArray("prices");
        // The third item, X, loses its ProductKey. The newer competitor list must still show its
        // other prices, such as 1.749 for Unleaded 95, while X's 1.599 is left out.
        lists.getJSONObject(lists.length() - 1).getJSONArray("PriceList").getJSONObject(2).remove("ProductKey");
        openOverview();
        List<String> competitor = AppFlow.texts(overview.findViewById(R.id.fuelPricing_competitorPricesTable));
        assertTrue(competitor.toString(), Collections.indexOfSubList(competitor, List.of("Unleaded 95", "1.749")) >= 0 && !competitor.contains("1.599"));
    }

    @Test
    public void theRecommendedHistoryShowsTheSellOutListsAfterOneWithoutPrices() throws Exception {
        // An empty sell-out list is added, then a sell-out list with a single price.
        addPriceList(2, "10001");
        addPriceList(2, "10001", "ULP95 1.733 -1");
        JSONArray lists = backend.data("fuel_pricing").getJSONArray("prices");
        // Both lists are re-keyed so they no longer share the key 2-3-10001; the empty list gets a
        // ValidAt one day later than the priced one.
        lists.getJSONObject(lists.length() - 2).put("Key", "2-0-10001").put("ValidAt", "2025-04-29T06:00:00");
        lists.getJSONObject(lists.length() - 1).put("Key", "2-9-10001").put("ValidAt", "2025-04-28T06:00:00");
        openOverview();
        RecommendedPriceHistoryActivity history = AppFlow.tap(overview.findViewById(R.id.fuelPrice_recommendedPricesShowHistory), RecommendedPriceHistoryActivity.class);
        List<String> texts = AppFlow.texts(history.findViewById(R.id.historyRecommendedPricesTable));
        // 1.733 must show even though the newer empty list comes before it in the history.
        assertTrue(texts.toString(), texts.contains("1.733"));
    }
}
