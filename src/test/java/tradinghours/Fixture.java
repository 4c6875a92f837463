package tradinghours;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.changerequest.ChangeRequestGroup;
import app.config.PreferenceStore;
import app.config2.LocalizationUtils;
import app.context.AppContext;
import app.core.AppState;
import app.parser.UserParser;
import app.site.manager.SiteRepository;
import app.sitedetails.SiteDetails;
import app.stock.sync.StockManager;
import app.storage.AssetReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidkeystore.AndroidKeyStoreProvider;
import localbackend.LocalBackend;

/**
 * The state the login and the home screen leave for a Dutch user (exceptional hours shown):
 * sites 10001 "Zeta Station" and 10002 "Alpha Station" with site detail rights, stored in the site
 * table; the translation file in place; the trading hours of the picked site loaded as the home
 * screen's trading hours row does before it opens the screen.
 */
final class Fixture {

    static final String USER = "rsm.user";

    static final String USERS_REPLY = "{\"UserPermissions\":[" + perm("CanMaintainSiteDetails") + "],"
            + "\"AssignedShellSites\":[" + site("10001", "Zeta Station") + "," + site("10002", "Alpha Station") + "],"
            + "\"Key\":\"K1\",\"Country\":\"NL\",\"Token\":\"session-token\",\"AUID\":\"AUID0001\","
            + "\"Culture\":{\"Name\":\"nl-NL\",\"ShowExceptionalOpeningHours\":true}}";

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

    static final List<String> WEEK = Arrays.asList("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday");

    private Fixture() {
    }

    private static String perm(String name) {
        return "{\"PermissionName\":\"" + name + "\",\"Enabled\":true}";
    }

    private static String site(String shipTo, String name) {
        return "{\"ShipTo\":\"" + shipTo + "\",\"Name\":\"" + name + "\",\"Currency\":\"EUR\",\"City\":\"Delft\",\"Country\":\"NL\","
                + "\"Street\":\"Main 1\",\"SitePermissionList\":[" + perm("CanMaintainSiteDetailsForSite") + "],\"AssignedCompetitorSites\":[]}";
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
        AppState.submitSucceeded = false;
        AppState.weekDays = new ArrayList(WEEK);
        // What the config download and the login store.
        PreferenceStore.getInstance().storeApiKey(context, "rsm-api-key", "APIGEE");
        PreferenceStore.getInstance().storeApiKey(context, "rsm-newrelic-key", "NEWRELIC");
        PreferenceStore.getInstance().setUsername(context, USER);
        PreferenceStore.getInstance().setLoggedOut(false, context);
        PreferenceStore.getInstance().setCloudUrl(context, "prdstatic.example");
        PreferenceStore.getInstance().setSelectedCountryLangKey(context, "NL nl");
        AssetReader.writeFile(context, LocalizationUtils.buildFileName(context, "translation", ".json"), TRANSLATION);
        LocalizationUtils.clearCachedJson();
        SiteRepository.getInstance().saveSites(context, USER, AppState.nearbySites);
        AppState.setSiteEntries(null);
        AppState.siteArray = AppState.getSiteEntries(context).clone();
        AppState.siteIndex = 0;
        AppState.currentSite = AppState.siteArray[0];
        StockManager.getInstance().clearInstance();
        AppContext.getInstance().setSite(null);
        return backend;
    }

    /** Loads the site's trading hours as the home screen does before it opens the screen. */
    static void loadTradingHours(ChangeRequestGroup site) throws Exception {
        Context context = context();
        StockManager.getInstance().loadItems(context, site, site.getSiteId());
        StockManager.getInstance().fetchRequest(context, site, site.getSiteId(), false, false);
        StockManager.getInstance().fetchDocument(context, site, site.getSiteId(), false, false);
    }

    /** Runs the main looper until the condition holds (work of other threads posts back to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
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
