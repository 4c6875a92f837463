/*
 * Shows one Message Center message in a MessageWebView, choosing it from the launching intent and
 * the shared AppState. onCreate wires the header, then initData either picks the message or sends
 * the user to the home or splash screen. A message comes from a notification tap, or by row index
 * into the current site's messages. onStart loads the chosen message, and the page-finished
 * callback fades the hidden web view in while the progress bar fades out. Leaving by back or home
 * clears the selection held in AppState.messageIndex.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.notifications.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import app.navigation.BaseActivity;
import app.navigation.Navigator;

import app.core.AppState;
import app.core.Constants;
import app.core.Logger2;

import app.cache.PageCacheManager;
import app.config2.LocalizationUtils;
import app.messages.MessageIndex;
import app.site.manager.NotificationIntentHolder;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;
import com.urbanairship.messagecenter.Message;
import com.urbanairship.messagecenter.MessageCenter;
import com.urbanairship.messagecenter.webkit.MessageWebView;
import com.urbanairship.messagecenter.webkit.MessageWebViewClient;

import java.util.List;

public class PushDetailsActivity extends BaseActivity {

    private static final String logTag = PushDetailsActivity.class.getSimpleName();

    /**
     * Found and hidden in initData, not setupViews; onPause, onResume and onStart all use it, so
     * initData must keep running in onCreate.
     */
    private MessageWebView messageView;
    /**
     * Stays null when initData finds no message; onStart then loads nothing and the read-marking
     * in onCreate is skipped.
     */
    private Message message;

    /**
     * Faded out and set to GONE by revealMessage once the page has finished loading.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_details);
        // getCallingActivity is non-null only when this screen was started for a result, the only
        // case where the RESULT_OK from onAuthStateChanged reaches a caller.
        Logger2.debug(logTag, "Calling Activity: " + PushDetailsActivity.this.getCallingActivity());

        setupViews();
        initData();

        // mark as read
        if (this.message != null && AppState.isLoggedIn && NotificationIntentHolder.getInstance().isEnabled()) {
            message.markRead();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        messageView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        messageView.onResume();
        // finish() only schedules the close, so the listener and status bar below are still set up
        // for a logged-out user.
        if (!AppState.isLoggedIn) {
            finish();
        }

        // PageCacheManager's listener and AppState.submissionStatusBar are shared with other
        // screens (the list screen sets them too), so this screen claims them again each time it
        // returns to the front.
        PageCacheManager.getInstance(this).setListener(this);

        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);

        if (AppState.submissionStatusBar != null)
            AppState.submissionStatusBar.attachResendListener(this);
    }

    @Override
    protected void initData() {
        super.initData();
        final Intent intent = getIntent();

        String source = intent.getStringExtra(Constants.fromKey);

        String action = intent.getAction();

        int selectedMessageIndex = intent.getIntExtra("selectedMessageIndex", -1);
        if (AppState.isLoggedIn) {
            // With no action and no row index there is nothing to show, so the user goes to the
            // site home.
            if (action == null && selectedMessageIndex == -1) {
                Log.i(logTag, "action is null and selected index is -1");
                Navigator.getInstance().openSiteCentricHome(this);
                finish();
            } else if (action != null && action.equals("com.urbanairship.VIEW_RICH_PUSH_MESSAGE")) {
                Log.i(logTag, "action is not null and coming from notification selection");
                // Opened from a notification, the message comes from the selected message kept in
                // AppState: the notification's own tap selects the message it names ("message:<id>").
                if (intent.getData() != null) {
                    // The shared index is rebuilt from the inbox's current messages first, so the
                    // id is looked up among them.
                    AppState.messageIndex = MessageIndex.getInstance(MessageCenter.shared().getInbox().getMessages());
                    AppState.messageIndex.setSelectedMessageId(intent.getData().getSchemeSpecificPart());
                }
                message = AppState.messageIndex.getSelectedMessage();

                // A null here also leaves onStart with nothing to load.
                if (message == null) {
                    AppState.messageIndex.clearSelection();
                    Navigator.getInstance().openSiteCentricHome(this);
                    finish();
                }
            } else {
                Log.i(logTag, "action is null" + "," + "selected site" + AppState.currentSite.getSiteId() + " selected index is " + selectedMessageIndex);
                // The index is a row position from the list screen, whose list was sorted
                // newest-first in place on what getMessagesFor returned.
                List<Message> messagesForSite = AppState.messageIndex.getMessagesFor(AppState.currentSite.getSiteId());
                message = messagesForSite.get(selectedMessageIndex);

                message.isRead();
            }

        } else {
            Navigator.getInstance().openSplashScreen(this);
            finish();
        }

        // hide webview
        messageView = (MessageWebView) findViewById(R.id.message_view);
        messageView.setAlpha(0);

        // The view stays invisible until the page has loaded; onPageFinished then starts the
        // cross-fade in revealMessage.
        messageView.setWebViewClient(new MessageWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                revealMessage();
            }
        });
    }

    /**
     * Points the shared status bar and page-cache listener at this screen, fills the header with
     * the localized, upper-cased "homePage_StoredNotification" text and routes title-bar clicks to
     * onClick.
     */
    private void setupViews() {
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);

        PageCacheManager.getInstance(this).setListener(this);
        titleBar = (TitleBarLayout) findViewById(R.id.messagesHeaderId);
        String headerText = LocalizationUtils.getOthersString(PushDetailsActivity.this, "homePage_StoredNotification").toUpperCase();
        titleBar.headerText.setText(headerText);
        titleBar.setTitleBarListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    /**
     * Animate the message's alpha to fade in and the progressbar's to fade out.
     * On animation end, sets the progressbar to GONE.
     */
    private void revealMessage() {
        // View.animate() returns the view's reusable animator, so setListener(null) drops any
        // listener left on it by an earlier animation.
        messageView.animate()
                .alpha(1f)
                .setDuration(200)
                .setListener(null);

        progressBar.animate()
                .alpha(0f)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        // Alpha 0 only hides the bar; GONE also frees its layout space once the
                        // fade is done.
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        AppState.messageIndex.clearSelection();
        finish();
    }

    @Override
    public void onClick(final View v) {
        super.onClick(v);

        if (v.getId() == titleBar.backButton.getId()) {
            // Routed through onBackPressed so the back button also gets the slide transition and
            // clears the selection.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PushDetailsActivity.this.onBackPressed();
                }
            });
        } else if (v.getId() == titleBar.homeButton.getId()) {

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppState.messageIndex.clearSelection();
                    Navigator.getInstance().openHomeScreen(PushDetailsActivity.this);
                    overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
                    finish();

                }
            });
        }
    }

    @Override
    public void onAuthStateChanged(boolean wasLoggingOut) {
        super.onAuthStateChanged(wasLoggingOut);
        if (!AppState.isLoggedIn) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart follows onCreate, so this is the message chosen by initData; loading it ends in
        // onPageFinished, which reveals the view.
        if (message != null) {
            Logger2.info("Loading message: " + message.getMessageId());
            messageView.loadMessage(message);
        }
    }
}
