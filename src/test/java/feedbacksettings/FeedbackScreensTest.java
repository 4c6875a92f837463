package feedbacksettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import app.core.AppState;
import app.offers.CustomerOfferModel;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.customerFeedback.activities.CustomerFeedbackSiteListActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.customerFeedback.activities.CustomerFeedbackSubmitComment;
import com.cynovia.sitibv.retailsitemanagers.ui.customerFeedback.activities.FeedbackDetails;
import com.cynovia.sitibv.retailsitemanagers.ui.customerFeedback.activities.ServiceLevel1Activity;
import com.cynovia.sitibv.retailsitemanagers.ui.customerFeedback.activities.sl2.ServiceLevel2Activity;
import com.cynovia.sitibv.retailsitemanagers.ui.customerFeedback.activities.sl2.ServiceLevel2AllSitesActivity;

import localbackend.LocalBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Customer feedback: site list -> service level 1 -> level 2 -> details -> comment. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackScreensTest {

    @Test
    public void theSiteListShowsOpenCountsAndASiteOpensItsServiceLevel1() throws Exception {
        LocalBackend backend = Fixture.signIn();
        // As the home screen does: the summary of open feedback of the permitted sites.
        CustomerOfferModel summary = CustomerOfferModel.getInstanceWithContext(RuntimeEnvironment.getApplication());
        summary.requestFlag = 0;
        summary.retrieve();
        assertTrue(backend.lastRequest("/prodapi/Feedbacks").query.get("$filter").contains("Status_Code eq 'OPEN'"));

        CustomerFeedbackSiteListActivity list = Robolectric.buildActivity(CustomerFeedbackSiteListActivity.class).setup().get();
        TableLayout table = list.findViewById(R.id.customerFeedbackSiteslist);
        assertEquals(3, table.getChildCount());
        assertEquals("2", text(table.getChildAt(0), R.id.cFListCountId));
        assertEquals("Alpha Station", text(table.getChildAt(1), R.id.cFListNameId));
        assertEquals("0", text(table.getChildAt(1), R.id.cFListCountId));
        assertEquals("Zeta Station", text(table.getChildAt(2), R.id.cFListNameId));
        assertEquals("2", text(table.getChildAt(2), R.id.cFListCountId));

        table.getChildAt(2).findViewById(R.id.cFListLayoutId).performClick();
        Intent level1 = Fixture.nextStarted(list);
        assertEquals(ServiceLevel1Activity.class.getName(), level1.getComponent().getClassName());
        assertEquals(Fixture.ZETA, level1.getStringExtra("selectedSiteKey"));
        assertTrue(backend.lastRequest("/prodapi/Feedbacks").query.get("$filter").contains("Retail_Site_ID eq '10001'"));
    }

    @Test
    public void serviceLevelsCountPerCategoryAndStatusAndLeadToTheFeedbackDetails() throws Exception {
        Fixture.signIn();
        ServiceLevel1Activity level1 = Robolectric.buildActivity(ServiceLevel1Activity.class, Fixture.openSite(Fixture.ZETA)).setup().get();
        // Within the year: F1001 OPEN and F1002 RETAIL (shop), F1004 OPEN and F1003 CLOSED (forecourt).
        assertTrue(text(level1, R.id.firstTab).endsWith("(3)"));
        assertTrue(text(level1, R.id.secondTab).endsWith("(1)"));
        ViewGroup openList = (ViewGroup) ((ViewGroup) level1.findViewById(R.id.sl1_list_items)).getChildAt(0);
        assertEquals(2, openList.getChildCount());

        openList.getChildAt(1).findViewById(R.id.cFListLayoutId).performClick();
        Intent level2Intent = shadowOf(level1).getNextStartedActivity();
        assertEquals("FB_SHOP", level2Intent.getStringExtra("sl1Name"));
        ServiceLevel2Activity level2 = Robolectric.buildActivity(ServiceLevel2Activity.class, level2Intent).setup().get();
        assertTrue(text(level2, R.id.firstTab).endsWith("(2)"));
        ViewGroup rows = (ViewGroup) ((ViewGroup) level2.findViewById(R.id.sl2_list_items)).getChildAt(0);
        // Per level-2 code a header, retail answers first: clean (F1002), then staff (F1001).
        rows.getChildAt(1).findViewById(R.id.sl2_item_content_layout).performClick();
        Intent detailsIntent = shadowOf(level2).getNextStartedActivity();
        assertEquals("F1002", detailsIntent.getStringExtra("feedbackID"));

        FeedbackDetails details = Robolectric.buildActivity(FeedbackDetails.class, detailsIntent).setup().get();
        assertEquals("RETAIL", text(details, R.id.feedbacKStatusDetiles));
        assertEquals("piet.jansen@mail.example", text(details, R.id.feedbackContactDetiles).split("\n")[1]);
        assertEquals(View.VISIBLE, details.findViewById(R.id.feedBackResponed).getVisibility());
        TableLayout history = details.findViewById(R.id.feedback_history_table);
        assertEquals("The toilets were not clean.", text(history.getChildAt(0), R.id.feedback_history_description_textview));
    }

    @Test
    public void aRespondedAndFinalizedCommentIsSentToTheBackend() throws Exception {
        LocalBackend backend = Fixture.signIn();
        Robolectric.buildActivity(ServiceLevel1Activity.class, Fixture.openSite(Fixture.ZETA)).setup();
        FeedbackDetails details = Robolectric.buildActivity(FeedbackDetails.class, new Intent()
                .putExtra("selectedSiteKey", Fixture.ZETA).putExtra("sl1Name", "FB_SHOP")
                .putExtra("sl2Name", "FB_SHOP_CLEAN").putExtra("feedbackID", "F1002")).setup().get();
        details.findViewById(R.id.feedBackResponed).performClick();
        Intent commentIntent = Fixture.nextStarted(details);
        assertTrue(commentIntent.getBooleanExtra("responedFlag", false));

        CustomerFeedbackSubmitComment comment = Robolectric.buildActivity(CustomerFeedbackSubmitComment.class, commentIntent).setup().get();
        ((EditText) comment.findViewById(R.id.FeedbackCommentsEditBox)).setText("Cleaned twice a day now");
        comment.findViewById(R.id.FeedbackComments_Check).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        comment.findViewById(R.id.FeedbackCommentsSubmit).performClick();
        Fixture.waitFor(() -> shadowOf(comment).getResultCode() == android.app.Activity.RESULT_OK);

        JSONObject stored = Fixture.feedback(backend, "F1002");
        assertEquals("OPEN", stored.getString("Status_Code"));
        JSONArray notes = stored.getJSONArray("Additional_Notes");
        assertEquals("Cleaned twice a day now", notes.getJSONObject(notes.length() - 1).getString("text"));
    }

    @Test
    public void allSitesAreGroupedByTouchpointOrBySite() throws Exception {
        Fixture.signIn();
        CustomerOfferModel model = CustomerOfferModel.getInstanceWithContext(RuntimeEnvironment.getApplication());
        model.bankNames.put(Fixture.ZETA, "Zeta Station");
        model.bankNames.put(Fixture.ALPHA, "Alpha Station");
        model.requestFlag = 3;
        model.retrieve();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceLevel2AllSitesActivity.class)
                .putExtra("sl1Name", "FB_SHOP").putExtra("Status", 3);
        ServiceLevel2AllSitesActivity all = Robolectric.buildActivity(ServiceLevel2AllSitesActivity.class, intent).setup().get();
        TableLayout rows = (TableLayout) ((ViewGroup) all.findViewById(R.id.sl2_All_list_items)).getChildAt(0);
        // By touchpoint: FB_SHOP_CLEAN (1 row) and FB_SHOP_STAFF (F1001 open, F2001 retail, F2002 closed), each under a header.
        assertEquals(6, rows.getChildCount());
        all.findViewById(R.id.secondTab).performClick();
        // By site: Alpha (header + 2 rows), Zeta (header per level-2 code group ... ) in name order.
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.sl2_item_header)).getText().toString().startsWith(Fixture.ALPHA));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
