/*
 * Tip bar that inflates a tip layout into itself, shows a text tip above its siblings and hides on
 * touch. showTip and hideTip switch the bar and each of its children together. A touch always
 * hides the bar. When the hosting context's class simple name contains "HomeScreenActivity", the
 * touch also resets the shared help state in AppState and opens HelpAndSupportActivity on the
 * safety-tips page.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.AppState;
import app.core.Constants;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.helpAndSupport.HelpAndSupportActivity;

import java.util.ArrayList;

import app.views.ViewFinder2;

public class TipLayout extends RelativeLayout implements View.OnTouchListener {
    private TextView tipText;
    private RelativeLayout tipLayout;
    private LinearLayout shadowLayout;
    private Context context;
    private Animation slideAnimation;

    public TipLayout(Context context, AttributeSet attrs, int defStyle) {
        // context must be set before bindViews, which inflates and styles with it.
        super(context, attrs, defStyle);
        this.context = context;
        bindViews();
    }

    public TipLayout(Context context, AttributeSet attrs) {
        // the three-argument constructor already inflates and binds the views
        this(context, attrs, 0);
        this.context = context;
    }

    private void bindViews() {
        LayoutInflater.from(this.context).inflate(R.layout.location_tip_bar, this);
        this.tipLayout = (RelativeLayout) findViewById(R.id.location_tip_layout);
        this.shadowLayout = (LinearLayout) findViewById(R.id.location_tip_shadow);
        this.tipText = new ViewFinder2(this.context, this).findStyledTextView(R.id.location_tip);
        // Keeps the tip drawn above other children of this layout.
        this.tipLayout.bringToFront();
        this.tipText.setText("");
        this.tipLayout.setOnTouchListener(this);
    }

    public void hideTip() {
        // The slide-down animation is loaded fresh on each call and started before the views are
        // set to GONE.
        this.slideAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_down_hsse);
        startAnimation(this.slideAnimation);
        setVisibility(View.GONE);
        this.tipLayout.setVisibility(View.GONE);
        this.shadowLayout.setVisibility(View.GONE);
        this.tipText.setVisibility(View.GONE);
    }

    public void showTip() {
        // The host check matches substrings of the class simple name; the padding is in pixels (11
        // left/right, 25 top/bottom) and is not reset for other hosts.
        if (this.context.getClass().getSimpleName().contains("HomeScreenActivity") || this.context.getClass().getSimpleName().contains("CaptureCompetitorPricesActivity")) {
            this.tipText.setPadding(11, 25, 11, 25);
        }
        setVisibility(View.VISIBLE);
        this.tipLayout.setVisibility(View.VISIBLE);
        this.shadowLayout.setVisibility(View.VISIBLE);
        this.tipText.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (this.context.getClass().getSimpleName().contains("HomeScreenActivity")) {
            Intent intent = new Intent(this.context, HelpAndSupportActivity.class);
            intent.putExtra(Constants.pageKeyName, "sit");
            intent.putExtra(Constants.pageNameKey, "Safety information and tips");
            // The shared help state is reset to a single title at level 0 before the help screen
            // opens.
            AppState.helpTitles = new ArrayList();
            AppState.helpTitles.add("[Safety information and tips]");
            AppState.helpLevel = 0;
            this.context.startActivity(intent);
        }
        // Every touch hides the bar; returning false leaves the event unconsumed.
        setVisibility(View.GONE);
        return false;
    }

    public void setText(String text) {
        this.tipText.setText(text);
    }
}
