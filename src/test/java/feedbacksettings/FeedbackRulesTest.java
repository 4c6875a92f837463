/*
 * Checks, under Robolectric, the feedback rules below the screens: parsing a /Feedbacks answer and
 * storing it through FeedbackDao, grouping feedback into per-site and per-category counts in
 * CustomerOfferModel, and reading stored feedback back through CacheRefreshTask by site and
 * period. Every test works on the shared model singleton, which setUp resets along with the stored
 * rows. The feedback helper builds rows whose creation time is counted back from now, so the date
 * windows hold on any run.
 */
package feedbacksettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.core.DateUtils;
import app.feedback.FeedbackDao;
import app.feedback.model.BankOfferGroup;
import app.feedback.model.FeedbackEntity;
import app.feedback.model.FeedbackItem;
import app.offers.CacheRefreshTask;
import app.offers.CustomerOfferModel;
import app.parser.FeedbackParser;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the feedback screens rest on: parsing the /Feedbacks answer, counting, date windows. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackRulesTest {

    /**
     * One day in milliseconds, 86,400,000; being a long, it makes daysAgo * DAY use long
     * arithmetic (200 days gives 17,280,000,000, beyond int range).
     */
    private static final long DAY = 24L * 3600L * 1000L;
    private Context context;
    private CustomerOfferModel model;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The singleton is reset before it is fetched with the context, so counts and filters set
        // by another test do not leak in; the stored table is emptied for the same reason.
        CustomerOfferModel.getInstance().reset();
        model = CustomerOfferModel.getInstanceWithContext(context);
        new FeedbackDao(context).deleteAll();
    }

    @Test
    public void aFeedbackAnswerIsReadWithItsDatesAndCommentHistory() throws Exception {
        String answer = "{\"d\":{\"results\":[{\"Feedback_ID\":\"F1\",\"Retail_Site_ID\":\"10001\",\"Status_Code\":\"RETAIL\","
                + "\"Feedback_Level_1_Code\":\"FB_SHOP\",\"Feedback_Level_2_Code\":\"FB_SHOP_CLEAN\",\"Creation_DT\":\"2026-12-01T10:00:00\","
                + "\"Root_Cause_Code\":\"RC_CLEANING\",\"Overflow_Comment_flag\":true,"
                + "\"Additional_Notes\":[{\"text\":\"Not clean\",\"sender\":\"Customer service\",\"time\":\"2026-12-02T08:00:00\"}]}]}}";
        FeedbackEntity feedback = FeedbackParser.parseFeedbackList(answer).get(0);
        assertEquals("10001", feedback.bankId);
        assertEquals("FB_SHOP_CLEAN", feedback.itemId);
        assertEquals(DateUtils.parseDate("2026-12-01T10:00:00"), feedback.creationDate);
        // An answer with no closure date reads as -1.
        assertEquals(-1, feedback.closureDate);
        assertTrue(feedback.overflowCommentFlag);

        // Stored and read back, the history becomes comments with their times.
        new FeedbackDao(context).save(feedback);
        // Looked up by site, level-1 code, level-2 code and feedback id; the note history from the
        // answer survives the save and the read.
        FeedbackEntity stored = new FeedbackDao(context).findOne("10001", "FB_SHOP", "FB_SHOP_CLEAN", "F1");
        assertEquals("Not clean", stored.comments.get(0).text);
        assertEquals(DateUtils.parseDate("2026-12-02T08:00:00"), stored.comments.get(0).time);

        JSONObject update = new JSONObject(FeedbackParser.buildUpdateJson("OPEN", "Cleaned twice a day now"));
        assertEquals("OPEN", update.getString("Status_Code"));
        assertEquals("Cleaned twice a day now", update.getString("Remarks"));
    }

    @Test
    public void feedbackIsCountedPerSiteCategoryAndStatusWithRetailCountingAsOpen() {
        ArrayList offers = new ArrayList();
        offers.add(feedback("F1", "10001", "OPEN", "FB_SHOP", "FB_SHOP_STAFF", 5));
        offers.add(feedback("F2", "10001", "RETAIL", "FB_SHOP", "FB_SHOP_CLEAN", 6));
        offers.add(feedback("F3", "10001", "CLOSED", "FB_FORECOURT", "FB_FC_PUMP", 7));
        offers.add(feedback("F4", "10002", "RETAIL", "FB_SHOP", "FB_SHOP_STAFF", 8));
        model.bankNames.put("10001", "Zeta Station");
        model.bankNames.put("10002", "Alpha Station");
        model.retrieveMode = 3;
        model.groupOffers(offers);

        BankOfferGroup zeta = (BankOfferGroup) model.pendingOffers.get("10001");
        assertEquals("Zeta Station", zeta.bankName);
        // 2 is F1 OPEN plus F2 RETAIL, since the status awaiting the site's answer counts as open;
        // F3 CLOSED is the one closed row, and F4 belongs to the other site.
        assertEquals(2, zeta.openCount);
        assertEquals(1, zeta.closedCount);
        assertEquals(2, zeta.facilities.get("FB_SHOP").openCount);
        assertEquals(1, zeta.facilities.get("FB_FORECOURT").closedCount);
        // Within an item, a RETAIL row lands in retailEntries and not in openEntries, even though
        // the counts above treat it as open.
        assertEquals(1, zeta.facilities.get("FB_SHOP").items.get("FB_SHOP_CLEAN").retailEntries.size());
        assertEquals(0, zeta.facilities.get("FB_SHOP").items.get("FB_SHOP_CLEAN").openEntries.size());

        // All sites together, per level-1 category (mode 3 only).
        FeedbackItem shop = (FeedbackItem) model.productGroups.get("FB_SHOP");
        // 3 is F1 and F2 of 10001 plus F4 of 10002; F3 sits under FB_FORECOURT.
        assertEquals(3, shop.openCount);
        assertEquals(1, shop.items.get("FB_SHOP_STAFF").openEntries.size());
        assertEquals(1, shop.items.get("FB_SHOP_STAFF").retailEntries.size());
    }

    @Test
    public void theDateRangeNarrowsTheStoredFeedbackReadBack() {
        FeedbackDao dao = new FeedbackDao(context);
        dao.save(feedback("F1", "10001", "OPEN", "FB_SHOP", "FB_SHOP_STAFF", 5));
        dao.save(feedback("F2", "10001", "OPEN", "FB_SHOP", "FB_SHOP_STAFF", 60));
        dao.save(feedback("F3", "10002", "OPEN", "FB_SHOP", "FB_SHOP_STAFF", 200));

        model.retrieveMode = 3;
        // With period 0, all three rows (5, 60 and 200 days old) are read back; with period 3,
        // only one of them is.
        model.periodType = 0;
        new CacheRefreshTask(context, model).load(context);
        assertEquals(3, model.offers.size());
        model.periodType = 3;
        new CacheRefreshTask(context, model).load(context);
        assertEquals(1, model.offers.size());

        // One site: its own rows of the window only.
        model.retrieveMode = 2;
        // Mode 2 limits the read to lookupKey's site; 10001 has just F1 (5 days) and F2 (60 days),
        // so a count of 2 shows that period 2 reaches back at least 60 days.
        model.lookupKey = "10001";
        model.periodType = 2;
        new CacheRefreshTask(context, model).load(context);
        assertEquals(2, model.offers.size());
        assertFalse(((FeedbackEntity) model.offers.get(0)).bankId.equals("10002"));
    }

    private static FeedbackEntity feedback(String id, String site, String status, String level1, String level2, int daysAgo) {
        FeedbackEntity feedback = new FeedbackEntity();
        feedback.consumerFbId = id;
        feedback.bankId = site;
        feedback.status = status;
        feedback.facilityId = level1;
        feedback.itemId = level2;
        // Creation time is counted back from the current clock, so a row's age in days is the same
        // on every run.
        feedback.creationDate = System.currentTimeMillis() - daysAgo * DAY;
        return feedback;
    }
}
