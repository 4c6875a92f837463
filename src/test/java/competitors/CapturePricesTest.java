package competitors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.cache.PageCacheManager;
import app.core.AppState;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.captureCompetitors.CaptureCompetitorPricesActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.captureCompetitors.EditCompetitorActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.captureCompetitors.UnsentPricesActivity;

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

/** Competitor price capture, reached from the home screen's capture and unsent prices rows. */
@RunWith(RobolectricTestRunner.class)
public class CapturePricesTest {

    /**
     * The backend of the current test's sign-in; lastRequest reads what the screens sent to it.
     */
    private LocalBackend backend;

    /** Opens the capture list and taps the competitor at the given street: the edit screen opens. */
    private EditCompetitorActivity editCompetitor(String street) throws Exception {
        // setup() takes the activity through create, start and resume, so the list is filled
        // before it is read.
        CaptureCompetitorPricesActivity capture = Robolectric.buildActivity(CaptureCompetitorPricesActivity.class).setup().get();
        TableLayout list = capture.findViewById(R.id.captureCompPricesList);
        List<String> texts = AppFlow.texts(list);
        // Both Springfield competitors must be listed, or the tap below could find no row; the
        // failure message shows every text found.
        assertTrue(texts.toString(), texts.contains("1 Ring Road, Springfield") && texts.contains("9 Canal Street, Springfield"));
        // Every row whose address starts with the street is clicked, with no break; rows without
        // an address view give null and are passed over.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView address = list.getChildAt(i).findViewById(R.id.captureCompAddress);
            if (address != null && address.getText().toString().startsWith(street)) {
                list.getChildAt(i).findViewById(R.id.captureCompPricesRow).performClick();
            }
        }
        return AppFlow.opened(EditCompetitorActivity.class);
    }

    private static EditText price(EditCompetitorActivity edit, int row) {
        // Row 0 of the edit table is Unleaded 95 and row 1 Diesel, as the tests use them, and each
        // row holds its own price box.
        return ((TableRow) ((TableLayout) edit.findViewById(R.id.edit_CompTable)).getChildAt(row)).findViewById(R.id.edit_CompPriceView);
    }

    @Test
    public void capturedPricesAreSentAndReadBack() throws Exception {
        // Signs in with true, where the edit screen opens with the competitor's last prices; the
        // tests that sign in with false see blank boxes.
        backend = Fixture.signIn(true);
        EditCompetitorActivity edit = editCompetitor("1 Ring Road");
        assertEquals("Roadside Fuel", ((TextView) edit.findViewById(R.id.edit_CompTitleId)).getText().toString());
        // The last prices of the competitor are filled in; plus adds one step of the price format (N3).
        assertEquals("1.759", price(edit, 0).getText().toString());
        ((TableLayout) edit.findViewById(R.id.edit_CompTable)).getChildAt(0).findViewById(R.id.edit_CompPlusButton).performClick();
        // One plus step: 1.759 + 0.001 = 1.760.
        assertEquals("1.760", price(edit, 0).getText().toString());

        edit.findViewById(R.id.edit_CompSubmitButton).performClick();
        // The request can arrive after the click returns, so the test polls the backend for it.
        AppFlow.waitFor(() -> backend.lastRequest(".*/Prices") != null);
        JSONObject sent = new JSONObject(backend.lastRequest(".*/Prices").body);
        assertEquals("20001", sent.getString("ShipTo"));
        // Sent as a JSON number, 1.760 arrives as 1.76 and is compared within 1e-9.
        assertEquals(1.76, sent.getJSONArray("PriceList").getJSONObject(0).getDouble("Price"), 1e-9);

        // The next read of the competitor's prices gives the new list.
        LocalBackend.Response read = backendRead("/prodapi/Prices('0-0-20001')");
        // Index 0 is the newest list, since backendRead asks for ValidAt descending.
        JSONArray lists = new JSONObject(read.body).getJSONArray("value");
        assertEquals(1.76, lists.getJSONObject(0).getJSONArray("PriceList").getJSONObject(0).getDouble("Price"), 1e-9);
    }

    private LocalBackend.Response backendRead(String path) throws Exception {
        // Apostrophes become %27 and the order parameter is joined with & or ?, so
        // /prodapi/Prices('0-0-20001') becomes
        // /prodapi/Prices(%270-0-20001%27)?$orderby=ValidAt%20desc; the read goes through
        // java.net.URL, so it takes the factory TestMyApplication installs.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("https://api.example" + path.replace("'", "%27")
                + (path.contains("?") ? "&" : "?") + "$orderby=ValidAt%20desc").openConnection();
        // getInputStream throws an IOException for an error status, so only a successful read
        // reaches the Response.
        String body = new String(connection.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        // The content type is fixed to JSON, not taken from the reply.
        return new LocalBackend.Response(connection.getResponseCode(), body, "application/json");
    }

    @Test
    public void pricesAreStepChangedWithinTheLimitsAndBlankFormsRefused() throws Exception {
        backend = Fixture.signIn(false);
        EditCompetitorActivity edit = editCompetitor("1 Ring Road");
        // Without prefilled prices the boxes start blank and submit is disabled until one is entered.
        assertEquals("", price(edit, 0).getText().toString());
        assertFalse(edit.findViewById(R.id.edit_CompSubmitButton).isEnabled());

        // 2.600 is the competitor's MaxPrice for Unleaded 95: one step more is refused and the box keeps its value.
        price(edit, 0).setText("2.600");
        ((TableLayout) edit.findViewById(R.id.edit_CompTable)).getChildAt(0).findViewById(R.id.edit_CompPlusButton).performClick();
        // The maximum 2.600 plus one step would be 2.601, above the limit, so the box stays at
        // 2.600 and an alert beginning Invalid price shows.
        assertEquals("2.600", price(edit, 0).getText().toString());
        assertTrue(AppFlow.alertMessage(), AppFlow.alertMessage().startsWith("Invalid price"));
        // The alert is dismissed before the minus tap, which then gives 2.600 - 0.001 = 2.599,
        // within the limit.
        ShadowDialog.getLatestDialog().dismiss();
        ((TableLayout) edit.findViewById(R.id.edit_CompTable)).getChildAt(0).findViewById(R.id.edit_CompMinusButton).performClick();
        assertEquals("2.599", price(edit, 0).getText().toString());

        // Held down, plus repeats every 300 ms; from the eighth repeat on each step is ten times larger.
        List<Double> seen = new java.util.ArrayList<>();
        // Set before the watcher is added, so 1.500 itself is not recorded and seen[0] is the
        // value after the first step.
        price(edit, 0).setText("1.500");
        price(edit, 0).addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void afterTextChanged(android.text.Editable s) {
                // Skips empty text, which Double.parseDouble would reject with a
                // NumberFormatException.
                if (s.length() > 0) {
                    seen.add(Double.parseDouble(s.toString()));
                }
            }
        });
        android.view.View plus = ((TableLayout) edit.findViewById(R.id.edit_CompTable)).getChildAt(0).findViewById(R.id.edit_CompPlusButton);
        // The pressed state stands for the held finger: it is set before the long click and
        // cleared once enough values are seen.
        plus.setPressed(true);
        plus.performLongClick();
        // Nine values are needed because index 8 is read: seen[1] - seen[0] must be 0.001 and
        // seen[8] - seen[7] must be 0.01.
        AppFlow.waitFor(() -> seen.size() >= 9);
        plus.setPressed(false);
        assertEquals(0.001, seen.get(1) - seen.get(0), 1e-9);
        assertEquals(0.01, seen.get(8) - seen.get(7), 1e-9);

        // A form with every box blank again is not sent.
        price(edit, 0).setText("");
        // The button is forced on so the click reaches the submit handler, which must itself
        // refuse the blank form.
        edit.findViewById(R.id.edit_CompSubmitButton).setEnabled(true);
        edit.findViewById(R.id.edit_CompSubmitButton).performClick();
        assertNull(backend.lastRequest(".*/Prices"));
    }

    @Test
    public void aTypedPriceKeepsSubmitEnabledWhenABlankBoxLosesFocus() throws Exception {
        backend = Fixture.signIn(false);
        EditCompetitorActivity edit = editCompetitor("1 Ring Road");
        // A price typed for Unleaded 95, then focus through the Diesel box, left blank, and on.
        price(edit, 0).requestFocus();
        price(edit, 0).setText("1.758");
        price(edit, 1).requestFocus();
        price(edit, 1).clearFocus();
        // The blank Diesel box losing focus must not disable submit while Unleaded 95 holds a
        // price.
        assertTrue("submit is disabled", edit.findViewById(R.id.edit_CompSubmitButton).isEnabled());

        edit.findViewById(R.id.edit_CompSubmitButton).performClick();
        AppFlow.waitFor(() -> backend.lastRequest(".*/Prices") != null);
        JSONArray sent = new JSONObject(backend.lastRequest(".*/Prices").body).getJSONArray("PriceList");
        // Only the filled box is sent: one entry, 1.758.
        assertEquals(1, sent.length());
        assertEquals(1.758, sent.getJSONObject(0).getDouble("Price"), 1e-9);
    }

    @Test
    public void offlinePricesAreKeptListedAndResentWhenOnline() throws Exception {
        backend = Fixture.signIn(true);
        // Offline the competitors and their products come from the local database, without prices.
        AppState.isOnline = false;
        EditCompetitorActivity edit = editCompetitor("1 Ring Road");
        assertEquals("Roadside Fuel", ((TextView) edit.findViewById(R.id.edit_CompTitleId)).getText().toString());
        assertEquals("", price(edit, 0).getText().toString());
        price(edit, 0).setText("1.758");
        edit.findViewById(R.id.edit_CompSubmitButton).performClick();
        // The offline submit is kept as a page in PageCacheManager, and a count above zero shows
        // it was saved.
        AppFlow.waitFor(() -> PageCacheManager.getInstance(edit).getPageCount() > 0);
        assertNull(backend.lastRequest(".*/Prices"));

        UnsentPricesActivity unsent = Robolectric.buildActivity(UnsentPricesActivity.class).setup().get();
        // The unsent list shows the saved capture under the competitor's name.
        List<String> rows = AppFlow.texts(unsent.findViewById(R.id.unsentPriceTable));
        assertTrue(rows.toString(), rows.contains("Roadside Fuel"));

        AppState.isOnline = true;
        // The resend starts through the status bar's resend button handed to the screen's onClick,
        // and the screen finishing marks the end of it.
        unsent.onClick(AppState.submissionStatusBar.getResendImageButton());
        AppFlow.waitFor(() -> unsent.isFinishing());
        JSONObject sent = new JSONObject(backend.lastRequest(".*/Prices").body);
        assertEquals("20001", sent.getString("ShipTo"));
        assertEquals(1.758, sent.getJSONArray("PriceList").getJSONObject(0).getDouble("Price"), 1e-9);
        // As the online capture sends it (the competitor's last list: Type 4, litres, ProCode U95).
        assertEquals(4, sent.getInt("Type"));
        assertEquals("L", sent.getString("UnitOfMeasurement"));
        assertEquals("U95", sent.getJSONArray("PriceList").getJSONObject(0).getString("ProCode"));
        // After the resend the cached page is gone, so nothing is left unsent.
        assertEquals(0, PageCacheManager.getInstance(edit).getPageCount());
    }
}
