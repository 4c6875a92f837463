/*
 * Robolectric tests drive the trading hours screens against the backend returned by
 * Fixture.signIn, and assert on the texts shown and on the requests the backend recorded. Most
 * tests start through open(), which loads the first site's hours, builds SiteTradingHours for site
 * index 0, and waits until the hours table holds seven rows. The controller that open() keeps is
 * later paused and resumed to make the screen read its data again, as it would on return from an
 * edit screen. The edit screens are reached by tapping views with AppFlow.tap. addClosure fills
 * and saves the exceptional hours form and hands back the first POST body, so callers can check
 * which site the closure went to.
 */
package tradinghours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;

import app.core.AppState;
import app.core.Constants;
import app.core.DateUtils;
import app.model2.Address;
import app.site.manager.SiteRepository;
import app.stock.sync.StockManager;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.homeScreen.HomeScreenActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.tradingHours.OpeningHoursActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.tradingHours.ExceptionalHoursEditActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.tradingHours.SiteTradingHours;
import com.cynovia.sitibv.retailsitemanagers.ui.tradingHours.TradingHourChangeRequestDetailsActivity;

import java.util.List;

import localbackend.LocalBackend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import support.AppFlow;

/** The trading hours jobs, reached from the home screen's trading hours row (site 10001). */
@RunWith(RobolectricTestRunner.class)
public class TradingHoursTest {

    /**
     * Backend set in setUp; tests read its recorded requests through lastRequest and received to
     * see what a screen sent.
     */
    private LocalBackend backend;
    /**
     * Set only by open(), so tests that call pause().resume() on it must have called open() first;
     * otherwise it is still null.
     */
    private ActivityController<SiteTradingHours> controller;

    /**
     * Runs before every test, so each test starts signed in and holds the backend reference that
     * Fixture.signIn gives back.
     */
    @Before
    public void setUp() throws Exception {
        backend = Fixture.signIn();
    }

    /**
     * Needs at least one entry in AppState.siteArray. The hours are loaded before the activity is
     * built. The hasConflict extra passes the conflict flag through; only
     * conflictFlagShowsThePermissionBanner passes true.
     */
    private SiteTradingHours open(boolean conflict) throws Exception {
        AppFlow.loadTradingHours(AppState.siteArray[0]);
        controller = Robolectric.buildActivity(SiteTradingHours.class,
                new Intent().putExtra(Constants.shellSiteIndexKey, 0).putExtra("hasConflict", conflict)).setup();
        SiteTradingHours screen = controller.get();
        TableLayout table = screen.findViewById(R.id.tradingHoursTable);
        // Seven rows, one per day of the week, mean the standard hours have been drawn; callers
        // read the table only after this.
        AppFlow.waitFor(() -> table.getChildCount() == 7);
        return screen;
    }

    /**
     * AppFlow.texts flattens the texts under the view. For the hours table this is each day name
     * followed by its periods, so the positions shift whenever a day has more than one period.
     */
    private static List<String> texts(Activity screen, int id) {
        return AppFlow.texts(screen.findViewById(id));
    }

    @Test
    public void homeScreenRowOpensTheStandardHoursOneRowPerDayInTheFourTabBar() throws Exception {
        HomeScreenActivity home = AppFlow.home();

        // The home screen's trading hours row opens SiteTradingHours directly; this path does not
        // use open(), so the test waits for the seven rows itself.
        SiteTradingHours screen = AppFlow.tap(home.findViewById(R.id.tradingOpeningHoursLayoutId), SiteTradingHours.class);

        TableLayout table = screen.findViewById(R.id.tradingHoursTable);
        AppFlow.waitFor(() -> table.getChildCount() == 7);
        List<String> hours = texts(screen, R.id.tradingHoursTable);
        // Monday to Saturday each take two entries (day name and one period), so 6 × 2 = 12 puts
        // Sunday's name at index 12 and its period at 13.
        assertEquals(List.of("Monday", "06:00     -     22:00"), hours.subList(0, 2));
        assertEquals(List.of("Sunday", "07:00     -     21:00"), hours.subList(12, 14));
        // The tab bar labels must come in this order; the other tests click Tab2, Tab3 and Tab4 by
        // position, which correspond to shop, exceptional and change requests.
        assertEquals(List.of("Standard trading", "Shop hours", "Exceptional hours", "Change requests"),
                texts(screen, R.id.scrollableFourTabContainer));
    }

