/*
 * Checks the overview for the seed sites: shown address, facilities, fuels and coordinates, the
 * change request tab and its detail screen, mark-as-verified, and switching sites through the
 * spinner. Each test signs in through Fixture in setUp and opens the overview at index 0 itself.
 * The text helper reads a TextView's text by view id.
 */
package masterdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import app.core.AppState;
import app.site.manager.SiteRepository;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.ChangeRequestDetailsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.MasterDataActivity;

import java.util.Arrays;
import java.util.List;

import localbackend.LocalBackend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.AppFlow;

/** The site master data overview, reached from the home screen's master data row. */
@RunWith(RobolectricTestRunner.class)
public class MasterDataTest {

    private LocalBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = Fixture.signIn();
    }

    private static String text(MasterDataActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void overviewShowsTheSitesAddressFacilitiesFuelsAndCoordinates() throws Exception {
        MasterDataActivity screen = Fixture.openOverview(0);

        // These values come from the backend master data that openOverview loads for site 10001.
        assertEquals("1 High Street,", text(screen, R.id.addressAndContactNumberAddress));
        assertEquals("London,", text(screen, R.id.addressAndContactNumberCity));
        assertEquals("+44 020 7946 0001", text(screen, R.id.addressAndContactNumberTelephone));
        assertEquals("Zeta Station", text(screen, R.id.addressAndContactNumberSiteName));
        // by name, selected options after the facility's name; unset single facilities (Toilets) are left out
        assertEquals(Arrays.asList("Car_Wash: Automatic, Jet_Wash", "Loyalty_Cards: Shell_Card",
                "Payment_Methods: Cash, Credit_Card", "Shop"), AppFlow.texts(screen.findViewById(R.id.facilitiesTable)));
        // only available fuels, by their translated names
        assertEquals(Arrays.asList("Unleaded 95", "Diesel"), AppFlow.texts(screen.findViewById(R.id.fuelsAvailableTable)));
        // "%f" prints six decimals in the default locale, e.g. "51.515500", so the label must end
        // with exactly that.
        assertTrue(text(screen, R.id.locationView_latitude).endsWith(String.format("%f", 51.5155)));
    }

    @Test
    public void changeRequestTabListsTheNewestFirstAndOpensOneInDetail() throws Exception {
        MasterDataActivity screen = Fixture.openOverview(0);
        // The second tab fetches change requests on click, so the test waits until rows appear.
        screen.findViewById(R.id.masterDataHeaderPanelTab2).performClick();
        TableLayout table = screen.findViewById(R.id.masterDataLayoutChangeRequest);
        AppFlow.waitFor(() -> table.getChildCount() > 0);

        // Entries 0 and 1 of the flattened table are the newer request's summary and its status.
        // The older request's summary follows at index 3. The fetch was sent with SelectionOption
        // 2.
        List<String> rows = AppFlow.texts(table);
        assertEquals("CR-10001-2: Telephone_no - 020 7946 0001", rows.get(0));
        assertEquals("New", rows.get(1));
        assertEquals("CR-10001-1: Shop - true", rows.get(3));
        assertEquals("2", new JSONObject(backend.lastRequest(".*/GetShellSiteAttributes").body)
                .getJSONObject("RequestParam").get("SelectionOption").toString());

        // The table's first child is itself a table. Its second row is the older request,
        // CR-10001-1, which the detail screen then shows.
        TableLayout list = (TableLayout) table.getChildAt(0);
        ChangeRequestDetailsActivity details = AppFlow.tap(list.getChildAt(1), ChangeRequestDetailsActivity.class);
        assertEquals("Change request ID: CR-10001-1", ((TextView) details.findViewById(R.id.changeRequestIDheader)).getText().toString());
        assertEquals("Approved", ((TextView) details.findViewById(R.id.statusValueId)).getText().toString());
        // The Shop change went from false to true and is approved.
        assertEquals("false", ((TextView) details.findViewById(R.id.oldValuesValueId)).getText().toString());
        assertEquals("true", ((TextView) details.findViewById(R.id.newValuesValueId)).getText().toString());
        assertEquals("10001", ((TextView) details.findViewById(R.id.siteIdValueId)).getText().toString());
    }

    @Test
    public void tickingMarkAsVerifiedStoresTheFlagAndThanks() throws Exception {
        MasterDataActivity screen = Fixture.openOverview(0);
        assertEquals("Mark as verified", text(screen, R.id.data_verified_text));

        // One click swaps the label to the thanks text. deleteSite returning true shows a stored
        // record for 10001 existed for the seed user, and the site in AppState is now locked.
        screen.findViewById(R.id.data_verified_check).performClick();

        assertEquals("Thank you", text(screen, R.id.data_verified_text));
        assertTrue(SiteRepository.getInstance().deleteSite(AppFlow.app(), AppFlow.USER, "10001"));
        assertTrue(AppState.siteArray[0].isLocked());
    }

    @Test
    public void pickingAnotherSiteLoadsItsMasterData() throws Exception {
        MasterDataActivity screen = Fixture.openOverview(0);

        // the user's pick in the site spinner
        Spinner sites = screen.findViewById(R.id.masterData_sitesList);
        // The listener is called directly with position and id 1, the second site, as a user's
        // pick would. The wait on the city covers the asynchronous load.
        sites.getOnItemSelectedListener().onItemSelected(sites, null, 1, 1);
        AppFlow.waitFor(() -> text(screen, R.id.addressAndContactNumberCity).equals("Leeds,"));

        assertEquals("Alpha Station", text(screen, R.id.addressAndContactNumberSiteName));
        // Alpha has only one available fuel, so the fuel table is rebuilt for the new site.
        assertEquals(Arrays.asList("Unleaded 95"), AppFlow.texts(screen.findViewById(R.id.fuelsAvailableTable)));
    }
}
