/*
 * Header bar with back, home, share and more-options buttons around a title text view. It inflates
 * the title layout, binds the children, and hides the share button by default when it exists. The
 * back, home and title views are public fields; helpers switch button visibility. The hide methods
 * use INVISIBLE, which keeps each button's space, so hiding one does not shift the title.
 * setTitleBarListener gives back, home and share one listener, which must tell clicks apart by the
 * clicked view.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovia.sitibv.retailsitemanager.R;

import app.views.ViewFinder2;

public class TitleBarLayout extends LinearLayout {

    public ImageButton backButton;
    public TextView headerText;
    public ImageButton homeButton;
    // The header text view under the name the login screens use.
    public TextView titleView;
    private Context context;
    private ImageButton shareButton;
    private ImageButton moreOptionButton;

    public TitleBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.title_bar_layout, this);
        bindViews();
    }

    private void bindViews() {

        this.backButton = (ImageButton) findViewById(R.id.backImageButtonId);

        this.headerText = (TextView) findViewById(R.id.headerTextViewId);
        ViewFinder2 vf = new ViewFinder2(this.context);
        // The styled view returned by applyHeaderFont replaces the field, and titleView below
        // aliases it, so text set through either field changes the same view.
        headerText = vf.applyHeaderFont(headerText);
        this.titleView = headerText;

        this.homeButton = (ImageButton) findViewById(R.id.homeButtonId);
        this.shareButton = (ImageButton) findViewById(R.id.shareButtonId);

        moreOptionButton = (ImageButton) findViewById(R.id.moreOptionButton);
        // Share is hidden until initShareButton is called; the null check lets layouts without a
        // share button still bind.
        if (this.shareButton != null) {
            hideShareButton();
        }
    }

    /** Shows the back button (left). */
    public void initLeftButton() {
        this.backButton.setVisibility(View.VISIBLE);
    }

    /** Shows the home button (right). */
    public void initRightButton() {
        this.homeButton.setVisibility(View.VISIBLE);
    }

    /** Shows the share button. */
    public void initShareButton() {
        this.shareButton.setVisibility(View.VISIBLE);
    }

    /** The header of a screen before login: a back button, no home button. */
    public void setUp() {
        initLeftButton();
        hideHomeButton();
    }

    public void hideBackButton() {
        this.backButton.setVisibility(View.INVISIBLE);
    }

    /**
     * The more-options button is hidden too; showMoreOptionButton is the only method here that
     * brings it back.
     */
    public void hideNavButtons() {
        this.backButton.setVisibility(View.INVISIBLE);
        this.homeButton.setVisibility(View.INVISIBLE);
        this.moreOptionButton.setVisibility(View.INVISIBLE);
    }

    public void hideHomeButton() {
        this.homeButton.setVisibility(View.INVISIBLE);
    }

    public void hideShareButton() {
        this.shareButton.setVisibility(View.INVISIBLE);
    }

    public void showMoreOptionButton() {
        this.moreOptionButton.setVisibility(View.VISIBLE);
    }

    public ImageButton getShareButton() {
        return shareButton;
    }

    public void setBackListener(OnClickListener listener) {
        this.backButton.setOnClickListener(listener);
    }

    public void setHomeListener(OnClickListener listener) {
        this.homeButton.setOnClickListener(listener);
    }

    /**
     * The more-options button is not covered by setTitleBarListener, so its listener has to be set
     * here.
     */
    public void setImageButtonbuttonMoreOptionsListener(OnClickListener listener) {
        this.moreOptionButton.setOnClickListener(listener);
    }

    public void setMoreOptionIcon(Drawable icon) {
        this.moreOptionButton.setImageDrawable(icon);
    }

    public void setShareListener(OnClickListener listener) {
        this.shareButton.setOnClickListener(listener);
    }

    /**
     * One listener for three buttons: clicks on back, home and share all arrive at the same
     * onClick and are told apart by the view passed in.
     */
    public void setTitleBarListener(OnClickListener listener) {
        this.backButton.setOnClickListener(listener);
        this.homeButton.setOnClickListener(listener);
        this.shareButton.setOnClickListener(listener);
    }
}
