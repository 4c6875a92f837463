/*
 * Robolectric tests of the diagnostic tool. setUp walks from the home screen through the site list
 * to the types screen of Zeta Station and idles until it has loaded. Every test starts from that
 * screen. The tests read the rendered views and check the requests recorded by
 * LocalBackend.lastRequest, which returns the latest request whose path matches a regular
 * expression.
 */
package fuelpricing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import app.diagnostic.DiagnosticTypeRow;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.diagnosticTool.DiagnosticToolTypesActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.diagnosticTool.QuestionsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.diagnosticTool.touchPoints.TouchPointsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.homeScreen.HomeScreenActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.SitesListActivity;

import java.util.List;

import localbackend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.AppFlow;

/** The diagnostic tool, reached from the home screen's diagnostic row through the site list (site 10001). */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticToolTest {

    private LocalBackend backend;
    /**
     * The types screen of Zeta Station that setUp opens and every test starts from.
     */
    private DiagnosticToolTypesActivity types;

    @Before
    public void setUp() throws Exception {
        HomeScreenActivity home = AppFlow.home();
        backend = LocalBackend.start();
        SitesListActivity sites = AppFlow.tap(home.findViewById(R.id.diagnosticToolId), SitesListActivity.class);
        TableLayout rows = sites.findViewById(R.id.mySiteslist);
        // The first row is the fallback if no row names Zeta Station; when several match, the loop
        // keeps the last one.
        View zeta = rows.getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (AppFlow.texts(rows.getChildAt(i)).contains("Zeta Station")) {
                zeta = rows.getChildAt(i);
            }
        }
        types = AppFlow.tap(zeta, DiagnosticToolTypesActivity.class);
        // Idling lets the type and score loads finish before a test reads the screen.
        AppFlow.idle();
    }

    @Test
    public void typesShowNpsAndScoresOfTheSite() {
        assertEquals("NPS: 42 [118]", ((TextView) types.findViewById(R.id.diagnosticToolNPS)).getText().toString());
        // Types by sequence, subtypes by name; the type of sequence 1 shows its total.
        assertEquals(List.of("Forecourt", "Total score", "86.5%", "Cleanliness", "78.5%", "Pumps", "92%", "Shop", "Service", "91%"),
                AppFlow.texts(types.findViewById(R.id.typesScoresTable)));
    }

    @Test
    public void aSiteWithoutResultsIsAlertedAndTheSpinnerReturns() throws Exception {
        Spinner sites = types.findViewById(R.id.diagnosticTool_sitesList);
        // With two sites, 1 - zeta picks the other entry, for example position 0 becomes 1; the
        // test therefore expects exactly two entries in the spinner.
        int zeta = sites.getSelectedItemPosition();
        // As a pick from the drop-down (one selection callback; the one-argument form also calls the
        // listener directly under Robolectric).
        sites.setSelection(1 - zeta, true);
        assertEquals("There are no touch points for this site.", AppFlow.waitForAlertMessage());
        // Whitespace runs in the filter are collapsed to one space, so only the content of the
        // query is checked and not its spacing.
        assertEquals("SiteId eq '10002'", backend.lastRequest(".*/Sites").query.get("$filter").replaceAll("\\s+", " "));

        // button1 is the alert's positive button; after it, the spinner must go back to the
        // position Zeta had before.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        AppFlow.idle();
        assertEquals(zeta, sites.getSelectedItemPosition());
    }

    @Test
    public void subtypeOpensItsTouchPointsAndATouchPointItsQuestions() throws Exception {
        TableLayout forecourt = ((TableLayout) types.findViewById(R.id.typesScoresTable)).getChildAt(0).findViewById(R.id.subTypesScore);
        // Subtypes are sorted by name, so within Forecourt child 0 is Cleanliness and child 1 is
        // Pumps.
        DiagnosticTypeRow pumps = (DiagnosticTypeRow) forecourt.getChildAt(1);
        TouchPointsActivity touchPoints = AppFlow.tap(pumps, TouchPointsActivity.class);

        // Parentheses and quotes of the key segments are escaped in the regular expression, so
        // only the touch points request for site 10001, type 1 and subtype 11 matches.
        LocalBackend.Request query = backend.lastRequest(".*/Sites\\('10001'\\)/Types\\(1\\)/SubTypes\\(11\\)/TouchPoints");
        assertEquals("Questions", query.query.get("$expand"));
        assertEquals("LCID eq 2057", query.query.get("$filter"));
        assertEquals("92%", ((TextView) touchPoints.findViewById(R.id.touchPointScoreId)).getText().toString());
        GridView grid = touchPoints.findViewById(R.id.touchPointsGridId);
        assertEquals(2, grid.getAdapter().getCount());
        // getView with a null convert view builds a new cell for position 0, so its texts can be
        // read without the grid being laid out.
        assertEquals(List.of("Nozzles", "81%"), AppFlow.texts(grid.getAdapter().getView(0, null, grid)));

        View pumpDisplays = grid.getAdapter().getView(1, null, grid);
        // Position and id 1 select the second touch point, the pump displays.
        grid.performItemClick(pumpDisplays, 1, 1);
        // Under Robolectric a started activity is not created by itself, so the intent the click
        // started is used to build and set up QuestionsActivity.
        QuestionsActivity questions = Robolectric.buildActivity(QuestionsActivity.class,
                AppFlow.waitForActivity(QuestionsActivity.class)).setup().get();
        List<String> texts = AppFlow.texts(questions.findViewById(R.id.questionsListId));
        // containsAll is used because the list holds other texts too; each question is checked
        // next to its score, grouped under its source.
        assertTrue(texts.toString(), texts.containsAll(List.of("Mystery shopper", "Were the pump displays readable?", "96%",
                "Other", "Was the price shown before fuelling?", "88.5%")));
    }
}
