/*
 * Two-tab bar that inflates its own layout, wires both tab TextViews to its own click handler and
 * shows the first tab as selected at start. A click switches the container background to the left
 * or right drawable, highlights the clicked tab and greys the other. It then passes the clicked
 * view to an optional TabSelectionListener.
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

public class BinaryTabBarLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Kept so that initViews can construct ViewFinder2.
     */
    private Context context;
    private LinearLayout tabBarLayout;
    private TextView firstTabView;
    private TextView secondTabView;
    private TabSelectionListener tabBarListener;


    public BinaryTabBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.binary_tab_bar_layout, this);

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

        // These calls expect both tab ids to be present in the inflated layout; the first tab
        // starts highlighted.
        firstTabView.setTextColor(getResources().getColor(R.color.verydarkred));
        secondTabView.setTextColor(getResources().getColor(R.color.lightGreyTab));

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

    @Override
    public void onClick(View v) {
        // Any exception in here, including one thrown by the listener, is caught and printed, so a
        // click never propagates an error out of this method.
        try {
            // Matching uses the ids of the current tab fields, so a view passed to setFirstTab or
            // setSecondTab is compared by its own id.
            if (v.getId() == firstTabView.getId()) {
                tabBarLayout.setBackgroundResource(R.drawable.tabs_2_left);
                firstTabView.setTextColor(getResources().getColor(R.color.verydarkred));
                secondTabView.setTextColor(getResources().getColor(R.color.lightGreyTab));
            } else if (v.getId() == secondTabView.getId()) {
                tabBarLayout.setBackgroundResource(R.drawable.tabs_2_right);
                secondTabView.setTextColor(getResources().getColor(R.color.verydarkred));
                firstTabView.setTextColor(getResources().getColor(R.color.lightGreyTab));
            }

            if (tabBarListener != null)
                tabBarListener.onTabSelected(v);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only replaces the stored reference: the new view is not styled and is not given this class
     * as its click listener.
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

}
