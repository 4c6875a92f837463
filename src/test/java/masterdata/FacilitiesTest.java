/*
 * Each test signs in through Fixture and taps the facilities Edit button of the overview opened by
 * Fixture.openOverview(0). It then builds FacilitiesEditActivity from the started intent under a
 * controller kept in a field, so a test can pause and resume the editor. setUp waits until the
 * table holds five rows, because rows are filled after loading and row() looks them up by title.
 * Edits are held in AppState.editedFacilities. The submit posts the changed facilities to the
 * backend, and the tests read them back from the request log and from the backend's stored site
 * attributes.
 */
package masterdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.core.AppState;
import app.model2.Annotation;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.MasterDataActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.facilities.FacilitiesEditActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.facilities.FacilitiesEditDetailsActivity;

import java.util.List;

import localbackend.LocalBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import support.AppFlow;

/** Editing the facilities of site 10001, from the overview's facilities Edit button. */
@RunWith(RobolectricTestRunner.class)
public class FacilitiesTest {

    private LocalBackend backend;
    /**
     * Kept so that a test can drive the editor's lifecycle, as the narrowed car wash test does
     * with pause and resume.
     */
    private ActivityController<FacilitiesEditActivity> controller;
    private FacilitiesEditActivity editor;

    @Before
    public void setUp() throws Exception {
        backend = Fixture.signIn();
        MasterDataActivity overview = Fixture.openOverview(0);
        overview.findViewById(R.id.facilitiesEdit).performClick();
        // The editor is built from the intent the overview started, so it receives that intent's
        // extras.
        controller = Robolectric.buildActivity(FacilitiesEditActivity.class, AppFlow.waitForActivity(FacilitiesEditActivity.class)).setup();
        editor = controller.get();
        // The table is filled after the data arrives; looking up rows earlier would throw from
        // row().
        AppFlow.waitFor(() -> ((TableLayout) editor.findViewById(R.id.facilitiesEditTable)).getChildCount() == 5);
    }

    /** The row whose title is the given facility name. */
    private TableRow row(String name) {
        TableLayout table = editor.findViewById(R.id.facilitiesEditTable);
        for (int i = 0; i < table.getChildCount(); i++) {
            // A row's first text is its title; the second, read in the tests, is its summary or
            // change state. A row with no text would throw from get(0).
            if (AppFlow.texts(table.getChildAt(i)).get(0).equals(name)) {
                return (TableRow) table.getChildAt(i);
            }
        }
        // The error names the facility, so a missing row fails with a readable message.
        throw new AssertionError("no row " + name);
    }

