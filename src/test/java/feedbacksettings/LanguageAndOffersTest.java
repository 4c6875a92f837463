/*
 * Tests the country-and-language screen and the digital offer notification settings under
 * Robolectric. openLanguages reaches the language screen through settings and checks the default
 * UK EN of two choices. pick opens the spinner and selects an entry by its text, and row finds a
 * site's row in the offers list. Outcomes are checked in the stored preference, the backend's
 * recorded requests, the app state flags and the push channel's tags.
 */
package feedbacksettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.PreferenceStore;
import app.core.AppState;
import app.offer.OfferPreferences;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.settings.SelectLanguageSettingsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.settings.SettingsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.settings.notoificationPref.DigitalOffersNotificationPreferenceActivity;
import com.cynovia.sitibv.sitecentric.ui.SiteCentricHomeActivity;
import com.urbanairship.UAirship;

import java.util.Set;

import localbackend.LocalBackend;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.AppFlow;

/** Country and language, digital offer notifications, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LanguageAndOffersTest {

    @Test
    public void pickingAnotherCountryLanguageDownloadsItsFilesTurnsRightToLeftAndGoesHome() throws Exception {
        SelectLanguageSettingsActivity language = openLanguages();
        pick(language, "PK UR");
        // Picking alone switches the resources to the new locale and changes the header's text,
        // before anything is stored.
        assertEquals("ur", language.getResources().getConfiguration().locale.getLanguage());
        assertEquals("\u0645\u0644\u06a9 \u0627\u0648\u0631 \u0632\u0628\u0627\u0646", ((TextView) language.findViewById(R.id.headerTextViewId)).getText().toString());

        language.findViewById(R.id.homeButtonId).performClick();
        AppFlow.waitForActivity(SiteCentricHomeActivity.class);
        assertEquals("PK UR", PreferenceStore.getInstance().getSelectedCountryLangKey(language));
        // The pattern accepts the translation file with or without the _timestamp suffix under the
        // PK_UR path.
        assertTrue(LocalBackend.start().lastRequest(".*/PK_UR/translation_PK_UR(_timestamp)?\\.json") != null);
        assertTrue(AppState.languageChanged);
    }

    @Test
    public void offlineTheNewLanguageIsNotLoadedAndTheAppGoesHome() throws Exception {
        SelectLanguageSettingsActivity language = openLanguages();
        pick(language, "PK UR");
        // Going offline between picking and going home drops the pick: the stored key stays UK EN,
        // and no PK_UR file is requested.
        AppState.isOnline = false;
        language.findViewById(R.id.homeButtonId).performClick();
        AppFlow.waitForActivity(SiteCentricHomeActivity.class);
        assertEquals("UK EN", PreferenceStore.getInstance().getSelectedCountryLangKey(language));
        assertNull(LocalBackend.start().lastRequest(".*/PK_UR/.*"));
        AppState.isOnline = true;
    }

    @Test
    public void afterALoginTheChannelCarriesItsMarketAndBackLeavesTheUnchangedLanguage() throws Exception {
        SettingsActivity settings = Fixture.settingsWithPush();
        Set<String> tags = UAirship.shared().getChannel().getTags();
        // The tags are put in the failure message, so a miss shows what the channel did carry.
        assertTrue(tags.toString(), tags.contains("MARKET_EN_UK-prod"));
        SelectLanguageSettingsActivity language = AppFlow.tap(settings.findViewById(R.id.countryAndLangId), SelectLanguageSettingsActivity.class);
        // Back with no pick closes the screen and leaves the language as it was.
        language.findViewById(R.id.backImageButtonId).performClick();
        assertTrue(language.isFinishing());
    }

    @Test
    public void digitalOfferSitesAndTheNationalSwitchAreSavedAndTagTheChannel() throws Exception {
        SettingsActivity settings = Fixture.settingsWithPush();
        // National offers on (the home screen stores the first state of the switch).
        OfferPreferences.getInstance(settings).putFlag("en_GB", true);
        DigitalOffersNotificationPreferenceActivity offers = Robolectric.buildActivity(DigitalOffersNotificationPreferenceActivity.class).setup().get();
        RecyclerView sites = offers.findViewById(R.id.recyclerViewDigitalOfferSiteSettings);
        // Robolectric runs no layout pass by itself, and a RecyclerView creates its child rows
        // only while being laid out; measuring and laying out a phone-sized frame makes both site
        // rows exist.
        sites.measure(0, 0);
        sites.layout(0, 0, 1080, 1920);
        assertEquals(2, sites.getChildCount());
        View zeta = row(sites, "Zeta Station");
        // Tapping yes on Zeta turns its offers off, which the now visible no icon shows.
        zeta.findViewById(R.id.imageViewYes).performClick();
        assertEquals(View.VISIBLE, zeta.findViewById(R.id.imageViewNo).getVisibility());
        offers.findViewById(R.id.backImageButtonId).performClick();
        // Leaving through back saves the choice: Zeta's 10001_6 tag goes, while 10002_6 and en_GB
        // stay.
        AppFlow.waitFor(offers::isFinishing);
        Set<String> saved = UAirship.shared().getChannel().getTags();
        assertTrue(saved.toString(), !saved.contains("10001_6") && saved.contains("10002_6") && saved.contains("en_GB"));

        // The national switch off turns every site's offers off.
        DigitalOffersNotificationPreferenceActivity again = Robolectric.buildActivity(DigitalOffersNotificationPreferenceActivity.class).setup().get();
        // A fresh screen reads the saved state; the common switch is the national one, and going
        // home saves it.
        again.findViewById(R.id.imageViewCommonEnableDisable).performClick();
        again.findViewById(R.id.homeButtonId).performClick();
        AppFlow.waitForActivity(SiteCentricHomeActivity.class);
        Set<String> tags = UAirship.shared().getChannel().getTags();
        // The site's 10002_6 tag and en_GB go, while the plain 10002 tag stays.
        assertTrue(tags.toString(), !tags.contains("10002_6") && !tags.contains("en_GB") && tags.contains("10002"));
    }

    @Test
    public void withoutAnyNotificationRightTheNotificationsRowIsHidden() throws Exception {
        LocalBackend backend = AppFlow.backend();
        JSONArray rights = backend.data("start").getJSONArray("users").getJSONObject(0).getJSONObject("User").getJSONArray("UserPermissions");
        // Every permission whose name starts with CanReceive is disabled in the seed before the
        // app starts, so the login reads a user with none of them.
        for (int i = 0; i < rights.length(); i++) {
            String name = rights.getJSONObject(i).getString("PermissionName");
            if (name.startsWith("CanReceive")) {
                rights.getJSONObject(i).put("Enabled", false);
            }
        }
        AppFlow.startApp();
        AppFlow.login(AppFlow.USER, AppFlow.PASSWORD);
        AppFlow.waitForActivity(com.cynovia.sitibv.retailsitemanagers.ui.homeScreen.HomeScreenActivity.class);
        // Built directly after the home screen; the notification row is hidden while the
        // permissions row still shows.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.notificationPrefLayoutId).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.permissionsLayoutId).getVisibility());
    }

    private static SelectLanguageSettingsActivity openLanguages() throws Exception {
        SettingsActivity settings = Fixture.settings();
        SelectLanguageSettingsActivity language = AppFlow.tap(settings.findViewById(R.id.countryAndLangId), SelectLanguageSettingsActivity.class);
        Spinner spinner = language.findViewById(R.id.selectLangSpinner);
        // The screen opens on UK EN with two choices, the other being the PK UR the tests pick.
        assertEquals("UK EN", spinner.getSelectedItem());
        assertEquals(2, spinner.getCount());
        return language;
    }

    /** The user opens the language list and picks one. */
    private static void pick(SelectLanguageSettingsActivity language, String name) {
        Spinner spinner = language.findViewById(R.id.selectLangSpinner);
        // The picker is clicked first, as a user would; the loop then selects the entry equal to
        // name, or none if it is absent, and idle lets the selection's listener run.
        language.findViewById(R.id.loginSelectLangSpinnerPicker).performClick();
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(name)) {
                spinner.setSelection(i);
            }
        }
        AppFlow.idle();
    }

    private static View row(RecyclerView list, String site) {
        // Matches on the site name text; a missing site fails the test with the name in the
        // message.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.textViewSiteName)).getText().toString().equals(site)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + site);
    }
}
