/*
 * Shows a site's ranking as a header and a table of five rows. The header has a localized title,
 * an "updated at" line and an edit button, and every row is inflated from the same row layout. The
 * constructor inflates the section once, and initViews caches the header views and the table. Each
 * call to showRanking then clears the table and rebuilds it from a RankingData, while resetRanking
 * restores the header text and empties the table. The caller decides what the edit button does,
 * through setEditClickListener or by taking the button from getmEditButton.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.overview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.core.StringUtils;
import app.site.RankingData;
import app.views.ViewFinder2;

import com.cynovia.sitibv.retailsitemanager.R;

public class CmdRankingLayout extends LinearLayout {

    private Context context;
    private TextView rankingTitleView;
    private TextView updatedAtView;
    private Button editButton;
    private TableLayout rankingTable;
    /**
     * Holds the RankingData from the most recent showRanking call, including a null one. The rows
     * read it back through this.rankingData, and resetRanking does not clear it.
     */
    private RankingData rankingData;

    public CmdRankingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflating with this as the root attaches the layout's children directly to this
        // LinearLayout, so initViews can look them up by id on this view.
        LayoutInflater.from(context).inflate(R.layout.cmd_overview_ranking_section, this);
        initViews();
    }

    private void initViews() {
        ViewFinder2 uiFinder = new ViewFinder2(context);
        uiFinder.setRoot(this);

        rankingTitleView = uiFinder.findTitleView(R.id.rankingTitle);
        rankingTitleView.setText(LocalizationUtils
                .getOthersString(context, "cmd_ranking_type_label"));

        updatedAtView = uiFinder.findTextView(R.id.updateAt);

        uiFinder = new ViewFinder2(context, this);
        editButton = uiFinder.findButton(R.id.rankingEdit);
        editButton.setText(LocalizationUtils.getOthersString(context, ConfigKeys.fuelPricingEdit));

        // Both showRanking and resetRanking call methods on rankingTable without a null check, so
        // the inflated layout must contain ranking_table_id.
        rankingTable = (TableLayout) findViewById(R.id.ranking_table_id);
    }

    public void showRanking(RankingData rankingData, Activity activity) {

        // The table is emptied before the null check. Passing null therefore clears the rows but
        // keeps the updated-at text from the previous call.
        rankingTable.removeAllViews();
        LayoutInflater inflater;
        this.rankingData = rankingData;

        if (rankingData != null) {

            //update
            String format = LocalizationUtils.getTranslatedString(activity, "Others", "smd_updated") + " "
                    + "{date}" + " "
                    + LocalizationUtils.getTranslatedString(activity, "Others", ConfigKeys.fuelPricingAt) + " "
                    + "{time}";

            // The format is a template with {date} and {time} placeholders, for example "<updated>
            // {date} <at> {time}". It is kept in the view's tag next to the rendered text.
            updatedAtView.setTag(format);
            updatedAtView.setText("");
            // formatTemplate fills both placeholders from rankingData.timestamp using the given
            // activity.
            updatedAtView.setText(StringUtils.formatTemplate(activity, rankingData.timestamp,format, "{date}", "{time}"));


            // road type
            inflater = LayoutInflater.from(activity);
            // Each row is inflated without a parent and then added to the table with addView. This
            // is how every row in this method is built.
            View roadTypeRankingView = (LinearLayout) inflater.inflate(R.layout.cmd_overview_ranking_row, null);
            // One ViewFinder2 is re-rooted for every row with setRoot, so ids such as
            // rankingItemLabal resolve inside the current row only. Each row must set the root
            // before its lookups, or they hit the previous row's views.
            ViewFinder2 uiFinder = new ViewFinder2(context);
            uiFinder.setRoot(roadTypeRankingView);

            uiFinder.findTextView(R.id.rankingItemLabal).setText(LocalizationUtils
                    .getOthersString(context, "cmd_road_type_label"));

            TextView roadTypeView = uiFinder.findTextView(R.id.rankingItemValue);
            roadTypeView.setText(LocalizationUtils.getNameById(context, "ROAD_TYPE", this.rankingData.roadType));
            // The road-type name is written into both the value cell and the total cell, and the
            // value cell is hidden. The name therefore appears once, in the total column.
            roadTypeView.setVisibility(GONE);

            TextView roadTypeTotalView = uiFinder.findTextView(R.id.rankingItemTotal);
            roadTypeTotalView.setText(LocalizationUtils.getNameById(context, "ROAD_TYPE", this.rankingData.roadType));

            rankingTable.addView(roadTypeRankingView);




            // Vis Score
            inflater = LayoutInflater.from(activity);
            View visibilityScoreView = (LinearLayout) inflater.inflate(R.layout.cmd_overview_ranking_row, null);
            uiFinder.setRoot(visibilityScoreView);

            uiFinder.findTextView(R.id.rankingItemLabal).setText(LocalizationUtils
                    .getOthersString(context, "Visibility_Score_No"));

            // The score value is a string and its total is appended after a slash. For example,
            // value "7" with total 10 shows "7" and "/10".
            uiFinder.findTextView(R.id.rankingItemValue).setText(this.rankingData.visibility.value);

            TextView rankingItemTotalView = uiFinder.findTextView(R.id.rankingItemTotal);
            rankingItemTotalView.setText("/" + this.rankingData.visibility.total);

            // If the value is "N/A" in any letter case, the value cell is hidden and the total
            // cell shows the value instead of "/total", so the row reads just "N/A". The
            // accessibility, traffic-flow and buying-area rows below repeat this check.
            if (this.rankingData.visibility.value.equalsIgnoreCase("N/A")) {
                uiFinder.findTextView(R.id.rankingItemValue).setVisibility(GONE);
                rankingItemTotalView.setText(this.rankingData.visibility.value);
            }

            rankingTable.addView(visibilityScoreView);




            // access score
            inflater = LayoutInflater.from(activity);
            View accessScoreView = (LinearLayout) inflater.inflate(R.layout.cmd_overview_ranking_row, null);
            uiFinder.setRoot(accessScoreView);

            uiFinder.findTextView(R.id.rankingItemLabal).setText(LocalizationUtils
                    .getOthersString(context, "Accessibility_Score_No"));

            uiFinder.findTextView(R.id.rankingItemValue).setText(this.rankingData.accessibility.value);

            TextView accessibilityTotalView = uiFinder.findTextView(R.id.rankingItemTotal);
            accessibilityTotalView.setText("/" + this.rankingData.accessibility.total);

            // The same N/A handling as the visibility row, applied to accessibility.
            if (this.rankingData.accessibility.value.equalsIgnoreCase("N/A")) {
                uiFinder.findTextView(R.id.rankingItemValue).setVisibility(GONE);
                accessibilityTotalView.setText(this.rankingData.accessibility.value);
            }

            rankingTable.addView(accessScoreView);


            // traffic flow score
            inflater = LayoutInflater.from(activity);
            View trafficFlowView = (LinearLayout) inflater.inflate(R.layout.cmd_overview_ranking_row, null);
            uiFinder.setRoot(trafficFlowView);

            uiFinder.findTextView(R.id.rankingItemLabal).setText(LocalizationUtils
                    .getOthersString(context, "Traffic_flow_score_No"));
            uiFinder.findTextView(R.id.rankingItemValue).setText(this.rankingData.trafficFlow.value);

            TextView trafficFlowyTotalView = uiFinder.findTextView(R.id.rankingItemTotal);
            trafficFlowyTotalView.setText("/" + this.rankingData.trafficFlow.total);

            // The same N/A handling, applied to trafficFlow.
            if (this.rankingData.trafficFlow.value.equalsIgnoreCase("N/A")) {
                uiFinder.findTextView(R.id.rankingItemValue).setVisibility(GONE);
                trafficFlowyTotalView.setText(this.rankingData.trafficFlow.value);
            }

            rankingTable.addView(trafficFlowView);


            // buying score
            inflater = LayoutInflater.from(activity);
            View buyingScoreView = (LinearLayout) inflater.inflate(R.layout.cmd_overview_ranking_row, null);
            uiFinder.setRoot(buyingScoreView);

            uiFinder.findTextView(R.id.rankingItemLabal).setText(LocalizationUtils
                    .getOthersString(context, "Buying_Area_Score_No"));
            uiFinder.findTextView(R.id.rankingItemValue).setText(this.rankingData.buyingArea.value);

            TextView buyingScoreTotalView = uiFinder.findTextView(R.id.rankingItemTotal);
            buyingScoreTotalView.setText("/" + this.rankingData.buyingArea.total);

            // The same N/A handling, applied to buyingArea.
            if (this.rankingData.buyingArea.value.equalsIgnoreCase("N/A")) {
                uiFinder.findTextView(R.id.rankingItemValue).setVisibility(GONE);
                buyingScoreTotalView.setText(this.rankingData.buyingArea.value);
            }

            // The buying-area row is always added last, so its separator is hidden and the table
            // does not end with a divider.
            View itemSeparator = buyingScoreView.findViewById(R.id
                    .separator);

            itemSeparator.setVisibility(GONE);
            rankingTable.addView(buyingScoreView);
        }
    }

    /**
     * The title is set from the stored context, but the updated label uses the context argument.
     * Only the bare "updated" word is shown, without date or time. rankingData and the edit
     * listener are left as they were.
     */
    public void resetRanking(Context context) {
        rankingTitleView.setText(LocalizationUtils.getOthersString(this.context, "cmd_ranking_type_label"));
        updatedAtView.setText(LocalizationUtils.getTranslatedString(context, "Others", "smd_updated"));
        rankingTable.removeAllViews();
    }

    public Button getmEditButton() {
        return editButton;
    }

    /**
     * A View keeps a single OnClickListener, so each call replaces the previous listener.
     */
    public void setEditClickListener(OnClickListener onClickListener) {
        if (editButton != null) {
            editButton.setOnClickListener(onClickListener);
        }
    }
}