    @Test
    public void shopTabShowsTheShopHoursWithSeveralPeriodsADay() throws Exception {
        SiteTradingHours screen = open(false);

        // Tab2 switches the same table to the shop hours; no waitFor is needed here, because the
        // table is read right after the click.
        screen.findViewById(R.id.textViewTradingHoursHeaderPanelFourTab2).performClick();

        List<String> hours = texts(screen, R.id.tradingHoursTable);
        assertEquals(List.of("Monday", "07:00     -     20:00"), hours.subList(0, 2));
        // Sunday's shop hours have two periods, so its entries span indexes 12 to 14 (name plus
        // two periods), which is three items ending before 15.
        assertEquals(List.of("Sunday", "10:00     -     13:00", "14:00     -     17:00"), hours.subList(12, 15));
    }

    @Test
    public void pickingAnotherSiteLoadsItsHours() throws Exception {
        SiteTradingHours screen = open(false);

        ((Spinner) screen.findViewById(R.id.tradingHours_sitesList)).setSelection(1, true);

        // A full-day period appears only in the second site's hours, so waiting for it proves that
        // the reload has finished before the request is checked.
        AppFlow.waitFor(() -> texts(screen, R.id.tradingHoursTable).contains("00:00     -     24:00"));
        // RequestParam of the latest hours request carries the picked site's number, 10002, not
        // the 10001 that the screen opened with.
        assertEquals("10002", new JSONObject(backend.lastRequest(".*/GetShellSiteTradingHours").body).getString("RequestParam"));
    }

    @Test
    public void aClosureAddedAfterPickingASiteGoesToThePickedSite() throws Exception {
        SiteTradingHours screen = open(false);
        ((Spinner) screen.findViewById(R.id.tradingHours_sitesList)).setSelection(1, true);
        AppFlow.waitFor(() -> texts(screen, R.id.tradingHoursTable).contains("00:00     -     24:00"));
        screen.findViewById(R.id.textViewTradingHoursHeaderPanelFourTab3).performClick();
        // "Roadworks" belongs to the second site's exceptional list; waiting for it makes sure
        // that the tab shows the picked site before the closure is added.
        AppFlow.waitFor(() -> texts(screen, R.id.exceptionalTradingHoursLayoutDetails).contains("Roadworks"));

        // The posted ShipTo must follow the spinner's site rather than the site index the activity
        // was started with.
        assertEquals("10002", addClosure(screen).getString("ShipTo"));
    }

    @Test
    public void exceptionalTabListsTheCurrentOpeningsAndClosures() throws Exception {
        SiteTradingHours screen = open(false);

        screen.findViewById(R.id.textViewTradingHoursHeaderPanelFourTab3).performClick();

        LinearLayout panel = screen.findViewById(R.id.exceptionalTradingHoursLayoutDetails);
        AppFlow.waitFor(() -> AppFlow.texts(panel).contains("Town festival"));
        List<String> rows = AppFlow.texts(panel);
        // The durations are shown in these exact forms, with a space after the bracket and "days"
        // even for one day; containsAll ignores order and other rows.
        assertTrue(rows.toString(), rows.containsAll(List.of("Closed", "( 1 days)", "Christmas Day", "Open", "( 4 hours)")));
        // "Old closure" is in the first site's data but is not listed, so only current periods
        // reach the panel.
        assertFalse(rows.contains("Old closure"));
    }

    @Test
    public void changeRequestRowOpensItsDetails() throws Exception {
        SiteTradingHours screen = open(false);

        screen.findViewById(R.id.textViewTradingHoursHeaderPanelFourTab4).performClick();
        TableLayout list = screen.findViewById(R.id.masterDataLayoutChangeRequest);
        // The change request list holds one inner TableLayout whose two rows are the requests;
        // both counts are awaited before the first row is read.
        AppFlow.waitFor(() -> list.getChildCount() == 1 && ((TableLayout) list.getChildAt(0)).getChildCount() == 2);
        View newest = ((TableLayout) list.getChildAt(0)).getChildAt(0);
        // The first row shows which standard trading day was changed and the request's status.
        assertTrue(AppFlow.texts(newest).toString(), AppFlow.texts(newest).containsAll(List.of("Standard trading: Saturday", "Rejected")));

        TradingHourChangeRequestDetailsActivity details = AppFlow.tap(newest, TradingHourChangeRequestDetailsActivity.class);

        List<String> shown = AppFlow.texts(details.getWindow().getDecorView());
        // The details screen shows the request ID, the site number and name, the old and new
        // period with single spaces, and the requester's role.
        assertTrue(shown.toString(), shown.containsAll(List.of("Change request ID: CR-10001-2", "10001", "Zeta Station",
                "07:00 - 21:00", "06:00 - 23:00", "Site Manager")));
    }

