/*
 * Status bar that several screens host, with its text and resend-button visibility kept in static
 * fields so a newly created bar shows the last values through refreshViews. It is visible when the
 * user is logged out, or when logged in with at least one page held by PageCacheManager. It is
 * hidden when logged in with none. attachResendListener wires the resend button and refreshes both
 * visibility and content.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cache.PageCacheManager;
import app.core.AppState;

import com.cynovia.sitibv.retailsitemanager.R;

import app.views.ViewFinder2;

public class SubmissionStatusBar extends LinearLayout {

    private Context context;
    private TextView statusView;
    private ImageButton resendButton;
    /**
     * Shared by all instances; setStatusTextView(String) updates it, and refreshViews copies it
     * into each bar.
     */
    public static String statusText = "";
    /**
     * Defaults to 0, which is View.VISIBLE, so the resend button shows until a visibility is set.
     */
    public static int resendVisibility;

    public SubmissionStatusBar(final Context context, final AttributeSet attrs) {

        super(context, attrs);

        this.context = context;

        LayoutInflater.from(context)
                .inflate(R.layout.status_bar_layout, this);

        bindViews();

        this.refreshVisibility();
    }

    private void bindViews() {

        statusView = (TextView) findViewById(R.id.statusBarId);
        resendButton = (ImageButton) findViewById(R.id.resendButtonId);

        refreshViews();
    }

    /**
     * Returns true when the bar ends up visible and false when hidden: logged in with a page count
     * of 0 gives GONE and false, while logged out gives VISIBLE and true whatever the count.
     */
    public boolean refreshVisibility() {

        ViewFinder2 vf = new ViewFinder2(this.context);
        statusView = vf.applyFont(this.statusView);

        final int count = PageCacheManager.getInstance(this.getContext()).getPageCount();

        // Hidden first, then made visible only by the branches below.
        this.setVisibility(View.GONE);

        if (AppState.isLoggedIn == true && count > 0) {
            this.setVisibility(View.VISIBLE);
        } else if (AppState.isLoggedIn == false) {
            this.setVisibility(View.VISIBLE);
        } else {
            return false;
        }

        return true;
    }

    public void attachResendListener(OnClickListener listener) {

        if (resendButton != null) {
            resendButton.setOnClickListener(listener);
        }

        // After wiring, the bar is brought in line with the current login state, page count and
        // static values.
        refreshVisibility();
        refreshViews();
    }

    public ImageButton getResendImageButton() {
        return this.resendButton;
    }

    public TextView getStatusTextView() {
        return this.statusView;
    }

    public void refreshViews() {
        if (this.statusView != null) {
            this.statusView.setText(statusText);
        }

        if (resendButton != null) {
            resendButton.setVisibility(resendVisibility);
        }
    }

    public void setResendButtonListener(OnClickListener listener) {
        this.resendButton.setOnClickListener(listener);
    }

    public void setResendImageButton(ImageButton resendButton) {
        this.resendButton = resendButton;
    }

    public void setResendVisibility(int visibility) {
        // The static value lets other bars pick up this visibility on their next refreshViews.
        resendVisibility = visibility;
        this.resendButton.setVisibility(visibility);
    }

    public void setStatusTextView(String text) {
        // Stored statically before display, so bars created later show the same text.
        statusText = text;
        if (this.statusView != null) {
            this.statusView.setText(statusText);
        }
    }

    public void setStatusTextView(TextView statusView) {
        this.statusView = statusView;
    }
}
