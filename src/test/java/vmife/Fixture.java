package vmife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.changerequest.ChangeRequestGroup;
import app.config.PreferenceStore;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.model.ValueEntry;
import app.sitedetails.SiteDetails;
import app.storage.AssetReader;

import com.cynovia.sitibv.retailsitemanager.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import androidkeystore.AndroidKeyStoreProvider;

import localbackend.LocalBackend;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import session.SiteDataManager;
import session.StockSubmitManager;

/**
 * A signed-in user of the seed data: rsm.user with stock and delivery (16384) and site event (65536)
 * rights on site 10001 "Zeta Station" (none on 10002 "Alpha Station"), and the config host's
 * translation texts downloaded.
 */
final class Fixture {

    static final String SITE_1 = "10001";
    static final int STOCK_AND_EVENTS = 16384 | 65536;

    private Fixture() {
    }

    static LocalBackend signIn() throws Exception {
        LocalBackend backend = LocalBackend.start();
        backend.load();
        StockSubmitManager.getInstance().clear();
        SiteDataManager.getInstance().clearInstance();

        SiteDetails details = new SiteDetails("rsm.user", "secret");
        details.setAccessToken("access-token");
        details.setToken("session-token");
        details.setUserId("AUID0001");
        details.permissions = STOCK_AND_EVENTS;
        details.assignedSites = new ArrayList(Arrays.asList(SITE_1, "10002"));
        AppState.setSiteDetails(details);
        AppState.valueEntries = new ArrayList(Arrays.asList(new ValueEntry(STOCK_AND_EVENTS, SITE_1), new ValueEntry(0, "10002")));
        ChangeRequestGroup[] sites = {site(SITE_1, "Zeta Station"), site("10002", "Alpha Station")};
        AppState.setSiteEntries(sites);
        AppState.siteArray = sites;
        AppState.nearbySites = sites;
        AppState.siteIndex = 0;
        AppState.currentSite = sites[0];
        AppState.isLoggedIn = true;
        AppState.isOnline = true;
        AppState.isEnabled = true;
        installTranslations(backend);
        return backend;
    }

    /** What the config download stores: the API key, and the translation file of the chosen language. */
    private static void installTranslations(LocalBackend backend) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        PreferenceStore.getInstance().storeApiKey(context, "rsm-api-key", "APIGEE");
        PreferenceStore.getInstance().storeApiKey(context, "rsm-newrelic-key", "NEWRELIC");
        PreferenceStore.getInstance().setSelectedCountryLangKey(context, "GB en");
        AssetReader.writeFile(context, LocalizationUtils.buildFileName(context, "translation", ".json"),
                backend.data("vmife").getJSONObject("translation").toString());
        LocalizationUtils.clearCachedJson();
    }

    /**
     * Robolectric's spinner calls its OnItemSelectedListener inside setSelection and then again after
     * layout; Android calls it once, after layout. The site spinners of these screens reload the site
     * on any call after the first, so they are run the Android way.
     */
    static void spinnersAsOnAndroid(boolean on) {
        if (on) {
            System.setProperty("robolectric.useRealSpinnerSelection", "true");
        } else {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    static ChangeRequestGroup site(String id, String name) {
        ChangeRequestGroup site = new ChangeRequestGroup();
        site.setTitle(id);
        site.setCategory(name);
        return site;
    }

    /** Starts the screen the given one asked for (startActivityForResult included). */
    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("opened " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The message of the newest custom alert once one shows (AppUtils' dialogs). */
    static String alertMessage() throws InterruptedException {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.alertDialogMessage) != null;
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertDialogMessage)).getText().toString();
    }

    /** Runs the main looper until the condition holds (work of other threads posts back to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // the clock moves on too, as on a device, so work posted for "a moment later" runs
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }
}