    @Test
    public void switchingAFacilitySubmitsItAsAPendingChangeRequest() throws Exception {
        // The summary lists the ticked options of the car wash, joined by ", ".
        assertEquals("Automatic, Jet_Wash", AppFlow.texts(row("Car_Wash")).get(1));

        row("Toilets").findViewById(R.id.facilitiesEditRow2Status).performClick();
        assertEquals("New changes", ((TextView) row("Toilets").findViewById(R.id.facilitiesEditRow2Change)).getText().toString());
        editor.findViewById(R.id.facilitiesEditSubmit).performClick();
        // The submit completes asynchronously, so the test polls the request log until the request
        // arrives.
        AppFlow.waitFor(() -> backend.lastRequest(".*/SetShellSiteAttributes") != null);

        // The body nests SiteId and Attributes under RequestParam; the toggled Toilets attribute
        // is the first attribute.
        JSONObject sent = new JSONObject(backend.lastRequest(".*/SetShellSiteAttributes").body).getJSONObject("RequestParam");
        assertEquals("10001", sent.getString("SiteId"));
        JSONObject attribute = sent.getJSONArray("Attributes").getJSONObject(0);
        assertEquals("Toilets", attribute.getString("Name"));
        // Switch values travel as strings, so switching on is sent as "true".
        assertEquals("true", attribute.getJSONArray("Values").getJSONObject(0).getString("Value"));
        // The backend keeps the change as a request on the Toilets attribute, with status 0, old
        // value "false" and new value "true".
        JSONArray rows = backend.data("master_data").getJSONObject("sites").getJSONObject("10001").getJSONArray("attributes");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("Name").equals("Toilets")) {
                JSONObject request = rows.getJSONObject(i).getJSONArray("ChangeRequests").getJSONObject(0);
                assertEquals(0, request.getInt("Status"));
                assertEquals("false", request.getString("OldValue"));
                assertEquals("true", request.getString("NewValue"));
            }
        }
        // After a successful submit this static flag is set to true.
        assertTrue(AppState.reloadRequired);
        // Waiting for the confirmation alert also lets the submit finish before the test ends.
        AppFlow.waitForAlertMessage();
    }

    @Test
    public void afterARefusedSubmitASwitchStillTogglesItsOwnFacility() throws Exception {
        // the backend no longer holds a Toilets row, so it refuses the change (fault 400)
        JSONArray rows = backend.data("master_data").getJSONObject("sites").getJSONObject("10001").getJSONArray("attributes");
        // Walking backwards means removing index i does not shift an entry that has not been
        // checked yet.
        for (int i = rows.length() - 1; i >= 0; i--) {
            if (rows.getJSONObject(i).getString("Name").equals("Toilets")) {
                rows.remove(i);
            }
        }
        row("Toilets").findViewById(R.id.facilitiesEditRow2Status).performClick();
        editor.findViewById(R.id.facilitiesEditSubmit).performClick();
        AppFlow.waitForAlertMessage();

        // A second tap switches the same facility back. Its change label hides again, and the
        // entry whose getEmail() is Toilets has its first entry's reviewed flag set to false.
        row("Toilets").findViewById(R.id.facilitiesEditRow2Status).performClick();
        assertEquals(View.GONE, row("Toilets").findViewById(R.id.facilitiesEditRow2Change).getVisibility());
        assertFalse(AppState.editedFacilities.stream().filter(f -> f.getEmail().equals("Toilets")).findFirst().get()
                .getEntries().get(0).getReviewed());
    }

    @Test
    public void subFacilitiesNeedOneTickWhileSwitchedOnAndBackRestoresThem() throws Exception {
        FacilitiesEditDetailsActivity details = AppFlow.tap(row("Car_Wash"), FacilitiesEditDetailsActivity.class);
        TableLayout options = details.findViewById(R.id.facilitiesEditDetailsTable);
        // multiple choice: untick both ticked options, then Apply is refused while the switch is on
        options.getChildAt(0).performClick();
        options.getChildAt(2).performClick();
        details.findViewById(R.id.facilitiesEditDetailsApply).performClick();
        AppFlow.idle();
        // idle() already ran after Apply, so the alert can be read without waiting.
        assertEquals("Select at least one option", AppFlow.alertMessage());

        // Back discards the details edits: options 0 and 2 are flagged again in editedFacilities.
        details.findViewById(R.id.facilitiesEditDetailsBack).performClick();
        List<Annotation> restored = AppState.editedFacilities.stream()
                .filter(f -> f.getEmail().equals("Car_Wash")).findFirst().get().getEntries();
        assertTrue(restored.get(0).getFlagged() && restored.get(2).getFlagged());
    }

    @Test
    public void aNarrowedCarWashShowsAsChangedOnReturnAndIsSentWithTheShopSwitchedOff() throws Exception {
        FacilitiesEditDetailsActivity details = AppFlow.tap(row("Car_Wash"), FacilitiesEditDetailsActivity.class);
        ((TableLayout) details.findViewById(R.id.facilitiesEditDetailsTable)).getChildAt(0).performClick();
        // One option is still ticked after unticking the first, so Apply is accepted; the value
        // sent below is Automatic alone.
        details.findViewById(R.id.facilitiesEditDetailsApply).performClick();
        // Pausing and resuming stands in for the return from the details screen; the row's change
        // text is checked after it.
        controller.pause().resume();
        assertEquals("New changes", AppFlow.texts(row("Car_Wash")).get(1));

        row("Shop").findViewById(R.id.facilitiesEditRow2Status).performClick();
        editor.findViewById(R.id.facilitiesEditSubmit).performClick();
        AppFlow.waitFor(() -> backend.lastRequest(".*/SetShellSiteAttributes") != null);
        // The attributes arrive in table order, Car_Wash before Shop, and the asserts rely on that
        // order.
        JSONArray sent = new JSONObject(backend.lastRequest(".*/SetShellSiteAttributes").body).getJSONObject("RequestParam").getJSONArray("Attributes");
        assertEquals("Car_Wash", sent.getJSONObject(0).getString("Name"));
        assertEquals("Automatic", sent.getJSONObject(0).getJSONArray("Values").getJSONObject(0).getString("Value"));
        assertEquals("Shop", sent.getJSONObject(1).getString("Name"));
        assertEquals("false", sent.getJSONObject(1).getJSONArray("Values").getJSONObject(0).getString("Value"));
        AppFlow.waitForAlertMessage();
    }

    @Test
    public void anOptionOfAFacilityWithoutASwitchCanBeTicked() throws Exception {
        // Payment_Methods has no switch, yet its third option can be ticked and applied, and is
        // then flagged in editedFacilities.
        FacilitiesEditDetailsActivity details = AppFlow.tap(row("Payment_Methods"), FacilitiesEditDetailsActivity.class);
        ((TableLayout) details.findViewById(R.id.facilitiesEditDetailsTable)).getChildAt(2).performClick();
        details.findViewById(R.id.facilitiesEditDetailsApply).performClick();
        assertTrue(AppState.editedFacilities.stream()
                .filter(f -> f.getEmail().equals("Payment_Methods")).findFirst().get().getEntries().get(2).getFlagged());
    }
}