    /** Adds the closure "Stocktaking" through the exceptional tab's Edit screen and gives the body posted. */
    private JSONObject addClosure(SiteTradingHours screen) throws Exception {
        // The Edit button opens ExceptionalHoursEditActivity when the exceptional tab is showing;
        // callers switch to Tab3 before calling this. The Closes choice makes the posted IsOpening
        // false.
        ExceptionalHoursEditActivity edit = AppFlow.tap(screen.findViewById(R.id.tradingHoursEdit), ExceptionalHoursEditActivity.class);
        edit.findViewById(R.id.exceptionalHoursEditCloses).performClick();
        ((EditText) edit.findViewById(R.id.exceptionalHoursEditDescription)).setText("Stocktaking");
        ((EditText) edit.findViewById(R.id.exceptionalHoursEditFrom)).setText("2025-09-01 08:00");
        ((EditText) edit.findViewById(R.id.exceptionalHoursEditTo)).setText("2025-09-01 12:00");
        edit.findViewById(R.id.exceptionalHoursEditSave).performClick();
        // The save is done only once the edit activity finishes, so the POST has been received
        // when the body is looked up.
        AppFlow.waitFor(edit::isFinishing);
        // Takes the first POST to ExceptionalTradingHours that the backend received; if none was
        // sent, Optional.get throws and the test fails.
        return new JSONObject(backend.received().stream()
                .filter(r -> r.path.endsWith("/ExceptionalTradingHours") && r.method.equals("POST")).findFirst().get().body);
    }

    @Test
    public void newExceptionalClosureIsSentAndListedOnReturn() throws Exception {
        SiteTradingHours screen = open(false);
        screen.findViewById(R.id.textViewTradingHoursHeaderPanelFourTab3).performClick();
        LinearLayout panel = screen.findViewById(R.id.exceptionalTradingHoursLayoutDetails);
        // Waiting for "Town festival" makes sure that the list was first loaded before the new
        // closure is added, so its later appearance comes from the reload.
        AppFlow.waitFor(() -> AppFlow.texts(panel).contains("Town festival"));

        JSONObject body = addClosure(screen);

        // The new period is posted, then the site's periods are read again.
        assertEquals("GET", backend.lastRequest(".*/ExceptionalTradingHours").method);
        assertEquals("10001", body.getString("ShipTo"));
        assertFalse(body.getBoolean("IsOpening"));
        // Pausing and resuming stands in for returning from the edit screen; the panel must then
        // show "Stocktaking" without the tab being clicked again.
        controller.pause().resume();
        AppFlow.waitFor(() -> AppFlow.texts(panel).contains("Stocktaking"));
    }

    @Test
    public void editedPeriodIsPatchedUnderItsKeyAndAPeriodEndingBeforeItStartsIsRefused() throws Exception {
        AppFlow.loadTradingHours(AppState.siteArray[0]);
        // Built without an Intent after the first site's hours are loaded; the entries spinner is
        // then filled from those hours.
        ExceptionalHoursEditActivity edit = Robolectric.buildActivity(ExceptionalHoursEditActivity.class).setup().get();
        ((Spinner) edit.findViewById(R.id.exceptionalHoursEditEntries)).setSelection(1);
        // Lets the spinner's selection listener run so that the form is filled from entry 1 before
        // its description is read.
        AppFlow.idle();
        assertEquals("Christmas Day", ((EditText) edit.findViewById(R.id.exceptionalHoursEditDescription)).getText().toString());

        ((EditText) edit.findViewById(R.id.exceptionalHoursEditTo)).setText("2025-12-24 12:00");
        edit.findViewById(R.id.exceptionalHoursEditSave).performClick();
        // An end before the start is refused with an alert and nothing is sent.
        assertEquals("The period must end after it starts", AppFlow.waitForAlertMessage());
        // The latest ExceptionalTradingHours request is still the GET from loading, which shows
        // that the refused save made no PATCH or POST.
        assertEquals("GET", backend.lastRequest(".*/ExceptionalTradingHours.*").method);

        ((EditText) edit.findViewById(R.id.exceptionalHoursEditTo)).setText("2025-12-27 00:00");
        edit.findViewById(R.id.exceptionalHoursEditSave).performClick();
        AppFlow.waitFor(edit::isFinishing);
        // An existing period is saved with a PATCH to its key, EX1, in the path rather than with a
        // POST.
        LocalBackend.Request sent = backend.lastRequest(".*/ExceptionalTradingHours\\('EX1'\\)");
        assertEquals("PATCH", sent.method);
        JSONObject body = new JSONObject(sent.body);
        assertEquals("Christmas Day", body.getString("Description"));
        // The end is parsed in the default time zone and formatted with DateUtils.formatDate, the
        // same way the body's ToDateTime must have been produced.
        long to = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2025-12-27 00:00").getTime();
        assertEquals(DateUtils.formatDate(to), body.getString("ToDateTime"));
    }

