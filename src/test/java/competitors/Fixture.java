package competitors;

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
import org.robolectric.shadows.ShadowDialog;

import app.config.PreferenceStore;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.data.DataManager;
import app.manager.AppManager;
import app.parser.UserParser;
import app.site.manager.SiteRepository;
import app.sitedetails.SiteDetails;
import app.storage.AssetReader;
import app.transitions.ActivityTransitions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidkeystore.AndroidKeyStoreProvider;
import localbackend.LocalBackend;

/**
 * The state the login and the home screen leave for the seed user: the Users reply (parsed by the
 * app's UserParser) gives site 10001 "Zeta Station" with the competitor rights and its competitors
 * 20001 and 20002, and site 10002; the sites are stored, 10001 is the current site, the home screen
 * has loaded the competitor sites, and the downloaded translation file is in place.
 */
final class Fixture {

    static final String USER = "rsm.user";

    private static final String RIGHTS = "CanViewCompetitorPrices,CanReportCompetitorPrices,CanMaintainCompetitorMasterData,CanMaintainCompetitorRanking";

    private Fixture() {
    }

    private static String permissions(String names, String suffix) {
        StringBuilder list = new StringBuilder("[");
        for (String name : names.split(",")) {
            list.append(list.length() > 1 ? "," : "").append("{\"PermissionName\":\"").append(name).append(suffix).append("\",\"Enabled\":true}");
        }
        return list.append("]").toString();
    }

    private static String site(String shipTo, String name, String permissions) {
        return "{\"ShipTo\":\"" + shipTo + "\",\"Name\":\"" + name + "\",\"Currency\":\"EUR\",\"City\":\"Delft\",\"Country\":\"NL\","
                + "\"Street\":\"Main 1\",\"SitePermissionList\":" + permissions + ",\"AssignedCompetitorSites\":[]}";
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs the seed user in (preFill: the culture's PreFillCompetitorPriceFields). */
    static LocalBackend signIn(boolean preFill) throws Exception {
        AndroidKeyStoreProvider.install();
        LocalBackend backend = LocalBackend.start();
        backend.load();
        Context context = context();
        String reply = "{\"UserPermissions\":" + permissions(RIGHTS, "") + ",\"AssignedShellSites\":["
                + site("10001", "Zeta Station", permissions(RIGHTS, "ForSite")) + "," + site("10002", "Alpha Station", "[]") + "],"
                + "\"Key\":\"K1\",\"Country\":\"NL\",\"Token\":\"session-token\",\"AUID\":\"AUID0001\","
                + "\"Culture\":{\"Name\":\"en-GB\",\"PreFillCompetitorPriceFields\":" + preFill + ",\"ShowProductNames\":false,"
                + "\"PriceFormat\":\"N3\",\"VolumeFormat\":\"N0\",\"SIPFormat\":\"N3\"}}";
        SiteDetails details = new UserParser().parseUser(reply);
        details.setUsername(USER);
        details.setAccessToken("access-token");
        AppState.setSiteDetails(details);
        PreferenceStore.getInstance().setUsername(context, USER);
        SiteRepository.getInstance().saveSites(context, USER, AppState.nearbySites);
        AppState.setSiteEntries(null);
        AppState.siteArray = AppState.getSiteEntries(context).clone();
        AppState.isLoggedIn = true;
        AppState.isOnline = true;
        AppState.isEnabled = true;
        AppState.isFirstRun = true;
        AppState.currentSite = AppState.siteArray[0];
        // What the config download stores: the API key and the translations of the chosen language.
        PreferenceStore.getInstance().storeApiKey(context, "rsm-api-key", "APIGEE");
        PreferenceStore.getInstance().storeApiKey(context, "rsm-newrelic-key", "NEWRELIC");
        PreferenceStore.getInstance().setHsseCompDays(context, "7");
        PreferenceStore.getInstance().setSelectedCountryLangKey(context, "GB en");
        AssetReader.writeFile(context, LocalizationUtils.buildFileName(context, "translation", ".json"),
                "{\"LCID\":\"2057\",\"Others\":{\"Invalid_price_Alert_title\":\"Invalid price\",\"comp_blank\":\"Enter a price\","
                        + "\"vmife_empty\":\"Fill in all fields\",\"four_digit_precision_error\":\"Four decimals needed\","
                        + "\"WrongEntry_location_Msg\":\"Coordinates out of range\",\"site_verified_smd\":\"Not verified\"},"
                        + "\"ROAD_TYPE\":[{\"id\":\"1\",\"name\":\"Motorway\"},{\"id\":\"2\",\"name\":\"Main road\"}],"
                        + "\"Site_Status\":[{\"id\":\"1\",\"name\":\"Open\"},{\"id\":\"2\",\"name\":\"Planned\"}],"
                        + "\"Organisational_Affiliation_\":[\"Independent\",\"Roadside Group\"],"
                        + "\"Organisational_Affiliation_type\":[{\"id\":\"1\",\"name\":\"Owned\"}]}");
        LocalizationUtils.clearCachedJson();
        // The home screen loads the competitor sites of the user's sites before the competitor rows open.
        ActivityTransitions.getInstance(context).reset();
        DataManager.getInstance(context).reset();
        AppManager.getInstance().clearCurrentSite();
        Thread home = new Thread(() -> AppManager.getInstance().getRouteTracks(context));
        home.start();
        waitFor(() -> !home.isAlive());
        return backend;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen the activity started last, opened. */
    static <T extends Activity> T next(Activity from, Class<T> screen) throws InterruptedException {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("opened " + intent.getComponent().getClassName());
        }
        return open(screen, intent);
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
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = (TextView) dialog.findViewById(com.cynovia.sitibv.retailsitemanager.R.id.alertDialogMessage);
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
