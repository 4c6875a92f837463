package fuelpricing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import app.core.Constants;
import app.diagnostic.DiagnosticService;
import app.diagnostic.DiagnosticTypeRow;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.diagnosticTool.DiagnosticToolTypesActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.diagnosticTool.QuestionsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.diagnosticTool.touchPoints.TouchPointsActivity;

import java.util.List;

import localbackend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The diagnostic tool, reached from the home screen's diagnostic row through the site list. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticToolTest {

    private LocalBackend backend;
    private DiagnosticToolTypesActivity types;

    @Before
    public void setUp() throws Exception {
        backend = Fixture.signIn();
        // What the site list does before it opens the tool for the first site.
        DiagnosticService.getInstance().refresh();
        DiagnosticService.getInstance().fetchDetails(Fixture.context(), "10001");
        types = Robolectric.buildActivity(DiagnosticToolTypesActivity.class,
                new Intent().putExtra(Constants.shellSiteIndexKey, 0)).setup().get();
        Fixture.waitFor(() -> true);
    }

    @Test
    public void typesShowNpsAndScoresOfTheSite() {
        assertEquals("NPS: 42 [118]", ((TextView) types.findViewById(R.id.diagnosticToolNPS)).getText().toString());
        List<String> scores = Fixture.texts(types.findViewById(R.id.typesScoresTable));
        scores.removeIf(String::isEmpty);
        // Types by sequence, subtypes by name; only a type of sequence 1 shows its total.
        assertEquals(List.of("Forecourt", "86.5%", "Cleanliness", "78.5%", "Pumps", "92%", "Shop", "Service", "91%"), scores);
    }

    @Test
    public void aSiteWithoutResultsIsAlertedAndTheSpinnerReturns() throws Exception {
        Spinner sites = types.findViewById(R.id.diagnosticTool_sitesList);
        sites.setSelection(1);
        Fixture.waitFor(() -> Fixture.alertMessage() != null);
        assertEquals("No touch points", Fixture.alertMessage());
        assertTrue(backend.lastRequest(".*/Sites").rawQuery.contains("SiteId"));

        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Fixture.waitFor(() -> sites.getSelectedItemPosition() == 0);
    }

    @Test
    public void subtypeOpensItsTouchPointsAndATouchPointItsQuestions() throws Exception {
        TableLayout table = types.findViewById(R.id.typesScoresTable);
        TableLayout forecourt = table.getChildAt(0).findViewById(R.id.subTypesScore);
        DiagnosticTypeRow pumps = (DiagnosticTypeRow) forecourt.getChildAt(1);
        pumps.performClick();
        Fixture.waitFor(() -> shadowOf(types).peekNextStartedActivity() != null);

        LocalBackend.Request query = backend.lastRequest(".*/Sites\\('10001'\\)/Types\\(1\\)/SubTypes\\(11\\)/TouchPoints");
        assertEquals("Questions", query.query.get("$expand"));
        assertEquals("LCID eq 2057", query.query.get("$filter"));
        TouchPointsActivity touchPoints = Robolectric.buildActivity(TouchPointsActivity.class,
                shadowOf(types).getNextStartedActivity()).setup().get();
        assertEquals("92%", ((TextView) touchPoints.findViewById(R.id.touchPointScoreId)).getText().toString());
        GridView grid = touchPoints.findViewById(R.id.touchPointsGridId);
        assertEquals(2, grid.getAdapter().getCount());
        View nozzles = grid.getAdapter().getView(0, null, grid);
        assertEquals(List.of("Nozzles", "81%"), Fixture.texts(nozzles));

        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Intent open = shadowOf(touchPoints).getNextStartedActivity();
        QuestionsActivity questions = Robolectric.buildActivity(QuestionsActivity.class, open).setup().get();
        List<String> texts = Fixture.texts(questions.findViewById(R.id.questionsListId));
        assertTrue(texts.toString(), texts.containsAll(List.of("Mystery shopper", "Were the pump displays readable?", "96%",
                "Other", "Was the price shown before fuelling?", "88.5%")));
    }
}
