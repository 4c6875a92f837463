package fuelpricing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import app.core.AppState;
import app.core.Constants;
import app.core.DateUtils;
import app.data.DataManager;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities.CompetitorHistoryActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities.FuelPricingActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities.PumpPriceVolumeActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities.PumpPriceVolumeHistoryActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities.RecommendedPriceHistoryActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.DateTimePickerLayout;

import java.util.Calendar;
import java.util.List;

import localbackend.LocalBackend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The fuel pricing jobs, reached from the home screen's fuel pricing row (site 10001). */
@RunWith(RobolectricTestRunner.class)
public class FuelPricingTest {

    private LocalBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = Fixture.signIn();
        Fixture.loadFuelPricing(AppState.nearbySites[0]);
    }

    private FuelPricingActivity openOverview() throws Exception {
        FuelPricingActivity overview = Robolectric.buildActivity(FuelPricingActivity.class,
                new Intent().putExtra(Constants.shellSiteIndexKey, 0)).setup().get();
        TableLayout competitors = overview.findViewById(R.id.fuelPricing_competitorPricesTable);
        Fixture.waitFor(() -> competitors.getChildCount() > 1);
        return overview;
    }

    /** Taps a button of the overview and gives the screen it opens. */
    private <T extends Activity> T tapAndOpen(Activity from, int buttonId, Class<T> screen) throws Exception {
        from.findViewById(buttonId).performClick();
        Fixture.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void overviewShowsRecommendedCompetitorAndPumpPrices() throws Exception {
        FuelPricingActivity overview = openOverview();

        List<String> recommended = Fixture.texts(overview.findViewById(R.id.fuelPrice_recommendedPricesTable));
        assertTrue(recommended.toString(), recommended.containsAll(List.of("Unleaded 95", "1.501", "1.799", "Diesel", "1.402", "1.689")));
        List<String> competitor = Fixture.texts(overview.findViewById(R.id.fuelPricing_competitorPricesTable));
        assertTrue(competitor.toString(), competitor.containsAll(List.of("Unleaded 95", "1.759", "Diesel", "1.659")));
        List<String> pump = Fixture.texts(overview.findViewById(R.id.fuelPrice_currentPricesAndVolumesTable));
        assertTrue(pump.toString(), pump.containsAll(List.of("Unleaded 95", "12000", "1.789", "Diesel", "8000", "1.679")));
    }

    @Test
    public void exportOfRecommendedSellOutPricesIsSentAndDisablesTheButton() throws Exception {
        FuelPricingActivity overview = openOverview();
        assertTrue(overview.findViewById(R.id.export_status_layout).isEnabled());

        overview.findViewById(R.id.export_status_layout).performClick();
        Fixture.waitFor(() -> Fixture.alertMessage() != null);

        LocalBackend.Request export = backend.lastRequest(".*/Prices\\('2-2-10001'\\)");
        assertEquals("PATCH", export.method);
        assertEquals("MANUEXP", new JSONObject(export.body).getString("ExportStatus"));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Fixture.waitFor(() -> !overview.findViewById(R.id.export_status_layout).isEnabled());
    }

    @Test
    public void newPumpPriceIsSubmittedWithTheChosenDateAndTime() throws Exception {
        PumpPriceVolumeActivity edit = tapAndOpen(openOverview(), R.id.fuelPrice_priceAndVolumesEdit, PumpPriceVolumeActivity.class);
        TableLayout rows = edit.findViewById(R.id.edit_CurrentPriceAndVolumeTable);
        EditText price = rows.getChildAt(0).findViewById(R.id.edit_PriceView);
        assertEquals("1.789", price.getText().toString());
        rows.getChildAt(0).findViewById(R.id.edit_PlusButton).performClick();
        assertEquals("1.790", price.getText().toString());

        // The day comes from the date picker, the hour and minute (here 14:30) from the time picker.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -2);
        day.set(Calendar.HOUR_OF_DAY, 9);
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 14);
        time.set(Calendar.MINUTE, 30);
        ((DateTimePickerLayout) edit.findViewById(R.id.datePickerLayout)).setDateTime(day.getTimeInMillis(), true);
        ((DateTimePickerLayout) edit.findViewById(R.id.timePickerLayout)).setDateTime(time.getTimeInMillis(), false);
        edit.findViewById(R.id.edit_PumpVolumeSubmitButton).performClick();
        Fixture.waitFor(() -> Fixture.alertMessage() != null);

        JSONObject sent = new JSONObject(backend.lastRequest(".*/Prices").body);
        assertEquals(3, sent.getInt("Type"));
        assertEquals("10001", sent.getString("ShipTo"));
        assertEquals(1.79, sent.getJSONArray("PriceList").getJSONObject(0).getDouble("Price"), 0.0001);
        day.set(Calendar.HOUR_OF_DAY, 14);
        day.set(Calendar.MINUTE, 30);
        assertEquals(DateUtils.formatDate(day.getTimeInMillis()), sent.getString("ValidAt"));
        // The site is loaded again: the new list is the newest pump list.
        assertEquals(1.79, DataManager.getInstance(edit).pumpEntries.get(0).items.get(0).unitPrice, 0.0001);
    }

    @Test
    public void pumpPricesInTheFutureOrAboveTheLimitAreRefused() throws Exception {
        PumpPriceVolumeActivity edit = tapAndOpen(openOverview(), R.id.fuelPrice_priceAndVolumesEdit, PumpPriceVolumeActivity.class);
        TableLayout rows = edit.findViewById(R.id.edit_CurrentPriceAndVolumeTable);
        EditText price = rows.getChildAt(0).findViewById(R.id.edit_PriceView);
        price.setText("2.500");
        rows.getChildAt(0).findViewById(R.id.edit_PlusButton).performClick();
        assertEquals("2.500", price.getText().toString());
        assertTrue(Fixture.alertMessage() != null);
        ShadowDialog.getLatestDialog().dismiss();

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((DateTimePickerLayout) edit.findViewById(R.id.datePickerLayout)).setDateTime(tomorrow.getTimeInMillis(), true);
        edit.findViewById(R.id.edit_PumpVolumeSubmitButton).performClick();
        Fixture.waitFor(() -> Fixture.alertMessage() != null);
        assertEquals("The date lies in the future", Fixture.alertMessage());
        assertNull(backend.lastRequest(".*/Prices"));
    }

    @Test
    public void historiesListThePriceListsNewestFirst() throws Exception {
        FuelPricingActivity overview = openOverview();
        PumpPriceVolumeHistoryActivity pump = tapAndOpen(overview, R.id.fuelPrice_priceAndVolumesShowHistory, PumpPriceVolumeHistoryActivity.class);
        List<String> pumpTexts = Fixture.texts(pump.findViewById(R.id.historyPumpPricesTable));
        assertTrue(pumpTexts.toString(), pumpTexts.indexOf("1.789") < pumpTexts.indexOf("1.779") && pumpTexts.indexOf("1.779") > 0);

        RecommendedPriceHistoryActivity recommended = tapAndOpen(overview, R.id.fuelPrice_recommendedPricesShowHistory, RecommendedPriceHistoryActivity.class);
        List<String> recommendedTexts = Fixture.texts(recommended.findViewById(R.id.historyRecommendedPricesTable));
        assertTrue(recommendedTexts.toString(), recommendedTexts.containsAll(List.of("Unleaded 95", "1.501", "1.799")));

        CompetitorHistoryActivity competitor = tapAndOpen(overview, R.id.fuelPrice_competitorPricesShowHistory, CompetitorHistoryActivity.class);
        assertEquals("Roadside Fuel", ((TextView) competitor.findViewById(R.id.historyCompetitorPricesTitle)).getText().toString());
        List<String> competitorTexts = Fixture.texts(competitor.findViewById(R.id.historyCompetitorPricesTable));
        assertTrue(competitorTexts.toString(), competitorTexts.indexOf("1.759") < competitorTexts.indexOf("1.769") && competitorTexts.indexOf("1.769") > 0);
        assertFalse(competitorTexts.contains("-1.000"));
    }
}
