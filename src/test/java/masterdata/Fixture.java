package masterdata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.changerequest.ChangeRequestGroup;
import app.config.PreferenceStore;
import app.config2.LocalizationUtils;
import app.context.AppContext;
import app.core.AppState;
import app.core.Constants;
import app.model2.KeyValuePair;
import app.parser.UserParser;
import app.site.manager.SiteRepository;
import app.sitedetails.SiteDetails;
import app.stock.sync.StockManager;
import app.storage.AssetReader;

import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.MasterDataActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidkeystore.AndroidKeyStoreProvider;
import localbackend.LocalBackend;

/**
 * The state the login and the home screen leave for the seed user: sites 10001 "Zeta Station" and
 * 10002 "Alpha Station" with site master data rights in the site table, the translation file and
 * the fuel type names in place.
 */
final class Fixture {

    static final String USER = "rsm.user";

    static final String USERS_REPLY = "{\"UserPermissions\":[" + perm("CanMaintainSiteDetails") + "],"
            + "\"AssignedShellSites\":[" + site("10001", "Zeta Station") + "," + site("10002", "Alpha Station") + "],"
            + "\"Key\":\"K1\",\"Country\":\"NL\",\"Token\":\"session-token\",\"AUID\":\"AUID0001\","
            + "\"Culture\":{\"Name\":\"en-GB\",\"ShowExceptionalOpeningHours\":true}}";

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

    private static String perm(String name) {
        return "{\"PermissionName\":\"" + name + "\",\"Enabled\":true}";
    }

    private static String site(String shipTo, String name) {
        return "{\"ShipTo\":\"" + shipTo + "\",\"Name\":\"" + name + "\",\"Currency\":\"GBP\",\"City\":\"London\",\"Country\":\"UK\","
                + "\"Street\":\"High Street 1\",\"SitePermissionList\":[" + perm("CanMaintainSiteDetailsForSite") + "," + perm("CanViewPumpPricesForSite") + "],\"AssignedCompetitorSites\":[]}";
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static LocalBackend signIn() throws Exception {
        AndroidKeyStoreProvider.install();
        LocalBackend backend = LocalBackend.start();
        backend.load();
        Context context = context();
        SiteDetails details = new UserParser().parseUser(USERS_REPLY);
        details.setUsername(USER);
        details.setAccessToken("access-token");
        AppState.setSiteDetails(details);
        AppState.isLoggedIn = true;
        AppState.isOnline = true;
        AppState.isEnabled = true;
        AppState.reloadRequired = false;
        AppState.submitSucceeded = false;
        AppState.weekDays = new ArrayList(Arrays.asList("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"));
        AppState.fuelTypes = new ArrayList<KeyValuePair>();
        AppState.fuelTypes.add(fuel("ULP95", "Unleaded 95"));
        AppState.fuelTypes.add(fuel("DSL", "Diesel"));
        AppState.fuelTypes.add(fuel("LPG", "Autogas"));
        PreferenceStore.getInstance().setLoggedOut(false, context);
        PreferenceStore.getInstance().setUsername(context, USER);
        PreferenceStore.getInstance().storeApiKey(context, "rsm-api-key", "APIGEE");
        PreferenceStore.getInstance().storeApiKey(context, "nr-key", "NEWRELIC");
        PreferenceStore.getInstance().setCloudUrl(context, "prdstatic.example");
        PreferenceStore.getInstance().setSelectedCountryLangKey(context, "UK EN");
        AssetReader.writeFile(context, LocalizationUtils.buildFileName(context, "translation", ".json"), TRANSLATION);
        LocalizationUtils.clearCachedJson();
        SiteRepository.getInstance().saveSites(context, USER, AppState.nearbySites);
        AppState.setSiteEntries(null);
        AppState.siteArray = AppState.getSiteEntries(context).clone();
        AppState.siteIndex = 0;
        AppState.currentSite = AppState.siteArray[0];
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
        AppState.siteIndex = index;
        AppContext.getInstance().setSite(AppState.siteArray[index]);
        AppContext.getInstance().loadSite(context(), AppContext.getInstance().getSite().getSiteId());
        MasterDataActivity screen = Robolectric.buildActivity(MasterDataActivity.class,
                new Intent().putExtra(Constants.shellSiteIndexKey, index).putExtra("hasConflict", false)).setup().get();
        idle();
        return screen;
    }

    /** Loads the site's trading hours as the trading hours overview has before its Edit button opens these screens. */
    static void loadTradingHours(ChangeRequestGroup site) throws Exception {
        StockManager.getInstance().clearInstance();
        StockManager.getInstance().loadItems(context(), site, site.getSiteId());
        StockManager.getInstance().fetchRequest(context(), site, site.getSiteId(), false, false);
        StockManager.getInstance().fetchDocument(context(), site, site.getSiteId(), false, false);
    }

    /** Taps a view and gives the screen it opens. */
    static <T extends Activity> T tapAndOpen(Activity from, View view, Class<T> screen) throws Exception {
        view.performClick();
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        if (!screen.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("opened " + next.getComponent().getClassName());
        }
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work of other threads posts back to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    /** The message of the alert on top (AppUtils' alert view), or null when none shows. */
    static String alertMessage() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null
                : (TextView) dialog.findViewById(com.cynovia.sitibv.retailsitemanager.R.id.alertDialogMessage);
        return message == null ? null : message.getText().toString();
    }

    /** The texts of all visible text views under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
