/*
 * Lists messages from MessageManager as rows in a TableLayout and opens the detail screen for a
 * tapped row. onCreate loads config and views, then either shows the permission conflict panel or
 * checks for messages, sorts the list returned by the manager newest validFrom first and inflates
 * one row per item. Tapping an unread row shows a progress dialog and starts a thread on this
 * Runnable, which calls deleteMessage for the entry at the static selectedIndex. On success
 * onMessageLoaded marks the entry read and opens its details; on failure it shows an alert and
 * keeps the entry unread. Read rows open details directly, by the same index.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.messages.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.navigation.BaseActivity;
import app.navigation.Navigator;

import app.cache.PageCacheManager;

import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;

import app.config2.LocalizationUtils;

import app.messages2.MessageManager;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.PermissionsConflictLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.model2.Record;

import app.changerequest.ChangeRequestGroup;

import app.views.ViewFinder;
import app.views.ViewFinder2;

import errors.ServiceException;

import app.permissions.PermissionManager;

import app.messages.MessageItem;

@SuppressLint("InflateParams")
public class MessagesListActivity extends BaseActivity implements AdapterView.OnItemClickListener, Runnable {
    /**
     * Raw list holding MessageItem entries; every access casts.
     */
    private List messages;
    private TableLayout messagesTable;
    /**
     * Progress dialog shown while the background call runs; run dismisses it on failure and
     * onMessageLoaded dismisses it on success.
     */
    private ProgressDialog aProgress = null;
    private PermissionsConflictLayout permissionsConflictLayout;

    //TODO: Extract thread into MessageManager
    private static int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages_list_layout);
        AppUtils.ensureConfigLoaded();
        initViews();

        // When allPermissionsGranted returns true, only the conflict panel with its localized text
        // and email details is shown and no rows are built.
        if (allPermissionsGranted()) {
            permissionsConflictLayout.setConflictMessage(LocalizationUtils.getOthersString(this, "permission_conflict"));

            permissionsConflictLayout.setEmailDetails(LocalizationUtils.getOthersString(this, "permission_email"),
                    LocalizationUtils.getOthersString(this, "permission_email_subject"), LocalizationUtils.getOthersString(this, "combox_data_conflict"));

            permissionsConflictLayout.setVisibility(View.VISIBLE);
        } else {
            // loadContent alerts and goes back on a null or empty list; building still goes on
            // here, returning early only for null, and an empty list simply adds no rows.
            loadContent();
            messages = MessageManager.getInstance().getMessages();
            if (messages == null) {
                return;
            }
            // compare passes date2 before date1, so the order is descending: validFrom 200 sorts
            // ahead of 100.
            Collections.sort(messages, new Comparator() {
                public int compareByDate(MessageItem o1, MessageItem o2) {
                    Long date1 = o1.validFrom;
                    Long date2 = o2.validFrom;

                    return date2.compareTo(date1);
                }

                @Override
                public int compare(Object arg0, Object arg1) {
                    return compareByDate((MessageItem) arg0, (MessageItem) arg1);
                }
            });

            // Each row gets its own ViewFinder2 rooted at the freshly inflated row, so ids resolve
            // inside that row only.
            for (int i = 0; i < messages.size(); i++) {
                LayoutInflater layoutInflater = LayoutInflater.from(MessagesListActivity.this);
                LinearLayout cTableRow = (LinearLayout) layoutInflater.inflate(R.layout.message_item_layout, null);

                ViewFinder2 viewFinder = new ViewFinder2(this);
                TextView t;

                // The list title uses the site's title and category, e.g. "Main St/Shop", and
                // falls back to the raw shipTo when no site entry matches.
                Record siteEntry = AppUtils.findByKey(AppState.getSiteEntries(MessagesListActivity.this), ((MessageItem) messages.get(i)).shipTo);

                String title = ((MessageItem) messages.get(i)).shipTo;
                if (siteEntry != null) {
                    title = siteEntry.getTitle() + "/" + siteEntry.getCategory();
                }

                viewFinder.setRoot(cTableRow);
                t = viewFinder.getTitleView(R.id.messageTitleId);
                t.setText(title);

                t = viewFinder.getTextView(R.id.messageSubTextId);
                t.setText(((MessageItem) messages.get(i)).messageBody);

                String validFrom = AppUtils.formatDateOptionalTime(((MessageItem) messages.get(i)).validFrom, false);
                String validTo = AppUtils.formatDateOptionalTime(((MessageItem) messages.get(i)).validTo, false);
                String validDate = LocalizationUtils.getOthersString(this, "message_valid") + " " + LocalizationUtils.getOthersString(this, "message_from") + " " + validFrom + " " + LocalizationUtils.getOthersString(this, "message_to") + " " + validTo;
                t = viewFinder.getTextView(R.id.messageDateId);
                t.setText(validDate);

                // The unread marker shows only while readFlag is false.
                ImageView image = (ImageView) cTableRow.findViewById(R.id.unreadMsgImageId);
                if (((MessageItem) messages.get(i)).readFlag) {
                    image.setVisibility(View.INVISIBLE);
                } else {
                    image.setVisibility(View.VISIBLE);
                }

                // The loop index is copied into a final local so each listener keeps its own row
                // position.
                final int position = i;
                cTableRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageView image = (ImageView) v.findViewById(R.id.unreadMsgImageId);
                        image.setVisibility(View.INVISIBLE);
                        // selectedIndex is static, so the most recent tap decides which message
                        // run and onMessageLoaded act on.
                        selectedIndex = position;

                        // The flag is read from MessageManager by row position, which works only
                        // while row order matches that list's order.
                        if (!((MessageItem) MessageManager.getInstance().getMessages().get(position)).readFlag) {
                            aProgress = ProgressDialog.show(MessagesListActivity.this, "", LocalizationUtils.getTranslatedString(MessagesListActivity.this, "login", "label_load"), true);
                            // The thread runs this activity's run method.
                            new Thread(MessagesListActivity.this).start();
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Navigator.getInstance().openMessageDetails(MessagesListActivity.this, selectedIndex);
                                }
                            });
                        }
                    }
                });

                messagesTable.addView(cTableRow);
            }
        }
    }

    private void initViews() {
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);
        ViewFinder viewFinder = new ViewFinder(this, this);

        titleBar = (TitleBarLayout) findViewById(R.id.messagesHeaderId);
        titleBar.headerText.setText(LocalizationUtils.getTranslatedString(this, "Menu", "messages").toUpperCase());
        titleBar.setTitleBarListener(MessagesListActivity.this);

        messagesTable = (TableLayout) findViewById(R.id.MessagesListTable);

        permissionsConflictLayout = (PermissionsConflictLayout) findViewById(R.id.permissions_conflict_layout);
        permissionsConflictLayout.setEmailButtonContent(LocalizationUtils.getOthersString(this, "permission_email"));
    }

    /**
     * Returns false as soon as any site entry has permission 4 for its site id. It returns true
     * when none do, including when there are no site entries.
     */
    private boolean allPermissionsGranted() {
        PermissionManager permMgr = PermissionManager.getInstance(this);
        for (ChangeRequestGroup siteEntry : AppState.getSiteEntries(this)) {
            if (permMgr.hasPermission(4, siteEntry.getSiteId()))
                return false;
        }

        return true;
    }

    @Override
    public void onSessionStateChanged(boolean showSummaryAlert) {
        super.onSessionStateChanged(showSummaryAlert);
        // Session callbacks may arrive off the UI thread, so navigation home is posted with
        // runOnUiThread.
        if (!AppState.isLoggedIn) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Navigator.getInstance().openHomeScreen(MessagesListActivity.this);
                    finish();
                }
            });
        }
    }

    @Override
    protected void loadContent() {
        super.loadContent();

        // The alert text falls back to a fixed English sentence when the localized "no_messages"
        // string is empty.
        if (MessageManager.getInstance().getMessages() == null || MessageManager.getInstance().getMessages().size() == 0) {
            String errText = LocalizationUtils.getOthersString(this, "no_messages");
            if (StringUtils.isEmpty(errText)) {
                errText = "No messages Available!";
            }
            AppUtils.showAlertAndGoBack(this, LocalizationUtils.getTranslatedString(this, "Menu", "messages"), errText, LocalizationUtils.getOthersString(this, "Ok"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 with RESULT_OK passes RESULT_OK on to this screen's own caller and
        // returns home.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Navigator.getInstance().openHomeScreen(MessagesListActivity.this);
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
    public void onClick(View view) {
        super.onClick(view);

        //TODO: Do not put all cases (buttons) into one if-else
        if (view.getId() == titleBar.backButton.getId()) {
            onBackPressed();
            finish();
        } else if (view.getId() == titleBar.homeButton.getId()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Navigator.getInstance().openHomeScreen(MessagesListActivity.this);
                    overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
                    finish();
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView parent, final View v, int position, long id) {
        ImageView image = (ImageView) v.findViewById(R.id.unreadMsgImageId);
        image.setVisibility(View.INVISIBLE);

        //TODO: This looks buggy, position will be equal to selectedIndex
        selectedIndex = position;

        if (!((MessageItem) MessageManager.getInstance().getMessages().get(position)).readFlag) {
            aProgress = ProgressDialog.show(this, "", LocalizationUtils.getTranslatedString(this, "login", "label_load"), true);
            MessageManager.getInstance().getMessages().get(selectedIndex);
            new Thread(this).start();
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    Navigator.getInstance().openMessageDetails(MessagesListActivity.this, selectedIndex);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finish does not stop this method; the listeners below are still registered.
        if (!AppState.isLoggedIn) {
            finish();
        }
        PageCacheManager.getInstance(this).setListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        if (AppState.submissionStatusBar != null) {
            AppState.submissionStatusBar.attachResendListener(this);
        }
    }

    /**
     * Runs on the worker thread started by a click. Both catch blocks dismiss the dialog, show an
     * alert, set readFlag back to false and return without opening details.
     */
    @Override
    public void run() {
        try {
            MessageManager.getInstance().deleteMessage(this, (MessageItem) MessageManager.getInstance().getMessages().get(selectedIndex));
        } catch (ServiceException e) {
            aProgress.dismiss();
            String errorCode = "" + e.getCode();
            // The code is shown only when non-negative, e.g. 404 gives "404" while -1 gives an
            // empty string.
            AppUtils.showAlert(MessagesListActivity.this, e.getCode() >= 0 ? errorCode : "", e.getErrorMessage());
            ((MessageItem) MessageManager.getInstance().getMessages().get(selectedIndex)).readFlag = false;
            return;
        } catch (Exception e) {
            aProgress.dismiss();
            AppUtils.showAlert(MessagesListActivity.this, getResources().getString(R.string.errorAlertTitle), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_0"));
            ((MessageItem) MessageManager.getInstance().getMessages().get(selectedIndex)).readFlag = false;
            return;
        }

        onMessageLoaded();
    }

    /**
     * Called on the worker thread after deleteMessage succeeds. It marks the entry read and lowers
     * the shared AppState.statusCode by one, once per successful call. Navigation is then posted
     * to the UI thread with the current selectedIndex.
     */
    public void onMessageLoaded() {
        aProgress.dismiss();
        ((MessageItem) MessageManager.getInstance().getMessages().get(selectedIndex)).readFlag = true;

        AppState.statusCode--;
        runOnUiThread(new Runnable() {
            public void run() {
                Navigator.getInstance().openMessageDetails(MessagesListActivity.this, selectedIndex);
            }
        });
    }
}
