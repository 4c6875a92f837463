/*
 * Robolectric tests drive the forecourt and shop opening-hours week screens and their per-day edit
 * screen against the local backend. setUp signs in, loads the first site's trading hours and
 * builds the forecourt week screen, keeping its table of day rows. Each test taps a day row to
 * open the edit screen and sets times through the time-picker dialog, as a user would. It then
 * presses Apply and checks the week row text, a validation alert or the JSON body the backend
 * received on Submit. After Apply, the week controller is paused and resumed before its rows are
 * read or submitted.
 */
package masterdata;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import app.core.AppState;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.tradingHours.OpeningHoursActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.tradingHours.OpeningHoursEditActivity;

import localbackend.LocalBackend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import support.AppFlow;

/** The forecourt opening hours of site 10001, from the trading hours overview's Edit button. */
@RunWith(RobolectricTestRunner.class)
public class OpeningHoursTest {

    /**
     * Kept so the tests can read the requests the app sent, such as the SetShellSiteTradingHours
     * body.
     */
    private LocalBackend backend;
    /**
     * The controller rather than the activity is kept, because the tests also drive the lifecycle
     * (pause, then resume).
     */
    private ActivityController<OpeningHoursActivity> week;
    /**
     * The week's day rows in order: row 0 is Monday and row 6 is Sunday, as the other tests show.
     */
    private TableLayout days;

    @Before
    public void setUp() throws Exception {
        // This has to run first, because the next line reads AppState.siteArray[0], the first
        // site, which the sign-in leaves in place.
        backend = Fixture.signIn();
        AppFlow.loadTradingHours(AppState.siteArray[0]);
        // The intent has no isShopOpeningHours extra, so this is the forecourt week; the shop
        // tests build a second week with that extra set to true.
        week = Robolectric.buildActivity(OpeningHoursActivity.class, new Intent()).setup();
        days = week.get().findViewById(R.id.tradingHoursEditTable);
    }

    private OpeningHoursEditActivity editMonday() throws Exception {
        // Taps row 0 (Monday) and returns the edit screen it starts; idling lets the work that
        // screen posts finish before the caller reads or sets its fields.
        OpeningHoursEditActivity day = AppFlow.tap(days.getChildAt(0), OpeningHoursEditActivity.class);
        AppFlow.idle();
        return day;
    }

    /** Sets a time the way the user does: the time field's picker, then Done. */
    private static void pick(TextView field, int hour, int minute) {
        // The picker is taken as the latest dialog, so nothing else may open a dialog between this
        // click and the read.
        field.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        TimePicker time = picker.findViewById(R.id.timePicker);
        time.setHour(hour);
        time.setMinute(minute);
        picker.findViewById(R.id.timePickerOK).performClick();
    }

    /**
     * The row is the index of a period in the day's details table: 0 is the first period, and 1 is
     * a second period that is seeded or added with Add.
     */
    private static TextView field(OpeningHoursEditActivity day, int row, int id) {
        return ((TableRow) ((TableLayout) day.findViewById(R.id.tradingHoursEditDetailsTable)).getChildAt(row)).findViewById(id);
    }

    @Test
    public void aChangedDayShowsAsNewAndIsSubmitted() throws Exception {
        // The seeded week has seven rows, and Monday comes first with 06:00 - 22:00.
        assertEquals(7, days.getChildCount());
        assertEquals("Monday", AppFlow.texts(days.getChildAt(0)).get(0));
        assertEquals("06:00 - 22:00", AppFlow.texts(days.getChildAt(0)).get(1));

        OpeningHoursEditActivity day = editMonday();
        // Moves Monday's first closing time from 22:00 to 23:30.
        pick(field(day, 0, R.id.tradingHoursEditDetailsRowTo), 23, 30);
        day.findViewById(R.id.tradingHoursEditDetailsApply).performClick();
        week.pause().resume();
        // Once a day has been applied, its week row shows "New changes" instead of its times.
        assertEquals("New changes", AppFlow.texts(days.getChildAt(0)).get(1));

        week.get().findViewById(R.id.tradingHoursEditSubmit).performClick();
        AppFlow.waitFor(() -> backend.lastRequest(".*/SetShellSiteTradingHours") != null);
        // The body nests Days under RequestParam; entry 0 is Monday, sent with DayName "1". The
        // values are compared through toString, so both a string and a number pass: 23:30 must
        // arrive as Opening_To_Hours 23 and Opening_To_Minutes 30.
        JSONObject monday = new JSONObject(backend.lastRequest(".*/SetShellSiteTradingHours").body)
                .getJSONObject("RequestParam").getJSONArray("Days").getJSONObject(0);
        assertEquals("1", monday.get("DayName").toString());
        JSONObject hours = monday.getJSONArray("OpeningHours").getJSONObject(0);
        assertEquals("23", hours.get("Opening_To_Hours").toString());
        assertEquals("30", hours.get("Opening_To_Minutes").toString());
    }

