/*
 * Builds the logged-in state for the trading hours tests without the screens. signIn hands a Users
 * reply with two Dutch sites and a small translation to AppFlow.signIn. It then clears the trading
 * hours state that a previous test could have left.
 */
package tradinghours;

import app.context.AppContext;
import app.core.AppState;
import app.stock.sync.StockManager;

import localbackend.LocalBackend;
import support.AppFlow;

/**
 * The state the login and the home screen leave for a Dutch user (exceptional hours shown):
 * sites 10001 "Zeta Station" and 10002 "Alpha Station" with site detail rights, stored in the site
 * table; the translation file in place; the trading hours of the picked site loaded as the home
 * screen's trading hours row does before it opens the screen.
 */
final class Fixture {

    /**
     * Inserted as it stands into each site's JSON by AppFlow.site, so it is a run of fields
     * without braces.
     */
    private static final String PLACE = "\"Currency\":\"EUR\",\"City\":\"Delft\",\"Country\":\"NL\",\"Street\":\"Main 1\"";

    /**
     * Both sites carry the same right, and the culture turns exceptional opening hours on; 10001
     * comes first, so AppFlow.signIn makes it current.
     */
    static final String USERS_REPLY = AppFlow.usersReply("CanMaintainSiteDetails", "{\"Name\":\"nl-NL\",\"ShowExceptionalOpeningHours\":true}",
            AppFlow.site("10001", "Zeta Station", PLACE, "CanMaintainSiteDetails"), AppFlow.site("10002", "Alpha Station", PLACE, "CanMaintainSiteDetails"));

    /**
     * The translation file the screens read their labels from, grouped under Menu, login and
     * Others.
     */
    static final String TRANSLATION = "{\"LCID\":\"1043\",\"Menu\":{\"trh_title\":\"Trading hours\"},"
            + "\"login\":{\"label_load\":\"Loading\"},\"Others\":{"
            + "\"standard_trading\":\"Standard trading\",\"Shop_hours_key\":\"Shop hours\","
            + "\"exceptional_trading\":\"Exceptional hours\",\"smd_changeRequest\":\"Change requests\","
            + "\"opens\":\"Open\",\"closes\":\"Closed\",\"trh_hours\":\"hours\",\"trh_days\":\"days\","
            + "\"smd_mark\":\"Mark as verified\",\"thank_you\":\"Thank you\",\"smd_sent\":\"Sent\","
            + "\"smd_changerequest_approved\":\"Approved\",\"smd_changerequest_rejected\":\"Rejected\","
            + "\"smd_changerequest_implemented\":\"Implemented\",\"smd_changerequestid\":\"Change request ID\","
            + "\"permission_conflict_2\":\"No rights for this site\",\"WrongEntry_Title\":\"Wrong entry\","
            + "\"trh_exceptional_period_error\":\"The period must end after it starts\",\"Submit\":\"Submit\","
            + "\"trh_new_exceptional\":\"New exceptional hours\",\"smd_from\":\"From\",\"smd_to\":\"To\","
            + "\"shop_hours_toggle_message\":\"The standard hours are copied to the shop hours\"}}";

    private Fixture() {
    }

    /**
     * Called from each test's setUp.
     */
    static LocalBackend signIn() throws Exception {
        // "NL nl" becomes the chosen language key, naming the translation file written.
        LocalBackend backend = AppFlow.signIn(USERS_REPLY, "NL nl", TRANSLATION);
        // The three resets stop a previous test's submit result, loaded trading hours and picked
        // site from carrying over.
        AppState.submitSucceeded = false;
        StockManager.getInstance().clearInstance();
        AppContext.getInstance().setSite(null);
        return backend;
    }
}
