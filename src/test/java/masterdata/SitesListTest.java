/*
 * Starts the site list with the mode passed as the "fromwhich" extra, after a fresh sign-in, and
 * checks its rows or its permission message. In mode 2, picking a row makes that site current and
 * starts loading its data from the backend.
 */
package masterdata;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import app.core.AppState;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.SitesListActivity;

import java.util.Arrays;

import localbackend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.AppFlow;

/** The site list the home screen opens for fuel pricing (mode 2) and the diagnostic tools (mode 8). */
@RunWith(RobolectricTestRunner.class)
public class SitesListTest {

    private LocalBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = Fixture.signIn();
    }

    private static SitesListActivity open(int mode) {
        return Robolectric.buildActivity(SitesListActivity.class, new Intent().putExtra("fromwhich", mode)).setup().get();
    }

    @Test
    public void fuelPricingListsThePermittedSitesByNameAndOpensThePickedOne() throws Exception {
        SitesListActivity list = open(2);
        TableLayout rows = list.findViewById(R.id.mySiteslist);
        // Alpha comes before Zeta, though the users reply lists Zeta first.
        assertEquals(Arrays.asList("Alpha Station", "Zeta Station"),
                Arrays.asList(AppFlow.texts(rows.getChildAt(0)).get(0), AppFlow.texts(rows.getChildAt(1)).get(0)));

        // Row 1 is Zeta Station, site 10001.
        rows.getChildAt(1).performClick();
        // the picked site becomes the current one and its fuel pricing data (competitors first) is loaded
        assertEquals("10001", AppState.currentSite.getSiteId());
        // The pattern escapes the parentheses around the quoted site id.
        AppFlow.waitFor(() -> backend.lastRequest(".*/Sites\\('10001'\\).*") != null);
    }

    @Test
    public void diagnosticToolsWithoutSiteRightsShowThePermissionConflict() throws Exception {
        // The seed sites carry only the site details and pump price rights. No row is listed, and
        // the translated conflict message is shown instead.
        SitesListActivity list = open(8);

        assertEquals(0, ((TableLayout) list.findViewById(R.id.mySiteslist)).getChildCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.permissions_conflict_layout).getVisibility());
        assertEquals("You have no rights for these sites",
                ((TextView) list.findViewById(R.id.conflict_msg_id)).getText().toString());
    }
}
