/*
 * Robolectric tests of the trading hours data layer without screens. setUp signs the Dutch user in
 * through Fixture. Each test then calls StockManager, TradingHoursClient, HistoryJson or
 * SiteRepository directly, and checks their results and the requests recorded by the local
 * backend. The calls used here return their results directly, so each is checked right after it is
 * made.
 */
package tradinghours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import app.changerequest.ChangeRequest;
import app.changerequest.ChangeRequestGroup;
import app.core.AppState;
import app.history.HistoryJson;
import app.model2.Address;
import app.model2.SyncState;
import app.model2.Trip;
import app.site.manager.SiteRepository;
import app.stock.sync.StockManager;
import app.trading.TradingHoursClient;
import errors.ApiException;

import java.util.ArrayList;
import java.util.Arrays;

import localbackend.LocalBackend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.AppFlow;

/** The rules the trading hours jobs rest on: faults, the exceptional hours JSON, saving days, verified flags. */
@RunWith(RobolectricTestRunner.class)
public class TradingHoursRulesTest {

    private LocalBackend backend;
    private Context context;
    /**
     * The site the calls are made for: the first stored site, 10001, unless a test picks another.
     */
    private ChangeRequestGroup site;

    @Before
    public void setUp() throws Exception {
        backend = Fixture.signIn();
        context = AppFlow.app();
        site = AppState.siteArray[0];
    }

    @Test
    public void serviceFaultsBecomeApiExceptionsWithTheirCode() throws Exception {
        try {
            // 99999 is a site the backend does not know, and its fault code 404 is what the
            // exception carries; the site object passed belongs to 10001, but the id sent is the
            // one given.
            StockManager.getInstance().fetchRequest(context, site, "99999", false, false);
            // Reached only if no exception was thrown.
            fail();
        } catch (ApiException e) {
            assertEquals(404, e.getCode());
        }
        // The faults may also come as one object instead of an array.
        ApiException single = assertThrows(ApiException.class,
                () -> TradingHoursClient.throwIfHasError(new JSONObject("{\"HasError\":true,\"Faults\":{\"Code\":112}}")));
        // A Faults object gives its Code to the exception just as a Faults array does.
        assertEquals(112, single.getCode());
    }

    @Test
    public void exceptionalHoursJsonIsReadWithoutHistoricEntriesAndWrittenAsObjectOrArray() throws Exception {
        // Two entries; the one with IsHistoric true is dropped while reading, so one remains.
        ArrayList read = HistoryJson.parseHistory(context, "{\"value\":["
                + "{\"Key\":\"EX2\",\"Description\":\"Town festival\",\"IsOpening\":true,\"IsHistoric\":false,"
                + "\"FromDateTime\":\"2025-07-12T22:00:00\",\"ToDateTime\":\"2025-07-13T02:00:00\",\"ChangedDate\":\"2025-05-01T08:00:00\"},"
                + "{\"Key\":\"EX3\",\"Description\":\"Old\",\"IsOpening\":false,\"IsHistoric\":true,"
                + "\"FromDateTime\":\"2024-01-01T00:00:00\",\"ToDateTime\":\"2024-01-02T00:00:00\"}]}");
        assertEquals(1, read.size());
        SyncState festival = (SyncState) read.get(0);
        assertEquals("EX2", festival.getLabel());
        assertTrue(festival.isEnabled());
        // 22:00 to 02:00 the next day is 4 hours, 4 x 3,600,000 = 14,400,000 ms.
        assertEquals(4 * 3600000L, festival.getEndTime() - festival.getStartTime());

        // One entry is written as a single object with the site's ShipTo added; two entries are
        // written as an array of two.
        JSONObject one = new JSONObject(HistoryJson.buildHistoryJson(new ArrayList<>(Arrays.asList(festival)), "10001"));
        assertEquals("10001", one.getString("ShipTo"));
        assertEquals("2025-07-12T22:00:00", one.getString("FromDateTime"));
        assertEquals("EX2", one.getString("Key"));
        assertEquals(2, new JSONArray(HistoryJson.buildHistoryJson(new ArrayList<>(Arrays.asList(festival, festival)), "10001")).length());
        // Unlike the other fields, IsOpening is required.
        assertThrows(JSONException.class, () -> HistoryJson.parseHistory(context, "{\"value\":[{\"Key\":\"X\"}]}"));
    }

    @Test
    public void onlyChangedDaysAreSavedAndTheStoredHoursChangeWithAChangeRequestOfTheTimesSent() throws Exception {
        // The second site, 10002, whose stored hours on the first day are 00:00 - 24:00.
        site = AppState.siteArray[1];
        AppFlow.loadTradingHours(site);
        StockManager manager = StockManager.getInstance();
        // prepareEditedRequest makes the copy that edits go to; with no edits, checkRequest
        // reports nothing to save in its second flag.
        manager.prepareEditedRequest();
        assertFalse(manager.checkRequest(context, manager.getOriginalRequest(), manager.getEditedRequest())[1]);

        // The first day is set to 05:30 - 22:00: opening hour and minute, then closing hour and
        // minute.
        manager.getEditedRequest().getSteps().get(0).setAddresses(new ArrayList<>(Arrays.asList(new Address("05", "30", "22", "00"))));
        // With a change, both flags come back true and the request is sent.
        boolean[] result = manager.checkRequest(context, manager.getOriginalRequest(), manager.getEditedRequest());

        assertTrue(result[0] && result[1]);
        // Only the changed day goes into the request's Days, named "1".
        JSONArray days = new JSONObject(backend.lastRequest(".*/SetShellSiteTradingHours").body).getJSONObject("RequestParam").getJSONArray("Days");
        assertEquals(1, days.length());
        assertEquals("1", days.getJSONObject(0).getString("DayName"));
        // Fetched again, the stored hours hold the new opening hour "05".
        Trip reread = manager.fetchRequest(context, site, "10002", false, false);
        assertEquals("05", ((Address) reread.getSteps().get(0).getAddresses().get(0)).getStreet());
        boolean noted = false;
        // A change request note pairs the times sent with the times the day had before.
        for (Object note : reread.getNotes()) {
            // Site 10002 was open 00:00 - 24:00.
            noted |= ((ChangeRequest) note).getTimeRange().equals("05:30 - 22:00") && ((ChangeRequest) note).getShiftTime().equals("00:00 - 24:00");
        }
        assertTrue(noted);
    }

    @Test
    public void masterDataAndTradingHoursVerifiedFlagsAreKeptApart() {
        // setSiteFlag on 10001 and updateSiteFlag on 10002 are expected to set different stored
        // flags, one read by isLocked and the other by isHidden, without touching each other.
        SiteRepository.getInstance().setSiteFlag(context, AppFlow.USER, "10001", true);
        SiteRepository.getInstance().updateSiteFlag(context, AppFlow.USER, "10002", true);

        // Sites come back in stored order, 10001 then 10002.
        ChangeRequestGroup[] stored = SiteRepository.getInstance().getSites(context, AppFlow.USER);
        assertTrue(stored[0].isLocked());
        assertFalse(stored[0].isHidden());
        assertTrue(stored[1].isHidden());
        assertFalse(stored[1].isLocked());
    }
}
