/*
 * Drives the fuels editor, the coordinates editor and the map pin for site 10001, then inspects
 * what was posted to the local backend. setUp signs in fresh and opens the overview at index 0 for
 * each test. sentAttributes waits for the site attributes request, because submits run
 * asynchronously. It then returns that request's Attributes array, so each test asserts on exactly
 * what was sent.
 */
package masterdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.core.AppState;
import app.navigation.Navigator;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.MasterDataActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.fuelsAvailable.FuelsAvailableEditActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.location.CoordinatesEditMode;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.location.LocationActivity;

import localbackend.LocalBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.AppFlow;

/** Editing the fuels and the coordinates of site 10001 from its overview. */
@RunWith(RobolectricTestRunner.class)
public class FuelsAndLocationTest {

    /**
     * Records every request the app makes. The tests read requests back through lastRequest with a
     * path pattern.
     */
    private LocalBackend backend;
    private MasterDataActivity overview;

    @Before
    public void setUp() throws Exception {
        backend = Fixture.signIn();
        overview = Fixture.openOverview(0);
    }

    /**
     * Polls until a request matching the attributes endpoint exists, then parses the body of the
     * latest one down to RequestParam.Attributes.
     */
    private JSONArray sentAttributes() throws Exception {
        AppFlow.waitFor(() -> backend.lastRequest(".*/SetShellSiteAttributes") != null);
        return new JSONObject(backend.lastRequest(".*/SetShellSiteAttributes").body).getJSONObject("RequestParam").getJSONArray("Attributes");
    }

    @Test
    public void switchingAFuelOnSubmitsIt() throws Exception {
        FuelsAvailableEditActivity editor = AppFlow.tap(overview.findViewById(R.id.fuelsAvailableEdit),
                FuelsAvailableEditActivity.class);
        TableLayout fuels = editor.findViewById(R.id.fuelsAvailableEditAllFuelsTable);
        // The row at index 2 holds Autogas, LPG's translated name from the fuel types that Fixture
        // sets.
        TableRow autogas = (TableRow) fuels.getChildAt(2);
        assertEquals("Autogas", AppFlow.texts(autogas).get(0));

        // Toggling the status marks the row as changed before anything is sent.
        autogas.findViewById(R.id.fuelsAvailableEditRowStatus).performClick();
        assertEquals(View.VISIBLE, autogas.findViewById(R.id.fuelsAvailableEditRowChange).getVisibility());
        editor.findViewById(R.id.fuelsAvailableEditSubmit).performClick();

        // The fuel is sent by its code, not its shown name, under the "Fuel Product" category. The
        // string "true" means the fuel was switched to available.
        JSONObject attribute = sentAttributes().getJSONObject(0);
        assertEquals("Fuel Product", attribute.getString("Category"));
        assertEquals("LPG", attribute.getString("Name"));
        assertEquals("true", attribute.getJSONArray("Values").getJSONObject(0).getString("Value"));
        // The submit sets this shared flag, which Fixture reset to false.
        assertTrue(AppState.reloadRequired);
        AppFlow.waitForAlertMessage();
    }

    @Test
    public void submittingWithNoFuelsKnownForTheSiteClosesTheEditor() throws Exception {
        // Removes every fuel attribute from the backend's stored data for 10001 before the editor
        // loads. The loop runs backwards so a removal never shifts an unchecked row. With a match
        // at index 2 of 0..4, index 3 moves down to 2, which has already been checked.
        JSONArray rows = backend.data("master_data").getJSONObject("sites").getJSONObject("10001").getJSONArray("attributes");
        for (int i = rows.length() - 1; i >= 0; i--) {
            if (rows.getJSONObject(i).getString("Category").startsWith("Fuel Product")) {
                rows.remove(i);
            }
        }
        FuelsAvailableEditActivity editor = AppFlow.tap(overview.findViewById(R.id.fuelsAvailableEdit),
                FuelsAvailableEditActivity.class);
        // The table stays empty even though three fuel types are known, so its rows come from the
        // site's fuel attributes.
        assertEquals(0, ((TableLayout) editor.findViewById(R.id.fuelsAvailableEditAllFuelsTable)).getChildCount());

        // With nothing to submit, the editor just finishes: no request is posted and no alert is
        // shown.
        editor.findViewById(R.id.fuelsAvailableEditSubmit).performClick();
        AppFlow.waitFor(editor::isFinishing);
        assertNull(backend.lastRequest(".*/SetShellSiteAttributes"));
        assertNull(AppFlow.alertMessage());
    }

