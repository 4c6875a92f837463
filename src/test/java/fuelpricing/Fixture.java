package fuelpricing;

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
import app.core.AppState;
import app.data.DataManager;
import app.diagnostic.DiagnosticService;
import app.parser.UserParser;
import app.sitedetails.SiteDetails;
import app.storage.AssetReader;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidkeystore.AndroidKeyStoreProvider;

import localbackend.LocalBackend;

/**
 * The state the login leaves for the seed user: the Users reply (parsed by the app's UserParser)
 * gives site 10001 "Zeta Station" with every fuel pricing right and competitor 20001, and site
 * 10002 "Alpha Station"; the downloaded translation file (LCID 2057) is in place.
 */
final class Fixture {

    static final String USERS_REPLY = "{\"UserPermissions\":["
            + perm("CanViewRSOPrices") + "," + perm("CanViewNSIPrices") + "," + perm("CanViewCompetitorPrices") + ","
            + perm("CanReportCompetitorPrices") + "," + perm("CanViewPumpPrices") + "," + perm("CanViewPumpVolumes") + ","
            + perm("CanReportPumpPrices") + "," + perm("CanReportPumpVolumes") + "],"
            + "\"AssignedShellSites\":[" + site("10001", "Zeta Station", "["
            + perm("CanViewRSOPricesForSite") + "," + perm("CanViewNSIPricesForSite") + "," + perm("CanViewCompetitorPricesForSite") + ","
            + perm("CanReportCompetitorPricesForSite") + "," + perm("CanViewPumpPricesForSite") + "," + perm("CanViewPumpVolumesForSite") + ","
            + perm("CanReportPumpPricesForSite") + "," + perm("CanReportPumpVolumesForSite") + "]",
            "[{\"ShipTo\":\"20001\",\"Name\":\"Roadside Fuel\",\"Brand\":\"Other\",\"Street\":\"Ring 4\",\"City\":\"Delft\",\"Country\":\"NL\",\"ZipCode\":\"2600\","
            + "\"Products\":[{\"Key\":\"ULP95\",\"ProCode\":\"U95\",\"Name\":\"Unleaded 95\",\"MinPrice\":1.0,\"MaxPrice\":2.6},"
            + "{\"Key\":\"DSL\",\"ProCode\":\"DSL\",\"Name\":\"Diesel\",\"MinPrice\":1.0,\"MaxPrice\":2.5}]}]")
            + "," + site("10002", "Alpha Station", "[" + perm("CanViewPumpPricesForSite") + "]", "[]") + "],"
            + "\"Key\":\"K1\",\"Country\":\"GB\",\"Token\":\"session-token\",\"AUID\":\"AUID0001\","
            + "\"Culture\":{\"Name\":\"en-GB\",\"ShowProductNames\":true,\"ShowRSOPexportStatus\":true,"
            + "\"PriceFormat\":\"N3\",\"VolumeFormat\":\"N0\",\"SIPFormat\":\"N3\"}}";

    private Fixture() {
    }

    private static String perm(String name) {
        return "{\"PermissionName\":\"" + name + "\",\"Enabled\":true}";
    }

    private static String site(String shipTo, String name, String permissions, String competitors) {
        return "{\"ShipTo\":\"" + shipTo + "\",\"Name\":\"" + name + "\",\"Currency\":\"EUR\",\"City\":\"Delft\",\"Country\":\"NL\","
                + "\"Street\":\"Main 1\",\"SitePermissionList\":" + permissions + ",\"AssignedCompetitorSites\":" + competitors + "}";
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
        details.setUsername("rsm.user");
        details.setAccessToken("access-token");
        AppState.setSiteDetails(details);
        AppState.isLoggedIn = true;
        AppState.isOnline = true;
        AppState.isEnabled = true;
        AppState.siteIndex = 0;
        AppState.currentSite = AppState.nearbySites[0];
        // What the config download stores: the API key and the translations of the chosen language.
        PreferenceStore.getInstance().storeApiKey(context, "rsm-api-key", "APIGEE");
        PreferenceStore.getInstance().setSelectedCountryLangKey(context, "GB en");
        AssetReader.writeFile(context, LocalizationUtils.buildFileName(context, "translation", ".json"),
                "{\"LCID\":\"2057\",\"Others\":{\"DT_NoTouchpoints\":\"No touch points\","
                        + "\"invalid_max_date_time\":\"The date lies in the future\",\"Confirm_Title\":\"Thank you\"}}");
        LocalizationUtils.clearCachedJson();
        DataManager.getInstance(context).reset();
        DiagnosticService.getInstance().refresh();
        DiagnosticService.getInstance().reset();
        return backend;
    }

    /** Loads the site as the home screen does before it opens fuel pricing. */
    static void loadFuelPricing(ChangeRequestGroup site) throws Exception {
        DataManager manager = DataManager.getOrCreateSiteData(context(), site.getTitle());
        manager.siteRecord = site;
        manager.competitorId = site.getAttachments()[0].getTitle();
        manager.loadSite();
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

    /** The texts of all text views under the view, in layout order. */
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
