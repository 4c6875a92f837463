package feedbacksettings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import app.changerequest.ChangeRequestGroup;
import app.config.PreferenceStore;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.data.UserDao;
import app.feedback.FeedbackDao;
import app.model.UserRecord;
import app.model.ValueEntry;
import app.offers.CustomerOfferModel;
import app.sitedetails.CultureSettings;
import app.sitedetails.SiteDetails;
import app.storage.AssetReader;

import com.cynovia.sitibv.retailsitemanagers.ui.customerFeedback.activities.ServiceLevel1Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import localbackend.LocalBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The state a signed-in user has (as the login leaves it): customer feedback (0x100000), messages (4) and
 * fuel price pushes on sites 10001 "Zeta Station" and 10002 "Alpha Station", and the translations downloaded.
 */
final class Fixture {

    static final String ZETA = "10001";
    static final String ALPHA = "10002";
    static final int FEEDBACK = 0x100000;

    private Fixture() {
    }

    static LocalBackend signIn() throws Exception {
        AndroidKeyStoreProvider.install();
        LocalBackend backend = LocalBackend.start();
        backend.load();
        Context context = RuntimeEnvironment.getApplication();
        CustomerOfferModel.getInstance().reset();
        new FeedbackDao(context).deleteAll();

        SiteDetails details = new SiteDetails("rsm.user", "secret");
        details.setAccessToken("access-token");
        details.setUserId("AUID0001");
        details.permissions = FEEDBACK | 4 | 8 | 16 | 2048 | 4096;
        details.assignedSites = new ArrayList(Arrays.asList(ZETA, ALPHA));
        AppState.setSiteDetails(details);
        // The stored user row the login leaves (permissions, push switched off until registered).
        PreferenceStore.getInstance().setUsername(context, "rsm.user");
        UserRecord user = new UserRecord();
        user.setUsername("rsm.user");
        user.setPassword("secret");
        user.setAuid("AUID0001");
        user.setPermissions(details.permissions);
        user.setCulture(new CultureSettings());
        new UserDao(context).save(user);
        new UserDao(context).setPushEnabled("rsm.user", false);
        AppState.valueEntries = new ArrayList(Arrays.asList(new ValueEntry(FEEDBACK | 4 | 8 | 2048, ZETA), new ValueEntry(FEEDBACK | 4, ALPHA)));
        AppState.setSiteEntries(new ChangeRequestGroup[]{site(ZETA, "Zeta Station"), site(ALPHA, "Alpha Station")});
        AppState.nearbySites = AppState.getSiteEntries(context);
        AppState.isLoggedIn = true;
        AppState.isOnline = true;
        AppState.isActive = true;
        AppState.isEnabled = true;
        installTranslations(backend, context);
        return backend;
    }

    /** The translation and CF files of "UK EN" as the config download leaves them in the app's files. */
    private static void installTranslations(LocalBackend backend, Context context) throws Exception {
        JSONObject texts = backend.data("feedback_settings").getJSONObject("translation");
        PreferenceStore.getInstance().storeApiKey(context, "rsm-api-key", "APIGEE");
        PreferenceStore.getInstance().setSelectedCountryLangKey(context, "UK EN");
        AssetReader.writeFile(context, LocalizationUtils.buildFileName(context, "translation", ".json"), texts.toString());
        AssetReader.writeFile(context, LocalizationUtils.buildFileName(context, "cf", ".json"),
                new JSONObject().put("values", texts.getJSONObject("values")).toString());
        LocalizationUtils.clearCachedJson();
    }

    static ChangeRequestGroup site(String id, String name) {
        ChangeRequestGroup site = new ChangeRequestGroup();
        site.setTitle(id);
        site.setCategory(name);
        return site;
    }

    /** As a tap on a site of the site list: that site's feedback is loaded; the intent of service level 1. */
    static Intent openSite(String siteId) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CustomerOfferModel model = CustomerOfferModel.getInstanceWithContext(context);
        model.bankNames.put(ZETA, "Zeta Station");
        model.bankNames.put(ALPHA, "Alpha Station");
        model.lookupKey = siteId;
        model.requestFlag = 2;
        model.retrieve();
        return new Intent(context, ServiceLevel1Activity.class).putExtra("selectedSiteKey", siteId);
    }

    static JSONObject feedback(LocalBackend backend, String id) throws Exception {
        JSONArray rows = backend.data("feedback_settings").getJSONArray("feedbacks");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("Feedback_ID").equals(id)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    static Intent nextStarted(Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds (work of other threads posts back to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }
}
