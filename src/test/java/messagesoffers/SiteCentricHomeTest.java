/*
 * Tests the site-centric home built from Fixture's two sites: how the site list is ordered,
 * picking a site, and the push question shown on first launch. The first test marks push as
 * already set so the question does not appear over the list. The second test leaves it unset and
 * answers it.
 */
package messagesoffers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.PreferenceStore;
import app.config2.LocalizationUtils;
import app.core.AppState;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.sitecentric.ui.SiteCentricHomeActivity;
import com.urbanairship.UAirship;

import java.util.Set;

import support.AppFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The site-centric home: the user's sites, picking one, and the first-launch push question. */
@RunWith(RobolectricTestRunner.class)
public class SiteCentricHomeTest {

    @Test
    public void theSitesAreListedByNameAndTappingOneMakesItTheCurrentSite() throws Exception {
        Fixture.signIn();
        // This keeps the push question from opening over the list.
        PreferenceStore.getInstance().setPushNotificationSet(true, RuntimeEnvironment.getApplication());
        SiteCentricHomeActivity home = Robolectric.buildActivity(SiteCentricHomeActivity.class).setup().get();
        RecyclerView sites = home.findViewById(R.id.listViewSites);
        // The RecyclerView only creates its row views after it has been measured and laid out; a
        // 1080 by 1920 area is enough for both rows.
        sites.measure(0, 0);
        sites.layout(0, 0, 1080, 1920);
        // Rows are sorted by name: Alpha comes first although Fixture adds Zeta first.
        assertEquals("Alpha Station", ((TextView) sites.getChildAt(0).findViewById(R.id.textViewSiteName)).getText().toString());
        assertEquals("Zeta Station", ((TextView) sites.getChildAt(1).findViewById(R.id.textViewSiteName)).getText().toString());

        // Tapping Alpha makes 10002 the current site and opens the home screen.
        sites.getChildAt(0).findViewById(R.id.rowContainer).performClick();
        assertEquals("10002", AppState.currentSite.getSiteId());
        assertTrue(shadowOf(home).getNextStartedActivity().getComponent().getClassName().endsWith("HomeScreenActivity"));
    }

    @Test
    public void answeringYesToThePushQuestionTurnsPushOnAndTagsTheSites() throws Exception {
        Fixture.signIn();
        SiteCentricHomeActivity home = Robolectric.buildActivity(SiteCentricHomeActivity.class).setup().get();
        AppFlow.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The "Yes" answer sits on the negative button, and the text check confirms that button is
        // the right one.
        android.widget.Button yes = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(LocalizationUtils.getOthersString(home, "Yes"), yes.getText().toString());
        yes.performClick();
        // Tags are set asynchronously, so the test waits for one of the expected tags before
        // reading the whole set.
        AppFlow.waitFor(() -> UAirship.shared().getChannel().getTags().contains("10001_3"));

        Set<String> tags = UAirship.shared().getChannel().getTags();
        assertTrue(tags.contains("10001") && tags.contains("10002") && tags.contains("10001_5"));
        assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());
        // After Yes, push notifications, the privacy manager features and the stored answer must
        // all be on.
        assertTrue(UAirship.shared().getPrivacyManager().isEnabled(4, 16));
        assertTrue(PreferenceStore.getInstance().isPushNotificationSet(home));
    }
}
