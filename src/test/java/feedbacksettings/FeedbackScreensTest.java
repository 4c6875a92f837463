/*
 * Drives the customer feedback screens under Robolectric from the seeded local backend: the site
 * list, a site's service level 1 categories, a category's level 2 rows, a feedback's details and
 * the comment screen that sends a response. Each test starts from the package Fixture, which signs
 * in and opens the site list. It then moves from screen to screen with AppFlow.tap, which clicks a
 * view and hands back the activity that click starts. Period spinners reload in the background, so
 * the checks after them wait on the tab text or on the dialog closing.
 */
package feedbacksettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import support.AppFlow;

/** Customer feedback: site list -> service level 1 -> level 2 -> details -> comment, and all sites. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackScreensTest {

    @Test
    public void theSiteListShowsOpenCountsAndASiteOpensItsCategoriesPerStatus() throws Exception {
        CustomerFeedbackSiteListActivity list = Fixture.siteList();
        TableLayout table = list.findViewById(R.id.customerFeedbackSiteslist);
        // "All sites" first, then the sites by name; open feedback of the last year (F1001, F1004 at Zeta).
        assertEquals(3, table.getChildCount());
        // The all-sites row sums the per-site counts: 0 for Alpha plus 2 for Zeta.
        assertEquals("All sites 2", row(table, 0));
        assertEquals("Alpha Station 0", row(table, 1));
        assertEquals("Zeta Station 2", row(table, 2));

        // Row 2 is Zeta, the last site by name; tapping that row opens level 1 for the site.
        ServiceLevel1Activity level1 = AppFlow.tap(table.getChildAt(2).findViewById(R.id.cFListLayoutId), ServiceLevel1Activity.class);
        assertEquals("ZETA STATION", text(level1, R.id.headerTextViewId));
        // F1001 OPEN + F1002 RETAIL (shop), F1004 OPEN and F1003 CLOSED (forecourt).
        assertEquals("Open (3)", text(level1, R.id.firstTab));
        assertEquals("Closed (1)", text(level1, R.id.secondTab));
        assertEquals("All (4)", text(level1, R.id.thirdTab));
        // Categories come sorted by name, each followed by its open count: Forecourt 1 (F1004),
        // Shop 2 (F1001, F1002).
        assertEquals("[Forecourt, 1, Shop, 2]", AppFlow.texts(level1.findViewById(R.id.sl1_list_items)).toString());

        // The last 3 months only: F1004 (200 days old) drops out.
        ((Spinner) level1.findViewById(R.id.sl1_Date_List)).setSelection(2);
        AppFlow.waitFor(() -> text(level1, R.id.firstTab).equals("Open (2)"));
        assertEquals("Closed (1)", text(level1, R.id.secondTab));
    }

    @Test
    public void aCategoryListsItsFeedbackPerLevel2CodeAndOpensItsDetailsAndHistory() throws Exception {
        ServiceLevel2Activity level2 = AppFlow.tap(shopRow(zetaLevel1()), ServiceLevel2Activity.class);
        assertEquals("SHOP", text(level2, R.id.headerTextViewId));
        // The list's first child holds the rows, and headers alternate with feedback rows under
        // it, so child 1 is the feedback under Cleanliness and child 2 is the next header.
        ViewGroup rows = (ViewGroup) ((ViewGroup) level2.findViewById(R.id.sl2_list_items)).getChildAt(0);
        // A header per level-2 code; the answer awaited from the site (RETAIL) comes first.
        assertEquals("Cleanliness", text(rows.getChildAt(0), R.id.sl2_item_header));
        assertEquals("Staff", text(rows.getChildAt(2), R.id.sl2_item_header));

        // Child 1 is the RETAIL feedback F1002; its details show the level-2 name, description,
        // status and the contact's name and address on two lines.
        FeedbackDetails details = AppFlow.tap(rows.getChildAt(1).findViewById(R.id.sl2_item_content_layout), FeedbackDetails.class);
        assertEquals("Cleanliness", text(details, R.id.feedbackHeaderTitleId));
        assertEquals("Cleaning", text(details, R.id.feedbackDescDetiles));
        assertEquals("RETAIL", text(details, R.id.feedbacKStatusDetiles));
        assertEquals("Piet Jansen\npiet.jansen@mail.example", text(details, R.id.feedbackContactDetiles));
        // The respond button is shown, which the response tests below tap.
        assertEquals(View.VISIBLE, details.findViewById(R.id.feedBackResponed).getVisibility());
        TableLayout history = details.findViewById(R.id.feedback_history_table);
        assertEquals("The toilets were not clean.", text(history.getChildAt(0), R.id.feedback_history_description_textview));
    }

    @Test
    public void aPeriodWithoutFeedbackInTheCategoryShowsEmptyTabs() throws Exception {
        ServiceLevel1Activity level1 = zetaLevel1();
        ViewGroup categories = (ViewGroup) ((ViewGroup) level1.findViewById(R.id.sl1_list_items)).getChildAt(0);
        // Child 0 is Forecourt, the first category by name.
        ServiceLevel2Activity level2 = AppFlow.tap(categories.getChildAt(0).findViewById(R.id.cFListLayoutId), ServiceLevel2Activity.class);
        assertEquals("FORECOURT", text(level2, R.id.headerTextViewId));

        // The forecourt feedback (F1003, F1004) is 40 and 200 days old: none in the last 7 days.
        ((Spinner) level2.findViewById(R.id.date_filter_List)).setSelection(4);
        // The spinner change shows a dialog while it reloads; once the latest dialog is no longer
        // showing, the tabs and the list are final.
        AppFlow.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Open (0)", text(level2, R.id.firstTab));
        assertEquals("Closed (0)", text(level2, R.id.secondTab));
        // An empty period puts a single "No feedback." line in place of the rows.
        assertEquals("[No feedback.]", AppFlow.texts(level2.findViewById(R.id.sl2_list_items)).toString());
    }

    @Test
    public void aFinalizedResponseIsSentClosesItsScreenAndShowsInTheHistory() throws Exception {
        ServiceLevel2Activity level2 = AppFlow.tap(shopRow(zetaLevel1()), ServiceLevel2Activity.class);
        ViewGroup rows = (ViewGroup) ((ViewGroup) level2.findViewById(R.id.sl2_list_items)).getChildAt(0);
        FeedbackDetails details = AppFlow.tap(rows.getChildAt(1).findViewById(R.id.sl2_item_content_layout), FeedbackDetails.class);
        CustomerFeedbackSubmitComment comment = AppFlow.tap(details.findViewById(R.id.feedBackResponed), CustomerFeedbackSubmitComment.class);

        ((EditText) comment.findViewById(R.id.FeedbackCommentsEditBox)).setText("Cleaned twice a day now");
        // Ticking the check box opens a dialog; its negative button is pressed before submitting,
        // and the status checked below ends as OPEN.
        comment.findViewById(R.id.FeedbackComments_Check).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        comment.findViewById(R.id.FeedbackCommentsSubmit).performClick();
        // Submission runs in the background; the screen finishing with RESULT_OK is the sign that
        // the backend accepted it.
        AppFlow.waitFor(comment::isFinishing);
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(comment).getResultCode());

        // Read from the backend data: F1002's status went from RETAIL to OPEN, and the comment was
        // appended as the last note.
        JSONObject stored = Fixture.feedback(LocalBackend.start(), "F1002");
        assertEquals("OPEN", stored.getString("Status_Code"));
        JSONArray notes = stored.getJSONArray("Additional_Notes");
        assertEquals("Cleaned twice a day now", notes.getJSONObject(notes.length() - 1).getString("text"));
        // Back on the details, which hear the comment's result: the history holds the comment.
        org.robolectric.Shadows.shadowOf(details).receiveResult(comment.getIntent(), Activity.RESULT_OK, null);
        // Lets the queued UI work run before the history table is read.
        AppFlow.idle();
        TableLayout history = details.findViewById(R.id.feedback_history_table);
        assertEquals("Cleaned twice a day now", text(history.getChildAt(history.getChildCount() - 1), R.id.feedback_history_description_textview));
    }

    @Test
    public void aFeedbackWithoutCommentsShowsNoUpdateLineAndARefusedCommentShowsTheBackendsMessageOrTheAppsOwn() throws Exception {
        // F1002 loses its note history before sign-in, so the comment screen has no last update to
        // show and its date line stays empty.
        TableLayout sites = Fixture.siteList(backend -> Fixture.feedback(backend, "F1002").put("Additional_Notes", new JSONArray()))
                .findViewById(R.id.customerFeedbackSiteslist);
        ServiceLevel1Activity level1 = AppFlow.tap(sites.getChildAt(2).findViewById(R.id.cFListLayoutId), ServiceLevel1Activity.class);
        ServiceLevel2Activity level2 = AppFlow.tap(shopRow(level1), ServiceLevel2Activity.class);
        ViewGroup rows = (ViewGroup) ((ViewGroup) level2.findViewById(R.id.sl2_list_items)).getChildAt(0);
        FeedbackDetails details = AppFlow.tap(rows.getChildAt(1).findViewById(R.id.sl2_item_content_layout), FeedbackDetails.class);
        CustomerFeedbackSubmitComment comment = AppFlow.tap(details.findViewById(R.id.feedBackResponed), CustomerFeedbackSubmitComment.class);
        assertEquals("", text(comment, R.id.feedbackHeaderDateId));

        JSONArray feedbacks = LocalBackend.start().data("feedback_settings").getJSONArray("feedbacks");
        feedbacks.getJSONObject(1).put("Locked_By", "the call centre"); // the update itself is refused
        AppFlow.slowLog(); // the app logs the refusal before it reads the message
        try {
            ((EditText) comment.findViewById(R.id.FeedbackCommentsEditBox)).setText("Cleaned twice a day now");
            comment.findViewById(R.id.FeedbackCommentsSubmit).performClick();
            assertEquals("Feedback F1002 is being edited by the call centre", AppFlow.waitForAlertMessage());
            ShadowDialog.getLatestDialog().dismiss();
            feedbacks.getJSONObject(1).put("Locked_By", ""); // refused with no message: the app's own text
            comment.findViewById(R.id.FeedbackCommentsSubmit).performClick();
            assertEquals("An error occurred.", AppFlow.waitForAlertMessage());
            ShadowDialog.getLatestDialog().dismiss();
            feedbacks.remove(1); // F1002 withdrawn meanwhile
            comment.findViewById(R.id.FeedbackCommentsSubmit).performClick();
            // A feedback id the backend no longer holds gives a message that names it.
            assertEquals("No feedback F1002", AppFlow.waitForAlertMessage());
        } finally {
            // Set back in finally, so the log stream changed by slowLog does not reach later tests
            // even when an assertion fails.
            ShadowLog.stream = null;
        }
    }

    @Test
    public void allSitesShowTheCategoryByTouchpointAndBySite() throws Exception {
        CustomerFeedbackSiteListActivity list = Fixture.siteList();
        TableLayout table = list.findViewById(R.id.customerFeedbackSiteslist);
        ServiceLevel1Activity level1 = AppFlow.tap(table.getChildAt(0).findViewById(R.id.cFListLayoutId), ServiceLevel1Activity.class);
        assertEquals("ALL SITES", text(level1, R.id.headerTextViewId));
        // The All tab, so closed and RETAIL rows are listed as well as open ones.
        level1.findViewById(R.id.thirdTab).performClick();
        ServiceLevel2AllSitesActivity all = AppFlow.tap(shopRow(level1), ServiceLevel2AllSitesActivity.class);
        // By touchpoint: Cleanliness (F1002 of Zeta), Staff (F2001, F1001, F2002) with site id and name per row.
        assertEquals("[Cleanliness, Cleaning, 10001 Zeta Station, Staff, Waiting time, 10002 Alpha Station, Staff behaviour, 10001 Zeta Station, Staff behaviour, 10002 Alpha Station]",
                AppFlow.texts(all.findViewById(R.id.sl2_All_list_items)).toString().replaceAll(", Created [^,\\]]*", ""));
        // The second tab regroups the rows by site, with 10002 Alpha Station first.
        all.findViewById(R.id.secondTab).performClick();
        ViewGroup rows = (ViewGroup) ((ViewGroup) all.findViewById(R.id.sl2_All_list_items)).getChildAt(0);
        assertEquals("10002 Alpha Station", text(rows.getChildAt(0), R.id.sl2_item_header));
    }

    /**
     * Opens level 1 of Zeta Station, row 2 of a freshly built site list.
     */
    private static ServiceLevel1Activity zetaLevel1() throws Exception {
        TableLayout table = Fixture.siteList().findViewById(R.id.customerFeedbackSiteslist);
        return AppFlow.tap(table.getChildAt(2).findViewById(R.id.cFListLayoutId), ServiceLevel1Activity.class);
    }

    /** The "Shop" row of the shown service level 1 list. */
    private static View shopRow(ServiceLevel1Activity level1) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) level1.findViewById(R.id.sl1_list_items)).getChildAt(0);
        // Shop is the last category by name, so the last row is taken.
        return rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.cFListLayoutId);
    }

    private static String row(TableLayout table, int index) {
        // Name and count joined by one space, as in "Zeta Station 2".
        return text(table.getChildAt(index), R.id.cFListNameId) + " " + text(table.getChildAt(index), R.id.cFListCountId);
    }

    /**
     * Both overloads cast the found view to TextView, so they fail on a missing id or on a view of
     * another type.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