    @Test
    public void typedCoordinatesOutsideTheEarthAreRefusedAndValidOnesSent() throws Exception {
        Navigator.getInstance().openCoordinatesEditMode(overview);
        CoordinatesEditMode editor = AppFlow.opened(CoordinatesEditMode.class);
        // Part 1 holds the whole degrees of the site's latitude, 51 for 51.5155.
        assertEquals("51", ((EditText) editor.findViewById(R.id.coordinatesEditMode_latitudePart1)).getText().toString());

        ((EditText) editor.findViewById(R.id.coordinatesEditMode_latitudePart1)).setText("95");
        editor.findViewById(R.id.coordinatesEditMode_submit).performClick();
        assertEquals("The coordinates are not valid", AppFlow.waitForAlertMessage());
        assertNull(backend.lastRequest(".*/SetShellSiteAttributes"));

        ((EditText) editor.findViewById(R.id.coordinatesEditMode_latitudePart1)).setText("52");
        editor.findViewById(R.id.coordinatesEditMode_submit).performClick();
        JSONArray sent = sentAttributes();
        assertEquals(1, sent.length());
        assertEquals("Latitude_No", sent.getJSONObject(0).getString("Name"));
        assertEquals("52.5155", sent.getJSONObject(0).getJSONArray("Values").getJSONObject(0).getString("Value"));
    }

    @Test
    public void mapPinMovedByHandIsSentAsTheNewLocation() throws Exception {
        Navigator.getInstance().openLocation(overview, "Zeta Station");
        LocationActivity map = AppFlow.opened(LocationActivity.class);
        // Idling lets the map finish setting up and place the pin. The pin is read through the
        // static pinMarker.
        AppFlow.idle();
        assertEquals(51.5155, LocationActivity.pinMarker.getPosition().latitude, 1e-9);
        assertEquals("Zeta Station", ((TextView) map.findViewById(R.id.location_title)).getText().toString());

        // After the crosshair is clicked, a tap on the map surface moves the pin, as the
        // assertions below show.
        map.findViewById(R.id.locationCrosshair).performClick();
        View surface = map.getFragmentManager().findFragmentById(R.id.mapView).getView();
        // Down and up at the same point, 50 ms apart, form a tap 40 px right of and 40 px above
        // the centre. Screen y grows downward, so subtracting 40 points north.
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, surface.getWidth() / 2f + 40, surface.getHeight() / 2f - 40, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, surface.getWidth() / 2f + 40, surface.getHeight() / 2f - 40, 0));
        // a tap north-east of the centre moves the pin north-east of the site
        assertTrue(LocationActivity.pinMarker.getPosition().latitude > 51.5155);
        assertTrue(LocationActivity.pinMarker.getPosition().longitude > -0.0722);

        map.findViewById(R.id.location_submit).performClick();
        JSONArray sent = sentAttributes();
        assertEquals(2, sent.length());
        // Both coordinates are sent. The expected value is chosen by attribute name, so the order
        // of the two is not assumed; each must match the pin within 1e-9.
        for (int i = 0; i < 2; i++) {
            JSONObject attribute = sent.getJSONObject(i);
            double expected = attribute.getString("Name").equals("Latitude_No")
                    ? LocationActivity.pinMarker.getPosition().latitude : LocationActivity.pinMarker.getPosition().longitude;
            assertEquals(expected, Double.parseDouble(attribute.getJSONArray("Values").getJSONObject(0).getString("Value")), 1e-9);
        }
        // once the submit's progress dialog is gone, the save was confirmed once
        AppFlow.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        // ProgressDialog is itself an AlertDialog subclass, so it is excluded. This counts only
        // real alerts titled "Submitted".
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && !(d instanceof ProgressDialog)
                && "Submitted".equals(((TextView) d.findViewById(R.id.alertDialogTitle)).getText().toString())).count());
    }
}