    @Test
    public void theShopDayKeepsItsUpdateTimeAfterAForecourtDayWasAppliedToTheShop() throws Exception {
        // A shop week is built next to the forecourt week, so both screens are alive at once.
        ActivityController<OpeningHoursActivity> shop = Robolectric.buildActivity(OpeningHoursActivity.class,
                new Intent().putExtra("isShopOpeningHours", true)).setup();
        TableLayout shopDays = shop.get().findViewById(R.id.tradingHoursEditTable);
        // Records the shop Monday's update line (subtitle 3) before the forecourt day touches the
        // shop.
        String updated = ((TextView) AppFlow.tap(shopDays.getChildAt(0), OpeningHoursEditActivity.class).findViewById(R.id.tradingHoursSubTitle3)).getText().toString();

        OpeningHoursEditActivity monday = editMonday();
        // The apply-to-shop toggle has to be visible on the forecourt day before it is tapped.
        assertEquals(View.VISIBLE, monday.findViewById(R.id.imageViewApplyOpeningHoursToggleButton).getVisibility());
        monday.findViewById(R.id.imageViewApplyOpeningHoursToggleButton).performClick();
        AppFlow.idle();
        OpeningHoursEditActivity shopMonday = AppFlow.tap(shopDays.getChildAt(0), OpeningHoursEditActivity.class);
        // The shop Monday must still show the update line recorded before the toggle.
        assertEquals(updated, ((TextView) shopMonday.findViewById(R.id.tradingHoursSubTitle3)).getText().toString());
    }

    @Test
    public void aPeriodMustEndAfterItStartsAndNotBeEnteredTwice() throws Exception {
        OpeningHoursEditActivity day = editMonday();
        // A closing time of 05:00 is before the seeded 06:00 opening, so Apply must refuse it.
        pick(field(day, 0, R.id.tradingHoursEditDetailsRowTo), 5, 0);
        day.findViewById(R.id.tradingHoursEditDetailsApply).performClick();
        AppFlow.idle();
        assertEquals("The closing time must be after the opening time", AppFlow.alertMessage());
        // Closes the alert before the next pick, which reads whatever dialog was shown last.
        ShadowDialog.getLatestDialog().dismiss();

        // Restores 22:00, then adds a second period with the same 06:00 - 22:00, which Apply must
        // report as a duplicate.
        pick(field(day, 0, R.id.tradingHoursEditDetailsRowTo), 22, 0);
        day.findViewById(R.id.tradingHoursEditDetailsAdd).performClick();
        pick(field(day, 1, R.id.tradingHoursEditDetailsRowFrom), 6, 0);
        pick(field(day, 1, R.id.tradingHoursEditDetailsRowTo), 22, 0);
        day.findViewById(R.id.tradingHoursEditDetailsApply).performClick();
        AppFlow.idle();
        assertEquals("This period is entered twice", AppFlow.alertMessage());
    }

    @Test
    public void aShopDayWithTwoPeriodsIsEditedAndSubmitted() throws Exception {
        ActivityController<OpeningHoursActivity> shop = Robolectric.buildActivity(OpeningHoursActivity.class,
                new Intent().putExtra("isShopOpeningHours", true)).setup();
        // Row 6 is Sunday, whose shop hours are seeded with two periods; field row 1 below is the
        // second one.
        OpeningHoursEditActivity sunday = AppFlow.tap(((TableLayout) shop.get().findViewById(R.id.tradingHoursEditTable)).getChildAt(6),
                OpeningHoursEditActivity.class);
        AppFlow.idle();

        // Only the second period's closing time changes, to 18:30.
        pick(field(sunday, 1, R.id.tradingHoursEditDetailsRowTo), 18, 30);
        sunday.findViewById(R.id.tradingHoursEditDetailsApply).performClick();
        shop.pause().resume();
        shop.get().findViewById(R.id.tradingHoursEditSubmit).performClick();

        AppFlow.waitFor(() -> backend.lastRequest(".*/SetShellShopTradingHours") != null);
        JSONObject day = new JSONObject(backend.lastRequest(".*/SetShellShopTradingHours").body)
                .getJSONObject("RequestParam").getJSONArray("Days").getJSONObject(0);
        // Sunday is sent as DayName "7" (Monday is "1"), and both periods are sent, the second
        // closing at 18.
        assertEquals("7", day.get("DayName").toString());
        assertEquals(2, day.getJSONArray("OpeningHours").length());
        assertEquals("18", day.getJSONArray("OpeningHours").getJSONObject(1).get("Opening_To_Hours").toString());
    }
}
