/*
 * Three-tab bar built like the two-tab variant: it inflates tab_bar_layout, styles the three tab
 * TextViews through ViewFinder2 and routes their clicks to onClick. The first tab starts
 * highlighted. A click picks the left, middle or right background drawable, highlights the clicked
 * tab and greys the other two, then notifies the optional TabSelectionListener with the clicked
 * view.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.tabBar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovia.sitibv.retailsitemanager.R;

import app.views.ViewFinder2;

import app.ui.TabSelectionListener;

public class TabBarLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Needed only to construct ViewFinder2 in initViews.
     */
    private Context context;
    private LinearLayout tabBarLayout;
    private TextView firstTabView;
    private TextView secondTabView;
    private TextView thirdTabView;
    private TabSelectionListener tabBarListener;


    /**
     * The two-argument constructor is the one Android calls when the view is inflated from XML.
     */
    public TabBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.tab_bar_layout, this);

        initViews();
    }

    private void initViews() {

        tabBarLayout = (LinearLayout) findViewById(R.id.tab_bar_layout);
        ViewFinder2 viewFinder = new ViewFinder2(context);

        firstTabView = (TextView) findViewById(R.id.firstTab);
        if (firstTabView != null) {
            viewFinder.applyStyle(firstTabView);
            firstTabView.setOnClickListener(this);
        }

        secondTabView = (TextView) findViewById(R.id.secondTab);
        if (secondTabView != null) {
            viewFinder.applyStyle(secondTabView);
            secondTabView.setOnClickListener(this);
        }

        thirdTabView = (TextView) findViewById(R.id.thirdTab);
        if (thirdTabView != null) {
            viewFinder.applyStyle(thirdTabView);
            thirdTabView.setOnClickListener(this);
        }

        // All three tabs must have been found by this point; the first is highlighted and the
        // other two are greyed.
        firstTabView.setTextColor(getResources().getColor(R.color.verydarkred));
        secondTabView.setTextColor(getResources().getColor(R.color.lightGreyTab));
        thirdTabView.setTextColor(getResources().getColor(R.color.lightGreyTab));

    }

    public TextView getFirstTab() {
        return firstTabView;
    }

    public TextView getSecondTab() {
        return secondTabView;
    }

    public TabSelectionListener getTabBarLayoutListener() {
        return tabBarListener;
    }

    public TextView getThirdTab() {
        return thirdTabView;
    }

    /**
     * Unlike the two-tab bar, nothing here is wrapped in a try block, so an exception from the
     * listener reaches the code that delivered the click. A view whose id matches no tab changes
     * no styling but is still passed to the listener.
     */
    @Override
    public void onClick(View v) {
        // Tabs are checked in order, so if two tabs shared an id, the first match would win.
        if (v.getId() == firstTabView.getId()) {
            tabBarLayout.setBackgroundResource(R.drawable.tabwide_3_left);
            firstTabView.setTextColor(getResources().getColor(R.color.verydarkred));
            secondTabView.setTextColor(getResources().getColor(R.color.lightGreyTab));
            thirdTabView.setTextColor(getResources().getColor(R.color.lightGreyTab));
        } else if (v.getId() == secondTabView.getId()) {
            tabBarLayout.setBackgroundResource(R.drawable.tabwide_3_middle);
            secondTabView.setTextColor(getResources().getColor(R.color.verydarkred));
            firstTabView.setTextColor(getResources().getColor(R.color.lightGreyTab));
            thirdTabView.setTextColor(getResources().getColor(R.color.lightGreyTab));
        } else if (v.getId() == thirdTabView.getId()) {
            tabBarLayout.setBackgroundResource(R.drawable.tabwide_3_right);
            thirdTabView.setTextColor(getResources().getColor(R.color.verydarkred));
            secondTabView.setTextColor(getResources().getColor(R.color.lightGreyTab));
            firstTabView.setTextColor(getResources().getColor(R.color.lightGreyTab));
        }

        // The listener runs after the new styling is applied, so it sees the updated colors.
        if (tabBarListener != null)
            tabBarListener.onTabSelected(v);

    }

    /**
     * The setters swap the stored reference only. The new view keeps whatever style and click
     * listener it already has, and onClick then compares against its id.
     */
    public void setFirstTab(TextView firstTab) {
        this.firstTabView = firstTab;
    }

    public void setSecondTab(TextView secondTab) {
        this.secondTabView = secondTab;
    }

    public void setTabBarLayoutListener(TabSelectionListener layoutListener) {
        this.tabBarListener = layoutListener;
    }

    public void setThirdTab(TextView thirdTab) {
        this.thirdTabView = thirdTab;
    }
}
