/*
 * Hosts a three-tab swiping screen of offers: pending, opted in and opted out. onCreate wires the
 * title bar and the back and home buttons, styles the tab strip, then hands the localized titles
 * to a FragmentPagerAdapter that creates one list fragment per tab on demand; the page listener
 * only logs. The titles array, the page count and the getItem cases must stay in step by index.
 */
package com.cynovia.engine.offerbank.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import app.navigation.BaseActivity;

import app.config2.LocalizationUtils;

import app.navigation.Navigator;

import app.offer.ui.OptedInOffersFragment;
import app.offer.ui.OptedOutOffersFragment;
import app.offer.ui.PendingOffersFragment;

import app.style.TabHeaderStyler;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

public class OfferBankActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Simple class name, used as the log tag and returned by getTag.
     */
    private static final String TAG = OfferBankActivity.class.getSimpleName();
    TitleBarLayout titleBar;
    TabHeaderStyler tabHeaderStyler;
    ImageButton backButton, homeButton;
    PagerTabStrip tabHeader;

    PagerAdapter adapterViewPager;
    String[] tabTitle;

    ViewPager vpPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_bank);
        // Needs both the application context and this activity; it is built before the tab strip
        // loop that uses it.
        tabHeaderStyler = new TabHeaderStyler(getApplicationContext(), this);

        titleBar = (TitleBarLayout) findViewById(R.id.masterDataHeaderId);
        titleBar.headerText.setText(LocalizationUtils.getOthersString(this, "site_offers").toUpperCase());
        titleBar.setTitleBarListener(this);

        backButton = (ImageButton) findViewById(R.id.backImageButtonId);
        backButton.setOnClickListener(this);

        homeButton = (ImageButton) findViewById(R.id.homeButtonId);
        homeButton.setOnClickListener(this);


        tabHeader = (PagerTabStrip) findViewById(R.id.offerBankTabHeader);
        // Each child of the strip is cast to TextView and styled, so this relies on the strip's
        // children being text views when onCreate runs.
        for (int i = 0; i < tabHeader.getChildCount(); ++i) {
            View nextChild = tabHeader.getChildAt(i);
            TextView textViewToConvert = (TextView) nextChild;
            tabHeaderStyler.applyStyle(textViewToConvert);
        }


        // This order fixes the tab order: index 0 pending, 1 opted in, 2 opted out, matching the
        // cases in getItem.
        String tabTitles[] = {LocalizationUtils.getOthersString(this, "pending_offers"),
                LocalizationUtils.getOthersString(this, "opted_in_offers"),
                LocalizationUtils.getOthersString(this, "opted_out_offers")};
        tabTitle = tabTitles;

        //ViewPager
        vpPager = (ViewPager) findViewById(R.id.vpPager);
        // Keeps the pager's state out of the parent hierarchy's saved state, so it is not restored
        // from there after recreation.
        vpPager.setSaveFromParentEnabled(false);
        // The adapter calls getItem only when the fragment manager holds no fragment for a
        // position yet; fragments it creates stay in that manager.
        adapterViewPager = new OfferBankPagerAdapter(getSupportFragmentManager(), tabTitles);
        vpPager.setAdapter(adapterViewPager);
        vpPager.setSaveFromParentEnabled(false);

        // Attach the page change listener inside the activity
        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // This method will be invoked when a new page becomes selected.
            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected: " + position);
            }

            // This method will be invoked when the current page is scrolled
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.i(TAG, "onPageScrolled i: " + position + "  and i1:" + positionOffsetPixels);
            }

            // Called when the scroll state changes:
            // SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
            @Override
            public void onPageScrollStateChanged(int state) {
                Log.i(TAG, "onPageScrollStateChanged: " + state);
            }
        });


    }


    @Override
    public void onClick(View v) {
        // Back goes through onBackPressed; home opens the home screen with a custom exit
        // animation; any other view is ignored.
        switch (v.getId()) {
            case R.id.backImageButtonId: {
                onBackPressed();
            }
            break;
            case R.id.homeButtonId: {
                Navigator.getInstance().openHomeScreen(this);
                this.overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Inner, non-static adapter, so each instance holds a reference to the enclosing activity.
     */
    public class OfferBankPagerAdapter extends FragmentPagerAdapter {

        /**
         * Must equal the number of titles and of getItem cases; a larger count would reach the
         * null return and index past tabTitles.
         */
        private int PAGE_COUNT = 3;
        String[] tabTitles;

        public OfferBankPagerAdapter(FragmentManager fragmentManager, String[] tabTitle) {
            super(fragmentManager);
            tabTitles = tabTitle;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes the array given to the constructor; positions run from 0 to getCount() - 1.
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new fragment on each call; a position outside 0 to 2 falls through to null.
            switch (position) {
                case 0:
                    return new PendingOffersFragment();

                case 1:
                    return new OptedInOffersFragment();

                case 2:
                    return new OptedOutOffersFragment();
            }
            return null;

        }

    }

    /**
     * Package-private accessor for the log tag, e.g. "OfferBankActivity".
     */
    static String getTag() {
        return TAG;
    }

}