    @Test
    public void markingVerifiedThanksAndIsRemembered() throws Exception {
        SiteTradingHours screen = open(false);
        // Before verification the layout shows only the prompt; the click replaces it with a
        // thank-you text.
        assertEquals(List.of("Mark as verified"), texts(screen, R.id.data_verified_layout));

        screen.findViewById(R.id.data_verified_check).performClick();

        assertEquals(List.of("Thank you"), texts(screen, R.id.data_verified_layout));
        // The first site in the repository is now marked hidden, and this is the stored flag that
        // the reopened screen uses.
        assertTrue(SiteRepository.getInstance().getSites(AppFlow.app(), AppFlow.USER)[0].isHidden());
        // Clears the cached site entries and reads them again, so the next open() sees the stored
        // flag rather than the old array.
        AppState.setSiteEntries(null);
        AppState.siteArray = AppState.getSiteEntries(AppFlow.app()).clone();
        SiteTradingHours again = open(false);
        // Once verified, the whole verification layout is hidden on a fresh screen for the same
        // site.
        assertEquals(View.GONE, again.findViewById(R.id.data_verified_layout).getVisibility());
    }

    @Test
    public void applyToShopCopiesTheStandardHoursUntilSwitchedOff() throws Exception {
        SiteTradingHours screen = open(false);

        screen.findViewById(R.id.imageViewApplyOpeningHoursToggleButton).performClick();
        // Turning the toggle on raises an alert and copies the standard hours into the edited
        // document held by StockManager.
        assertEquals("The standard hours are copied to the shop hours", AppFlow.waitForAlertMessage());
        Address monday = (Address) StockManager.getInstance().getEditedDocument().getSteps().get(0).getAddresses().get(0);
        // The first address of the first step holds "06" in its street, which matches the 06:00
        // opening of the standard hours for Monday.
        assertEquals("06", monday.getStreet());
        screen.findViewById(R.id.imageViewApplyOpeningHoursToggleButton).performClick();
        // A second click switches the copy off and leaves StockManager with no pending change.
        assertFalse(StockManager.getInstance().isModified());
    }

    @Test
    public void submittedShopHoursShowOnReturn() throws Exception {
        SiteTradingHours screen = open(false);
        screen.findViewById(R.id.imageViewApplyOpeningHoursToggleButton).performClick();
        AppFlow.waitForAlertMessage();
        // The copy alert must be dismissed before the tab click, or the next waitForAlertMessage
        // would find this alert again.
        ShadowDialog.getLatestDialog().dismiss();
        screen.findViewById(R.id.textViewTradingHoursHeaderPanelFourTab2).performClick();

        OpeningHoursActivity week = AppFlow.tap(screen.findViewById(R.id.tradingHoursEdit), OpeningHoursActivity.class);
        week.findViewById(R.id.tradingHoursEditSubmit).performClick();
        AppFlow.waitForAlertMessage();
        // The resume reloads the shop tab; Monday then shows the copied standard period
        // 06:00–22:00 instead of the shop's 07:00–20:00.
        controller.pause().resume();

        AppFlow.waitFor(() -> texts(screen, R.id.tradingHoursTable).subList(0, 2).equals(List.of("Monday", "06:00     -     22:00")));
    }

    @Test
    public void editOnTheShopTabAfterTheSitePickerWasOpenedEditsTheShopHours() throws Exception {
        SiteTradingHours screen = open(false);
        screen.findViewById(R.id.textViewTradingHoursHeaderPanelFourTab2).performClick();
        screen.findViewById(R.id.tradingHours_sitesListPicker).performClick();
        // Opening and dismissing the site picker must not switch the screen away from the shop tab
        // that Edit works on.
        ShadowListPopupWindow.getLatestListPopupWindow().dismiss();

        OpeningHoursActivity week = AppFlow.tap(screen.findViewById(R.id.tradingHoursEdit), OpeningHoursActivity.class);

        // The week editor learns that it edits the shop hours only through this extra, which
        // defaults to false.
        assertEquals(true, week.getIntent().getBooleanExtra("isShopOpeningHours", false));
    }

    @Test
    public void conflictFlagShowsThePermissionBanner() throws Exception {
        SiteTradingHours screen = open(true);

        // A true hasConflict extra makes the permission conflict banner visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.permissions_conflict_layout_exp).getVisibility());
    }
}
