/*
 * Tests the offer bank against the local backend's offers seed: the pending tab of
 * OfferBankActivity, OffersDetailsActivity opened from a row or from a push, and the opt-in
 * request. tab finds a tab's view by its fragment class, and rowTitle reads one row's title.
 * Offers load asynchronously, so the tests wait for rows or requests with AppFlow.waitFor. They
 * drain queued work with AppFlow.idle before reading views that the next step builds.
 */
package messagesoffers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config2.LocalizationUtils;
import app.offer.OfferPreferences;
import app.offer.ui.PendingOffersFragment;
import app.offers2.OffersManager;

import com.cynovia.engine.offerbank.ui.activity.OfferBankActivity;
import com.cynovia.engine.offerbank.ui.activity.OffersDetailsActivity;
import com.cynovia.sitibv.retailsitemanager.R;

import localbackend.LocalBackend;

import org.json.JSONObject;
import support.AppFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Offer bank: the site's offers by state, an offer's details and the opt-in answer. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {

    /**
     * Returns the view of the first fragment in the support fragment manager that is an instance
     * of type. If there is none it throws an AssertionError naming the tab, so the test fails with
     * that name rather than a null pointer.
     */
    private static android.view.View tab(OfferBankActivity bank, Class<?> type) {
        for (androidx.fragment.app.Fragment fragment : bank.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private static String rowTitle(LinearLayout list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.offerRowTitle)).getText().toString();
    }

    @Test
    public void aPendingOfferIsOptedOutForTheSiteAndTheOffersBankStoresTheAnswer() throws Exception {
        LocalBackend backend = Fixture.signIn();
        // selectedSiteKey picks the site whose offers the bank loads.
        Intent bankIntent = new Intent(RuntimeEnvironment.getApplication(), OfferBankActivity.class).putExtra("selectedSiteKey", "10001");
        OfferBankActivity bank = Robolectric.buildActivity(OfferBankActivity.class, bankIntent).setup().get();
        LinearLayout pending = tab(bank, PendingOffersFragment.class).findViewById(R.id.offersList);
        AppFlow.waitFor(() -> pending.getChildCount() > 0);
        assertEquals(1, pending.getChildCount());
        assertEquals("Coffee week", rowTitle(pending, 0));

        pending.getChildAt(0).performClick();
        Intent detailsIntent = shadowOf(bank).getNextStartedActivity();
        // The details intent names the pending tab's TAG as where it came from.
        assertEquals(PendingOffersFragment.TAG, detailsIntent.getStringExtra("fromfargment"));
        OffersDetailsActivity details = Robolectric.buildActivity(OffersDetailsActivity.class, detailsIntent).setup().get();
        assertEquals("Coffee week", ((TextView) details.findViewById(R.id.offerDetailsTitle)).getText().toString());

        // Next replaces the details with the list of sites for the offer. Only Zeta is listed
        // here.
        details.findViewById(R.id.offerDetailsNextButton).performClick();
        AppFlow.idle();
        LinearLayout sites = details.findViewById(R.id.offerSitesList);
        assertEquals(1, sites.getChildCount());
        CheckBox zeta = (CheckBox) sites.getChildAt(0);
        assertEquals("Zeta Station", zeta.getText().toString());
        // After this tap and the submit, the request body has 10001 under optedOut and nothing
        // under optedIn, as checked below.
        zeta.performClick();
        details.findViewById(R.id.offerSubmitButton).performClick();
        AppFlow.waitFor(() -> backend.lastRequest("/offersbank_stg/api/offers/501/optin") != null);

        JSONObject answer = new JSONObject(backend.lastRequest("/offersbank_stg/api/offers/501/optin").body);
        assertEquals(0, answer.getJSONArray("optedIn").length());
        assertEquals(10001, answer.getJSONArray("optedOut").getInt(0));
        // The answer must reach both places: the local OffersManager must hold offer 501 as
        // OPTEDOUT for 10001, and the backend must store that status.
        AppFlow.waitFor(() -> OffersManager.getInstance().getOffersByStatus(OffersManager.OfferStatus.OPTEDOUT, "10001", 501) != null);
        assertEquals("OPTEDOUT", backend.data("messages_offers").getJSONArray("offers").getJSONObject(0)
                .getJSONArray("sites").getJSONObject(0).getString("status"));
    }

    @Test
    public void anOfferOpenedFromAPushIsFetchedByItsKeyAndAnUnknownOneEndsInAnError() throws Exception {
        Fixture.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OffersDetailsActivity.class)
                .putExtra("selectedOfferKey", "503").putExtra("fromfargment", "PushNotificationHandlerActivity").putExtra("selectedSites", "10002");
        OffersDetailsActivity details = Robolectric.buildActivity(OffersDetailsActivity.class, intent).setup().get();
        // The title view only exists after the fetch has finished.
        AppFlow.waitFor(() -> details.findViewById(R.id.offerDetailsTitle) != null);
        assertEquals("Snack deal", ((TextView) details.findViewById(R.id.offerDetailsTitle)).getText().toString());

        // A saved offer is stored first so the test can check that confirming the error clears it.
        OfferPreferences.getInstance(RuntimeEnvironment.getApplication()).saveOffer("999", "10002");
        intent.putExtra("selectedOfferKey", "999");
        OffersDetailsActivity missing = Robolectric.buildActivity(OffersDetailsActivity.class, intent).setup().get();
        // With an unknown key, the localized offer_fetch_error alert is shown and no details view
        // is built.
        assertEquals(LocalizationUtils.getOthersString(missing, "offer_fetch_error"), AppFlow.waitForAlertMessage());
        assertNull(missing.findViewById(R.id.offerDetailsTitle));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        assertNull(OfferPreferences.getInstance(RuntimeEnvironment.getApplication()).getSavedOffer());
    }

    @Test
    public void anOfferRecreatedOnItsDetailsShowsThemOnceAndNextStillGoesOn() throws Exception {
        Fixture.signIn();
        Intent bankIntent = new Intent(RuntimeEnvironment.getApplication(), OfferBankActivity.class).putExtra("selectedSiteKey", "10001");
        OfferBankActivity bank = Robolectric.buildActivity(OfferBankActivity.class, bankIntent).setup().get();
        LinearLayout pending = tab(bank, PendingOffersFragment.class).findViewById(R.id.offersList);
        AppFlow.waitFor(() -> pending.getChildCount() > 0);
        pending.getChildAt(0).performClick();
        ActivityController<OffersDetailsActivity> controller = Robolectric.buildActivity(OffersDetailsActivity.class, shadowOf(bank).getNextStartedActivity()).setup();

        // recreate destroys and recreates the activity. The fragment container must then hold
        // exactly one view, not a second copy, and Next must still work.
        controller.recreate(); // e.g. the device is rotated
        OffersDetailsActivity details = controller.get();
        assertEquals(1, ((ViewGroup) details.findViewById(R.id.fragmentContainer)).getChildCount());
        details.findViewById(R.id.offerDetailsNextButton).performClick();
        AppFlow.idle();
        assertNotNull(details.findViewById(R.id.offerSitesList));
    }
}
