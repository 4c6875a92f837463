/*
 * Lists the current site's Message Center messages newest first, one inflated row per message in a
 * table, and opens the details screen for a tapped row. initData takes the shared inbox and runs
 * loadMessages, which reads the site's messages from AppState.messageIndex, sorts them and builds
 * the rows. While the screen is in front it listens to the inbox. Each update refreshes the index
 * from the inbox, clears the table behind a progress dialog and rebuilds it, and loadMessages
 * dismisses that dialog.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.notifications.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.navigation.BaseActivity;
import app.navigation.Navigator;

import app.core.AppState;
import app.core.AppUtils;
import app.core.Logger2;

import app.cache.PageCacheManager;
import app.config2.LocalizationUtils;
import app.views.ViewFinder2;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;
import com.urbanairship.messagecenter.Inbox;
import com.urbanairship.messagecenter.InboxListener;
import com.urbanairship.messagecenter.Message;
import com.urbanairship.messagecenter.MessageCenter;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class PushNotificationsList extends BaseActivity implements Runnable, InboxListener {

    /**
     * Raw Comparator: each element is cast to Message, so a list holding anything else throws
     * ClassCastException during the sort.
     */
    public class MessageComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {
            return compareMessages((Message) arg0, (Message) arg1);
        }

        public int compareMessages(Message msg1, Message msg2) {
            // The arguments are reversed, which sorts in descending order, so the largest value of
            // getSentDate() (the newest message) comes first.
            return msg2.getSentDate().compareTo(msg1.getSentDate());
        }
    }

    /**
     * Used as the Context inside the inbox-update runnable, where this would name the runnable.
     */
    private PushNotificationsList listActivity;

    private Inbox inbox;
    private TableLayout notificationTable;
    private ProgressDialog progressDialog = null;
    /**
     * Raw list of Message, the same object getMessagesFor returned; it is sorted in place and row
     * clicks index into it by position.
     */
    private List messages;
    private boolean firstLoad = true;

    private void setupViews() {
        listActivity = this;
        AppState.submissionStatusBar = (SubmissionStatusBar)findViewById(R.id.submissionStatusBarId);

        PageCacheManager.getInstance(this).setListener(this);
        titleBar=(TitleBarLayout) findViewById(R.id.NotificationHeaderId);
        String headerTitle = LocalizationUtils.getOthersString(this,"homePage_StoredNotification").toUpperCase();
        titleBar.headerText.setText(headerTitle);
        titleBar.setTitleBarListener(this);
        notificationTable = (TableLayout) findViewById(R.id.NotificationListTable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_notifications_list);

        setupViews();
        initData();
    }

    private void loadMessages()
    {
        // A null result leaves the table as it was, but any open progress dialog is still
        // dismissed.
        List msgs = AppState.messageIndex.getMessagesFor(AppState.currentSite.getSiteId());
        this.messages = msgs;

        if (msgs != null)
        {
            Logger2.debug("Urbun" ,""+msgs.size());

            // Collections.sort reorders that list in place, so rows and click positions follow the
            // newest-first order.
            Collections.sort(messages, new MessageComparator());

            populateList();
        }
        else {
            Logger2.debug("Urbun" , "error");
        }

        // Dismisses the dialog shown by onInboxUpdated; the field is null until a dialog has first
        // been shown.
        if(progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Added here and removed in onPause, so inbox updates reach this screen only while it is
        // in front.
        MessageCenter.shared().getInbox().addListener(PushNotificationsList.this);
        inbox.addListener(this);
        if (!AppState.isLoggedIn) {
            finish();
        }

        // The page-cache listener and AppState.submissionStatusBar are shared with other screens,
        // so this screen claims them again on each return to the front.
        PageCacheManager.getInstance(this).setListener(this);

        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);

        if (AppState.submissionStatusBar != null)
            AppState.submissionStatusBar.attachResendListener(this);
    }

    @Override
    protected void initData() {
        super.initData();
        inbox = MessageCenter.shared().getInbox();
        loadMessages();

    }

    @Override
    public void onInboxUpdated() {

        MessageCenter.shared().getInbox().fetchMessages();

        // runOnUiThread runs the block at once when called on the UI thread, in which case the
        // table is emptied before loadMessages adds the new rows.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = ProgressDialog.show(listActivity, "", LocalizationUtils.getTranslatedString(listActivity, "login", "label_load"), true);
                notificationTable.removeAllViews();
            }
        });

        // The shared index is rebuilt from the inbox before loadMessages reads the site's list
        // from it.
        AppState.messageIndex.update(MessageCenter.shared().getInbox().getMessages(), true);
        loadMessages();
    }

    @Override public void onPause() {
        super.onPause();
        MessageCenter.shared().getInbox().removeListener(this);
        inbox.removeListener(this);
    }

    @Override
    public void onAuthStateChanged(boolean wasLoggingOut) {
        super.onAuthStateChanged(wasLoggingOut);
        if (!AppState.isLoggedIn) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Navigator.getInstance().openHomeScreen(PushNotificationsList.this);
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
        finish();
    }

    @Override
    public void onClick(final View v) {
        super.onClick(v);

        if (v.getId() == titleBar.backButton.getId()) {
            onBackPressed();
            finish();
        } else if (v.getId() == titleBar.homeButton.getId()) {

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Navigator.getInstance().openHomeScreen(PushNotificationsList.this);
                    overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
                    finish();
                }
            });
        }

    }

    /**
     * Static, so shared by all instances; a row click stores its position here and the posted
     * runnable reads it to open details.
     */
    private static int selectedIndex;

    void populateList() {

        for (int i = 0; i < messages.size(); i++) {
            LinearLayout tl = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.rich_push_item_layout, null);
            String message = ((Message)messages.get(i)).getTitle();
            // The title is the text before the first newline, or the whole string if there is
            // none; "Delivery\nTank 3 low" gives "Delivery".
            String title =message.indexOf("\n") == -1 ?  message: message.substring(0, message.indexOf("\n")) ;

            ViewFinder2 viewFinder2=new ViewFinder2(this);
            viewFinder2.setRootView(tl);
            TextView txt = viewFinder2.findTitleView(R.id.messageTitleId);
            txt.setText(title);

            TextView subTxt = viewFinder2.findTextView(R.id.messageSubTextId);
            // The sub-text is everything after the first newline, and empty when there is none or
            // it is last. For "Alert\n" the newline index 5 plus 1 equals the length 6, so the
            // sub-text is "".
            String subTitle = message.indexOf("\n") != -1 && message.indexOf("\n")+1 < message.length() ?
                    message.substring(message.indexOf("\n")+1, message.length()) : "";
            subTxt.setText(subTitle);

            TextView dateTxt = viewFinder2.findTextView(R.id.messageDateId);
            Date messageDate = ((Message)messages.get(i)).getSentDate();
            String dateString = AppUtils.formatDateOptionalTime(messageDate.getTime(),false);
            dateTxt.setText(dateString);

            ImageView readImageMarker = (ImageView)tl.findViewById(R.id.unreadMsgImageId);
            // INVISIBLE rather than GONE keeps the dot's space, so read and unread rows line up
            // alike.
            if(((Message) messages.get(i)).isRead())
            {
                readImageMarker.setVisibility(View.INVISIBLE);
            }
            else
            {
                readImageMarker.setVisibility(View.VISIBLE);
            }

            final int position  = i;
            tl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dot is hidden at once on tap, before the message is marked read.
                    ImageView readImageMarker = (ImageView)v.findViewById(R.id.unreadMsgImageId);
                    readImageMarker.setVisibility(View.INVISIBLE);
                    selectedIndex = position;

                    // Only unread messages are marked; the dialog is shown and dismissed around
                    // markRead within this one click handler.
                    if (((Message) messages.get(position)).isRead() != true) {

                        progressDialog = ProgressDialog.show(PushNotificationsList.this, "", LocalizationUtils.getTranslatedString(PushNotificationsList.this, "login", "label_load"), true);
                        ((Message) messages.get(position)).markRead();

                        progressDialog.dismiss();
                    }

                    PushNotificationsList.this.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            // Passes the row's position in the sorted list; PushDetailsActivity
                            // looks it up again through getMessagesFor for the current site.
                            Navigator.getInstance().openPushDetails(PushNotificationsList.this, selectedIndex);
                        }
                    });

                }
            });
            notificationTable.addView(tl);
        }
    }

    @Override
    public void run() {

    }
}
