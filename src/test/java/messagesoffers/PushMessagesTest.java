/*
 * Tests the Urban Airship message center path. Pushes faked through AppFlow.push land in the
 * inbox. MessageIndex groups them by the site id that follows "To. " in their alert.
 * PushNotificationsList and PushDetailsActivity show one site's messages. The tests build the
 * index from the inbox themselves, with getInstance and then update, and store it in
 * AppState.messageIndex before opening the list. Read state is checked back through
 * MessageCenter.shared().
 */
package messagesoffers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TextView;

import app.core.AppState;
import app.messages.MessageIndex;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.notifications.activities.PushDetailsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.notifications.activities.PushNotificationsList;
import com.urbanairship.messagecenter.Message;
import com.urbanairship.messagecenter.MessageCenter;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.AppFlow;

/** Urban Airship message center: pushes land in the inbox, the site's list, the message page. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    /**
     * The _uamid extra becomes the message id. The short sleep keeps consecutive pushes apart in
     * time, which the newest-first assertions depend on.
     */
    private static void push(String id, String alert) throws InterruptedException {
        AppFlow.push("_uamid", id, "com.urbanairship.push.ALERT", alert);
        Thread.sleep(5);
    }

    @Test
    public void theSitesPushMessagesAreListedNewestFirstAndATapShowsTheMessageAsRead() throws Exception {
        Fixture.signIn();
        // A line break splits the alert: the first line is the row title and the rest is the row
        // subtext.
        push("UA-1", "Delivery delayed\nThe fuel delivery comes tomorrow To. 10001");
        push("UA-2", "Other site To. 10002");
        push("UA-3", "Price change\nNew prices from noon To. 10001");
        AppState.messageIndex = MessageIndex.getInstance(MessageCenter.shared().getInbox().getMessages());
        // The list reads AppState.messageIndex, so the index is built and updated before the
        // activity is built.
        AppState.messageIndex.update(MessageCenter.shared().getInbox().getMessages(), false);

        PushNotificationsList list = Robolectric.buildActivity(PushNotificationsList.class).setup().get();
        TableLayout table = list.findViewById(R.id.NotificationListTable);
        // Two of the three pushes are for 10001, the current site, with the newest first.
        assertEquals(2, table.getChildCount());
        assertEquals("Price change", ((TextView) table.getChildAt(0).findViewById(R.id.messageTitleId)).getText().toString());
        assertEquals("The fuel delivery comes tomorrow To. 10001", ((TextView) table.getChildAt(1).findViewById(R.id.messageSubTextId)).getText().toString());

        // Row 1 is UA-1, the older message. The tap marks it read and passes its list position, 1,
        // to the details.
        table.getChildAt(1).performClick();
        Message tapped = MessageCenter.shared().getInbox().getMessage("UA-1");
        assertTrue(tapped.isRead());
        Intent detailsIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(1, detailsIntent.getIntExtra("selectedMessageIndex", -1));

        PushDetailsActivity details = Robolectric.buildActivity(PushDetailsActivity.class, detailsIntent).setup().get();
        // The details load the message into a WebView with loadDataWithBaseURL; the shadow returns
        // the last data loaded.
        String page = shadowOf((android.webkit.WebView) details.findViewById(R.id.message_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("The fuel delivery comes tomorrow"));
    }

    @Test
    public void aPushArrivingWhileTheListIsOpenIsShown() throws Exception {
        Fixture.signIn();
        push("UA-1", "Tanker late To. 10001");
        AppState.messageIndex = MessageIndex.getInstance(MessageCenter.shared().getInbox().getMessages());
        AppState.messageIndex.update(MessageCenter.shared().getInbox().getMessages(), false);
        PushNotificationsList list = Robolectric.buildActivity(PushNotificationsList.class).setup().get();
        // This push arrives after the list was built, and after idle it appears at the top. With
        // no line break, the whole alert is the title.
        push("UA-2", "Price update To. 10001");
        AppFlow.idle();
        TableLayout table = list.findViewById(R.id.NotificationListTable);
        assertEquals(2, table.getChildCount());
        assertEquals("Price update To. 10001", ((TextView) table.getChildAt(0).findViewById(R.id.messageTitleId)).getText().toString());
    }

    @Test
    public void tappingTheNotificationOfAMessageShowsThatMessageAsRead() throws Exception {
        // This test goes through the full app start to the home screen instead of Fixture. Only
        // the tapped notification's message is opened and marked read, and UA-9 stays unread.
        AppFlow.home();
        push("UA-8", "Tanker late To. 10001");
        push("UA-9", "Price update To. 10001");
        AppFlow.tapNotification("Tanker late To. 10001");
        PushDetailsActivity details = AppFlow.opened(PushDetailsActivity.class);
        String page = shadowOf((android.webkit.WebView) details.findViewById(R.id.message_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Tanker late"));
        assertTrue(MessageCenter.shared().getInbox().getMessage("UA-8").isRead());
        assertFalse(MessageCenter.shared().getInbox().getMessage("UA-9").isRead());
    }

    @Test
    public void theIndexGroupsMessagesBySiteAfterToAndCountsUnreadOnes() throws Exception {
        Fixture.signIn();
        push("UA-1", "A To. 10001");
        push("UA-2", "B To. 10001");
        push("UA-3", "No site here");
        // UA-3 has no "To. " site id, so it lands in no group, which leaves one group for 10001.
        MessageIndex index = MessageIndex.getInstance(MessageCenter.shared().getInbox().getMessages());
        index.update(MessageCenter.shared().getInbox().getMessages(), false);
        assertEquals(2, index.countFor("10001"));
        assertEquals(1, index.getMessagesBySite().size());

        // countUnread changes without another update, so the index reads read state from the
        // messages at the moment of the call.
        MessageCenter.shared().getInbox().getMessage("UA-1").markRead();
        assertEquals(1, index.countUnread("10001"));
        assertTrue(index.hasUnread("10001"));
        assertFalse(index.hasUnread("10002"));

        // A merge adds only what is new: a repeated message id is not counted twice.
        push("UA-4", "C To. 10002");
        List<Message> all = MessageCenter.shared().getInbox().getMessages();
        // UA-1 to UA-3 are already in the index, so 10001 stays at 2 while UA-4 adds 10002.
        index.update(all, true);
        assertEquals(2, index.countFor("10001"));
        assertEquals(1, index.countFor("10002"));
    }
}
