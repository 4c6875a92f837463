/*
 * Signs the seed user in through the shared flow with a built Users reply and translation file,
 * then resets the transition, data and current-site singletons and runs the home screen's
 * competitor-site load to its end, so each competitor test starts from the same signed-in state.
 * The one argument sets the culture's pre-fill flag in the reply. The returned backend is the one
 * the sign-in used.
 */
package competitors;

import app.config.PreferenceStore;
import app.core.AppState;
import app.data.DataManager;
import app.manager.AppManager;
import app.transitions.ActivityTransitions;

import localbackend.LocalBackend;
import support.AppFlow;

/**
 * The state the login and the home screen leave for the seed user: the Users reply (parsed by the
 * app's UserParser) gives site 10001 "Zeta Station" with the competitor rights and its competitors
 * 20001 and 20002, and site 10002; the sites are stored, 10001 is the current site, the home screen
 * has loaded the competitor sites, and the downloaded translation file is in place.
 */
final class Fixture {

    /**
     * Granted both user-wide and on site 10001; site 10002 gets an empty list, so only the first
     * site carries the competitor rights.
     */
    private static final String RIGHTS = "CanViewCompetitorPrices,CanReportCompetitorPrices,CanMaintainCompetitorMasterData,CanMaintainCompetitorRanking";

    private Fixture() {
    }

    /** Signs the seed user in (preFill: the culture's PreFillCompetitorPriceFields). */
    static LocalBackend signIn(boolean preFill) throws Exception {
        // Shared by both sites, so they differ only in id, name and rights.
        String place = "\"Currency\":\"EUR\",\"City\":\"Delft\",\"Country\":\"NL\",\"Street\":\"Main 1\"";
        String reply = AppFlow.usersReply(RIGHTS, "{\"Name\":\"en-GB\",\"PreFillCompetitorPriceFields\":" + preFill + ",\"ShowProductNames\":false,"
                + "\"PriceFormat\":\"N3\",\"VolumeFormat\":\"N0\",\"SIPFormat\":\"N3\"}",
                AppFlow.site("10001", "Zeta Station", place, RIGHTS), AppFlow.site("10002", "Alpha Station", place, ""));
        // The translation file of the chosen language as the config download stores it.
        LocalBackend backend = AppFlow.signIn(reply, "GB en",
                "{\"LCID\":\"2057\",\"Others\":{\"Invalid_price_Alert_title\":\"Invalid price\",\"comp_blank\":\"Enter a price\","
                        + "\"vmife_empty\":\"Fill in all fields\",\"four_digit_precision_error\":\"Four decimals needed\","
                        + "\"WrongEntry_location_Msg\":\"Coordinates out of range\",\"site_verified_smd\":\"Not verified\","
                        + "\"Confirm_Msg\":\"Your data has been submitted.\"},"
                        + "\"ROAD_TYPE\":[{\"id\":\"1\",\"name\":\"Motorway\"},{\"id\":\"2\",\"name\":\"Main road\"}],"
                        + "\"Site_Status\":[{\"id\":\"1\",\"name\":\"Open\"},{\"id\":\"2\",\"name\":\"Planned\"}],"
                        + "\"Organisational_Affiliation_\":[\"Independent\",\"Roadside Group\"],"
                        + "\"Organisational_Affiliation_type\":[{\"id\":\"1\",\"name\":\"Owned\"}]}");
        AppState.isFirstRun = true;
        PreferenceStore.getInstance().setHsseCompDays(AppFlow.app(), "7");
        // The home screen loads the competitor sites of the user's sites before the competitor rows open.
        ActivityTransitions.getInstance(AppFlow.app()).reset();
        DataManager.getInstance(AppFlow.app()).reset();
        AppManager.getInstance().clearCurrentSite();
        // The load runs on its own thread, and waitFor returns once that thread has ended, so
        // signIn returns only after the competitor sites are in place.
        Thread home = new Thread(() -> AppManager.getInstance().getRouteTracks(AppFlow.app()));
        home.start();
        AppFlow.waitFor(() -> !home.isAlive());
        return backend;
    }
}
