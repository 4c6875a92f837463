/*
 * Builds the signed-in state every master data test starts from. signIn logs in through AppFlow
 * against a local backend, using the users reply and translation below. It then resets the shared
 * AppState flags, the fuel type list and the AppContext. openOverview selects a site by index,
 * loads its data and starts the overview screen, returning once the start-up dialog has closed.
 * signIn must run first, because openOverview reads AppState.siteArray, which the login fills.
 */
package masterdata;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.context.AppContext;
import app.core.AppState;
import app.core.Constants;
import app.model2.KeyValuePair;

import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.MasterDataActivity;

import java.util.ArrayList;

import localbackend.LocalBackend;
import support.AppFlow;

/**
 * The state the login and the home screen leave for the seed user: sites 10001 "Zeta Station" and
 * 10002 "Alpha Station" with site master data rights in the site table, the translation file and
 * the fuel type names in place.
 */
final class Fixture {

    /**
     * Address members without enclosing braces, shared by both sites, so the two seed sites carry
     * the same currency, city, country and street in the users reply.
     */
    private static final String PLACE = "\"Currency\":\"GBP\",\"City\":\"London\",\"Country\":\"UK\",\"Street\":\"High Street 1\"";

    /**
     * The user-level right and settings object come first, then one entry per site. Zeta is listed
     * before Alpha, so a list ordered by name shows them reversed (SitesListTest relies on this).
     * Both sites carry the same two rights.
     */
    static final String USERS_REPLY = AppFlow.usersReply("CanMaintainSiteDetails", "{\"Name\":\"en-GB\",\"ShowExceptionalOpeningHours\":true}",
            AppFlow.site("10001", "Zeta Station", PLACE, "CanMaintainSiteDetails,CanViewPumpPrices"),
            AppFlow.site("10002", "Alpha Station", PLACE, "CanMaintainSiteDetails,CanViewPumpPrices"));

    /**
     * Every text the tests assert on comes from here, e.g. "Thank you" or "The coordinates are not
     * valid". Changing a value means changing the matching assertion as well.
     */
    static final String TRANSLATION = "{\"LCID\":\"2057\",\"Menu\":{\"site_master_data\":\"Site master data\"},"
            + "\"login\":{\"label_load\":\"Loading\"},\"ERRORS\":{\"ERROR_112\":\"No connection\"},\"Others\":{"
            + "\"smd_changeRequest\":\"Change requests\",\"smd_sent\":\"Sent\",\"smd_changerequestid\":\"Change request ID\","
            + "\"smd_changerequest_new\":\"New\",\"smd_changerequest_approved\":\"Approved\",\"smd_changerequest_rejected\":\"Rejected\","
            + "\"smd_mark\":\"Mark as verified\",\"thank_you\":\"Thank you\",\"smd_newchanges\":\"New changes\","
            + "\"select_one_subfacility_error\":\"Select at least one option\",\"WrongEntry_Title\":\"Wrong entry\","
            + "\"tradinghours_alert\":\"The closing time must be after the opening time\","
            + "\"tradinghours_alert2\":\"This period is entered twice\",\"Confirm_Title\":\"Submitted\","
            + "\"permission_conflict\":\"You have no rights for these sites\",\"Forecourt_opens\":\"Forecourt opens\",\"WrongEntry_location_Msg\":\"The coordinates are not valid\",\"more\":\"more\"}}";

    private Fixture() {
    }

    /**
     * Clears state an earlier test may have left in statics: reloadRequired is asserted true after
     * a fuel submit, so it must start false. The three fuel types map codes to the names the
     * screens show, e.g. LPG shown as "Autogas".
     */
    static LocalBackend signIn() throws Exception {
        LocalBackend backend = AppFlow.signIn(USERS_REPLY, "UK EN", TRANSLATION);
        AppState.reloadRequired = false;
        AppState.submitSucceeded = false;
        AppState.fuelTypes = new ArrayList<KeyValuePair>();
        AppState.fuelTypes.add(fuel("ULP95", "Unleaded 95"));
        AppState.fuelTypes.add(fuel("DSL", "Diesel"));
        AppState.fuelTypes.add(fuel("LPG", "Autogas"));
        // An emptied context with the refresh flag set keeps the next screen from reusing the
        // context of an earlier sign-in.
        AppContext.getInstance().clear();
        AppContext.getInstance().setRefreshNeeded(true);
        return backend;
    }

    private static KeyValuePair fuel(String code, String name) {
        KeyValuePair pair = new KeyValuePair();
        pair.setKey(code);
        pair.setValue(name);
        return pair;
    }

    /** Opens the overview as the home screen's master data row does: the site's data loaded first. */
    static MasterDataActivity openOverview(int index) throws Exception {
        // The index is stored in AppState and also passed in the intent. The site is loaded into
        // AppContext before the activity is built, so the overview starts with its data present.
        AppState.siteIndex = index;
        AppContext.getInstance().setSite(AppState.siteArray[index]);
        AppContext.getInstance().loadSite(AppFlow.app(), AppContext.getInstance().getSite().getSiteId());
        MasterDataActivity screen = Robolectric.buildActivity(MasterDataActivity.class,
                new Intent().putExtra(Constants.shellSiteIndexKey, index).putExtra("hasConflict", false)).setup().get();
        // as a user, taps only once the spinner of the start-up site selection is gone
        AppFlow.waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }
}
