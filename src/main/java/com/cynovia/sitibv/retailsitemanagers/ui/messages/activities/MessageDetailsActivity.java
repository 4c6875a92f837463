/*
 * Shows one message picked by position from MessageManager's list. onCreate sets the layout, wires
 * the title bar and text views in initViews, then loadContent reads "selectedMessageIndex" from
 * the launching Intent and fills in the title, validity range, fetch date and body. The detail
 * screen fetches the message again by index, so the index must point into the same list the caller
 * built its rows from. Session changes and onResume close the screen once AppState reports a
 * logout. onResume also points PageCacheManager and the shared submission status bar back at this
 * activity.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.messages.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.navigation.BaseActivity;
import app.navigation.Navigator;

import app.cache.PageCacheManager;

import app.core.AppState;
import app.core.AppUtils;

import app.config2.LocalizationUtils;

import app.messages2.MessageManager;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import app.model2.Record;

import app.messages.MessageItem;

import app.views.ViewFinder;

public class MessageDetailsActivity extends BaseActivity {
    private MessageItem message;
    private TextView titleView;
    private TextView contentView;
    private TextView validFromView;
    private TextView dateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_details_layout);

        initViews();
        loadContent();
    }

    private void initViews() {
        // Puts this screen's bar into the static AppState slot, replacing whatever the previous
        // screen stored; onResume repeats this when the screen comes back to the front.
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);
        titleBar = (TitleBarLayout) findViewById(R.id.messagesHeaderId);
        titleBar.headerText.setText(LocalizationUtils.getTranslatedString(this, "Menu", "messages").toUpperCase());
        titleBar.setTitleBarListener(MessageDetailsActivity.this);

        ViewFinder viewFinder = new ViewFinder(this, this);
        titleView = viewFinder.getTitleView(R.id.messageTitleId);
        dateView = viewFinder.getTextView(R.id.messageDateId);
        contentView = viewFinder.getTextView(R.id.messageContentId);
        validFromView = viewFinder.getTextView(R.id.messageValidFromId);
    }

    @Override
    public void onSessionStateChanged(boolean showSummaryAlert) {
        super.onSessionStateChanged(showSummaryAlert);
        if (!AppState.isLoggedIn) {
            // RESULT_OK is returned before closing, so a caller that checks the result can react
            // to the logout as well.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void loadContent() {
        super.loadContent();
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra falls back to 0, the first message; any index must lie within the
            // manager's list or get throws.
            int index = intent.getIntExtra("selectedMessageIndex", 0);
            message = (MessageItem) MessageManager.getInstance().getMessages().get(index);
        }

        // Site entries are matched by shipTo; with a match the title is "shipTo/category", e.g.
        // shipTo "1234" and category "Shop" give "1234/Shop", otherwise shipTo alone.
        Record siteEntry = AppUtils.findByKey(AppState.getSiteEntries(MessageDetailsActivity.this), message.shipTo);

        String title = "";
        if (siteEntry != null) {
            title = message.shipTo + "/" + siteEntry.getCategory();
        } else {
            title = message.shipTo;
        }

        titleView.setText(title);

        String validFrom = AppUtils.formatDateOptionalTime(message.validFrom, true);
        String validTo = AppUtils.formatDateOptionalTime(message.validTo, true);
        // The localized words are joined with single spaces as "valid from <validFrom> to
        // <validTo>".
        String validDate = LocalizationUtils.getOthersString(this, "message_valid") + " " + LocalizationUtils.getOthersString(this, "message_from") + " " + validFrom + " " + LocalizationUtils.getOthersString(this, "message_to") + " " + validTo;
        validFromView.setText(validDate);

        String strDate = AppUtils.formatDateOptionalTime(message.fetchedAt, true);
        dateView.setText(strDate);

        contentView.setText(message.messageBody);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The push-right animation replaces the default exit transition and must run right after
        // the activity starts closing.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        //TODO: Do not put all cases (buttons) into one if-else
        if (view.getId() == titleBar.backButton.getId()) {
            // The back button reuses the hardware back path, so both use the same exit animation.
            runOnUiThread(new Runnable() {
                public void run() {
                    onBackPressed();
                    finish();
                }
            });
        } else if (view.getId() == titleBar.homeButton.getId()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Navigator.getInstance().openHomeScreen(MessageDetailsActivity.this);
                    overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finish does not return early; the listener and status bar are still registered below.
        if (!AppState.isLoggedIn) {
            finish();
        }
        // Re-registering on every resume makes the singleton refer to this screen again after
        // other screens set themselves as listener.
        PageCacheManager.getInstance(this).setListener(this);
        //TODO: Do not store views!
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        if (AppState.submissionStatusBar != null) {
            AppState.submissionStatusBar.attachResendListener(this);
        }
    }

}
