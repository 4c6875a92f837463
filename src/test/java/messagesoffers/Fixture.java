/*
 * Builds the signed-in state that the message and offer tests start from. It writes straight into
 * the app's static singletons instead of driving the login screens. signIn first gets the local
 * backend, then clears the push, message, message index and offer state so nothing carries over
 * from an earlier test. After that it sets the user, rights, sites and stored credentials. site
 * builds the site entries that signIn puts into AppState.
 */
package messagesoffers;

import android.content.Context;

import app.changerequest.ChangeRequestGroup;
import app.config.PreferenceStore;
import app.core.AppState;
import app.messages2.MessageManager;
import app.model.ValueEntry;
import app.offer.OfferPreferences;
import app.sitedetails.SiteDetails;

import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.Arrays;

import localbackend.LocalBackend;

import support.AppFlow;

import org.robolectric.RuntimeEnvironment;

/**
 * The state a signed-in user of the seed data has (as the login leaves it): user AUID0001 with
 * message (4) and offer (2097152) rights, on sites 10001 "Zeta Station" and 10002 "Alpha Station".
 */
final class Fixture {

    private static final String SITE_1 = "10001";
    private static final String SITE_2 = "10002";

    private Fixture() {
    }

    /**
     * Call this at the start of a test, before any activity is built. It returns the backend so
     * the test can inspect requests and edit its seed data.
     */
    static LocalBackend signIn() throws Exception {
        LocalBackend backend = AppFlow.backend();
        // These resets must run before the new state is set, so that values cached by an earlier
        // test in the same JVM are not reused.
        UAirship.land();
        MessageManager.getInstance().reset();
        AppState.messageIndex = null;
        OfferPreferences.instance = null;

        SiteDetails details = new SiteDetails("rsm.user", "secret");
        details.setAccessToken("access-token");
        details.setUserId("AUID0001");
        // The two rights are one bit mask: 4 | 2097152 = 2097156.
        details.permissions = 4 | 2097152;
        details.assignedSites = new ArrayList(Arrays.asList(SITE_1, SITE_2));
        AppState.setSiteDetails(details);
        // Rights per site: only 10001 carries the 2097152 bit, while 10002 has just 4.
        AppState.valueEntries = new ArrayList(Arrays.asList(new ValueEntry(4 | 2097152, SITE_1), new ValueEntry(4, SITE_2)));
        ChangeRequestGroup zeta = site(SITE_1, "Zeta Station");
        AppState.setSiteEntries(new ChangeRequestGroup[]{zeta, site(SITE_2, "Alpha Station")});
        AppState.nearbySites = AppState.getSiteEntries(null);
        // Tests rely on Zeta (10001) being the current site, for example for the ShellShipTo
        // header and the message title.
        AppState.currentSite = zeta;
        AppState.isLoggedIn = true;
        AppState.isEnabled = true;
        // What the config download and the login store.
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore.getInstance().storeApiKey(context, "rsm-api-key", "APIGEE");
        PreferenceStore.getInstance().setUsername(context, "rsm.user");
        return backend;
    }

    /**
     * A ChangeRequestGroup holds the site id in its title and the station name in its category.
     */
    static ChangeRequestGroup site(String id, String name) {
        ChangeRequestGroup site = new ChangeRequestGroup();
        site.setTitle(id);
        site.setCategory(name);
        return site;
    }
}
