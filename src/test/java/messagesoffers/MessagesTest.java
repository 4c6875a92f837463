/*
 * Tests the server message flow against the local backend's "messages_offers" seed data, from the
 * more-options screen through the message list to one message's details. Each test signs in with
 * Fixture, which makes site 10001 current. Fetches and read updates run asynchronously, so the
 * tests poll with AppFlow.waitFor before reading a started intent or the backend's last request.
 */
package messagesoffers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;


import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.messages.activities.MessageDetailsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.messages.activities.MessagesListActivity;
import com.cynovia.sitibv.sitecentric.ui.SiteCenticMoreOptionsActivity;

import localbackend.LocalBackend;

import org.json.JSONArray;
import support.AppFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Server messages: more options -> messages list -> tap -> mark read -> details. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void messagesOfTheSiteAreListedNewestFirstAndTappingAnUnreadOneMarksItReadAndOpensIt() throws Exception {
        LocalBackend backend = Fixture.signIn();
        SiteCenticMoreOptionsActivity options = Robolectric.buildActivity(SiteCenticMoreOptionsActivity.class).setup().get();
        options.findViewById(R.id.messageLayoutId).performClick();
        // The list is only started once the fetch has answered, so the test waits for the recorded
        // intent.
        AppFlow.waitFor(() -> shadowOf(options).peekNextStartedActivity() != null);
        Intent listIntent = shadowOf(options).getNextStartedActivity();
        assertEquals(MessagesListActivity.class.getName(), listIntent.getComponent().getClassName());
        // The current site's id is sent in the ShellShipTo header.
        assertEquals("10001", backend.lastRequest("/prodapi/Messages").header("ShellShipTo"));

        MessagesListActivity list = Robolectric.buildActivity(MessagesListActivity.class, listIntent).setup().get();
        TableLayout table = list.findViewById(R.id.MessagesListTable);
        // The site has two messages, newest first. The read one has its unread marker hidden and
        // the unread one shows it.
        assertEquals(2, table.getChildCount());
        View newest = table.getChildAt(0);
        View older = table.getChildAt(1);
        assertEquals("The new price board will be delivered this week.", ((TextView) newest.findViewById(R.id.messageSubTextId)).getText().toString());
        assertEquals(View.INVISIBLE, newest.findViewById(R.id.unreadMsgImageId).getVisibility());
        assertEquals(View.VISIBLE, older.findViewById(R.id.unreadMsgImageId).getVisibility());

        // Tapping the older, unread row has to mark it read on the backend before the details
        // open.
        older.performClick();
        AppFlow.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        // lastRequest takes a regular expression, which is why the parentheses are escaped.
        assertTrue(backend.lastRequest("/prodapi/Messages\\('MSG-1001'\\)").body.contains("\"ReadFlag\":true"));
        JSONArray stored = backend.data("messages_offers").getJSONArray("messages");
        // The stored message at index 0 is MSG-1001, the one that was tapped.
        assertTrue(stored.getJSONObject(0).getBoolean("ReadFlag"));

        Intent detailsIntent = shadowOf(list).getNextStartedActivity();
        MessageDetailsActivity details = Robolectric.buildActivity(MessageDetailsActivity.class, detailsIntent).setup().get();
        assertEquals("The yearly tank inspection is planned for next Monday.", ((TextView) details.findViewById(R.id.messageContentId)).getText().toString());
        // The details title is the site id and the station name joined by a slash.
        assertEquals("10001/Zeta Station", ((TextView) details.findViewById(R.id.messageTitleId)).getText().toString());
    }

    @Test
    public void aMessageWithdrawnBeforeItIsMarkedReadShowsTheBackendsMessage() throws Exception {
        LocalBackend backend = Fixture.signIn();
        SiteCenticMoreOptionsActivity options = Robolectric.buildActivity(SiteCenticMoreOptionsActivity.class).setup().get();
        MessagesListActivity list = AppFlow.tap(options.findViewById(R.id.messageLayoutId), MessagesListActivity.class);
        // The message is removed only after the list has loaded, so the row is still shown but the
        // read request for it fails.
        backend.data("messages_offers").getJSONArray("messages").remove(0); // MSG-1001
        ((TableLayout) list.findViewById(R.id.MessagesListTable)).getChildAt(1).performClick();
        // The backend's error text is shown in an alert, and no details screen is started.
        assertEquals("No message MSG-1001", AppFlow.waitForAlertMessage());
        assertEquals(null, shadowOf(list).peekNextStartedActivity());
    }

    @Test
    public void withoutMessagesForTheSiteTheListIsNotOpenedAndAnAlertSaysSo() throws Exception {
        LocalBackend backend = Fixture.signIn();
        // An empty array means the site has no messages.
        backend.data("messages_offers").put("messages", new JSONArray());
        SiteCenticMoreOptionsActivity options = Robolectric.buildActivity(SiteCenticMoreOptionsActivity.class).setup().get();
        options.findViewById(R.id.messageLayoutId).performClick();
        // No translation is loaded here, so the alert shows the screen's own fallback text.
        assertEquals("No messages Available!", AppFlow.waitForAlertMessage());
        assertEquals(null, shadowOf(options).peekNextStartedActivity());
    }
}
