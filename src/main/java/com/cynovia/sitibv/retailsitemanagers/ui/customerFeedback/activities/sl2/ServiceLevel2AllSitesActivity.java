/*
 * Shows the feedback entries stored under the key passed as the "sl1Name" extra, in a table
 * grouped either per item key (first tab) or per offer group (second tab), with a spinner that
 * picks the date range. onCreate binds the views, reads the extras, copies the offer-group and
 * product-group maps from the CustomerOfferModel singleton and builds the rows; each tab switch
 * rebuilds the rows from those copies. Picking a new range runs this activity as a Runnable on a
 * new thread, which reloads the model and then rebuilds on the UI thread. The busy flag and the
 * status extra, which picks the entry lists shown, are shared by these paths, and tapping a row
 * opens its feedback details.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.customerFeedback.activities.sl2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import app.navigation.BaseActivity;
import app.navigation.Navigator;

import app.core.AppState;

import app.offers.CustomerOfferModel;

import app.cache.PageCacheManager;

import app.config2.LocalizationUtils;

import app.model3.KeyValue;

import app.feedback.model.BankOfferGroup;
import app.feedback.model.FeedbackEntity;
import app.feedback.model.FeedbackGroup;
import app.feedback.model.FeedbackItem;

import app.tasks.ResendTask;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.tabBar.BinaryTabBarLayout;

import feedback.view.FeedbackItemView;
import feedback.view.FeedbackRowView;

import app.views.ViewFinder2;
import app.widgets.WrappingSpinnerAdapter;

import app.ui.TabSelectionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Acts as its own Runnable for the date-range reload and as the tab listener, so run() and
 * onTabSelected share the fields below.
 */
@Instrumented
public class ServiceLevel2AllSitesActivity extends BaseActivity implements Runnable, TabSelectionListener{

    private BinaryTabBarLayout tabBarLayout ;
    /**
     * False for the first tab, true for the second; it picks which map populateRows walks and
     * which bind mode each row gets.
     */
    private boolean bySite;
    /**
     * Copy of the model's pendingOffers, taken in loadContent; it is read on the by-site path and
     * by its row click handlers.
     */
    public LinkedHashMap offerGroups;
    /**
     * Key of the offer group being walked by the last by-site populateRows pass.
     */
    private String currentGroupKey;
    /**
     * Key into productGroupsMap and into each offer group's facilities; it is read once from the
     * extras.
     */
    private String sl1Name;
    private TableLayout sitesTable;
    /**
     * Copy of the model's productGroups; whether it has an entry for sl1Name decides between the
     * table and the no-feedback message.
     */
    public HashMap productGroupsMap;
    private LinearLayout listContainer;
    private ServiceLevel2AllSitesActivity thisActivity;

    private Spinner dateFilterSpinner;
    /**
     * KeyValue entries whose positions match the spinner's; run() parses the selected entry's key
     * as the new period type.
     */
    private ArrayList dateFilters;
    private ImageView datePickerIcon;
    /**
     * While true, the spinner's onItemSelected callback does nothing, so selections made by code
     * (initial and restored) don't start a reload.
     */
    private boolean busy;
    private ProgressDialog loadingDialog;
    private ProgressDialog navigationDialog;
    /**
     * Chosen date entry, written on the UI thread and read by run() on the worker thread.
     */
    private KeyValue selectedDateFilter;
    /**
     * Last tab passed to onTabSelected; run() reuses it after a reload.
     */
    private View selectedTab;

    /**
     * Value of the "Status" extra (default 0): 0 shows open and retail entries, 1 shows closed
     * entries, any other value shows both.
     */
    private int status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            // Must come before bindViews, since every findViewById below reads this layout.
            setContentView(R.layout.service_level_2_all_activity);

            bySite = false;
            thisActivity = this;

            // Order matters: readIntentExtras writes into titleBar set by bindViews, and
            // loadContent needs sitesTable, listContainer and sl1Name from both.
            bindViews();
            readIntentExtras();
            loadContent();
            // Selecting the first tab sets bySite to false and builds the rows a second time on
            // the fresh table, leaving the by-touchpoint view shown.
            onTabSelected(tabBarLayout.getFirstTab());

        }catch(Exception e){
            // Any failure during setup, such as missing extras or a null title, is only printed,
            // and the screen keeps whatever parts were set up.
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // finish() does not stop this method, so the listener and status bar are still re-attached
        // below.
        if (!AppState.isLoggedIn) {
            finish();
        }

        // The cache listener and AppState.submissionStatusBar are shared static targets, so they
        // are pointed back at this screen on each resume.
        PageCacheManager.getInstance(this).setListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        if(AppState.submissionStatusBar != null){
            AppState.submissionStatusBar.attachResendListener(this);
        }
    }

    @Override
    public void onSessionStateChanged(boolean isLoggedIn) {
        super.onSessionStateChanged(isLoggedIn);
        if(!AppState.isLoggedIn){
            // RESULT_OK is passed back to the caller before the screen closes on logout.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void loadContent() {
        super.loadContent();
        // Copying into new maps means later model changes don't affect the rows until loadContent
        // runs again; LinkedHashMap keeps the source map's iteration order for the by-site walk.
        offerGroups = new LinkedHashMap();
        offerGroups.putAll(CustomerOfferModel.getInstanceWithContext(thisActivity).pendingOffers);

        productGroupsMap = new HashMap();
        productGroupsMap.putAll(CustomerOfferModel.getInstanceWithContext(thisActivity).productGroups);

        // Both containers are cleared first, so sitesTable has no parent again and can be re-added
        // below without an IllegalStateException.
        sitesTable.removeAllViews();
        listContainer.removeAllViews();
        if(productGroupsMap.get(sl1Name) != null){
            populateRows();
            listContainer.addView(sitesTable);
        }else {
            // With no entry for sl1Name only the message is shown, and sitesTable stays detached.
            showNoFeedbackMessage();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The custom slide-right animation replaces the default one for this exit.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }

    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.backImageButtonId){
            onBackPressed();
        }else if(v.getId() == R.id.homeButtonId){
            // Navigation is posted to the UI thread, while finish() below runs right away.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Navigator.getInstance().openHomeScreen(ServiceLevel2AllSitesActivity.this);
                    overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
                }
            });
            finish();
        }else if(v.getId() == R.id.date_filter_picker){
            // The icon simply opens the spinner's dropdown.
            dateFilterSpinner.performClick();
        }
        // Handle resend pending stats
        else if(AppState.submissionStatusBar != null && (v.getId() == AppState.submissionStatusBar.getResendImageButton().getId() || v.getId() == AppState.submissionStatusBar.getId()) && AppState.isLoggedIn){
            // Resends the stats collected for AppState.siteArray in a ResendTask, run through the
            // New Relic AsyncTask wrapper; only handled while logged in and when the tap is on the
            // status bar or its resend button.
            AsyncTaskInstrumentation.execute(new ResendTask(this), PageCacheManager.getInstance(this).collectStats(AppState.siteArray));
        }
    }

    private void bindViews(){

        // Set before the spinner gets its listener, so the callback fired by the setSelection
        // below is ignored.
        busy = true;

        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);

        PageCacheManager.getInstance(this).setListener(this);

        titleBar = (TitleBarLayout)findViewById(R.id.sl2HeaderId);
        titleBar.setTitleBarListener(this);

        dateFilterSpinner = (Spinner)findViewById(R.id.date_filter_List);
        // The spinner's labels and the period keys both come from this list, in the same order.
        dateFilters = CustomerOfferModel.getInstance().parseMerchants(this, "customer_feedback_date_range");

        // With an empty list no adapter is set, and the spinner has nothing to show or select.
        if (dateFilters.size() > 0) {
            String[] dateFilterValues = new String[dateFilters.size()];
            for (int i = 0; i < dateFilters.size(); i++) {
                dateFilterValues[i] = ((KeyValue)dateFilters.get(i)).value;
            }

            WrappingSpinnerAdapter dateAdapter = new WrappingSpinnerAdapter(this, R.layout.spinner_with_wrapping, dateFilterValues);
            dateAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_with_wrapping);
            dateFilterSpinner.setAdapter(dateAdapter);
        }

        // The model's period type is used directly as a spinner position, so position i must stand
        // for period type i; for example, period type 2 selects the third entry.
        dateFilterSpinner.setSelection(CustomerOfferModel.getInstanceWithContext(this).periodType);

        dateFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A user selection shows the loading dialog and starts run() on a new thread; busy
                // is cleared before the start so run() passes its own check.
                if (!busy) {
                    selectedDateFilter = (KeyValue)dateFilters.get(position);
                    loadingDialog = ProgressDialog.show(ServiceLevel2AllSitesActivity.this, "",
                            LocalizationUtils.getTranslatedString(ServiceLevel2AllSitesActivity.this, "login", "label_load"), true);
                    busy = false;
                    new Thread(ServiceLevel2AllSitesActivity.this).start();
                }
                // Clears the flag after a skipped callback, so only the first selection made by
                // code is ignored.
                busy = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        datePickerIcon = (ImageView) findViewById(R.id.date_filter_picker);
        datePickerIcon.setOnClickListener(this);

        tabBarLayout = (BinaryTabBarLayout)findViewById(R.id.tab_bar_layout2);
        // The first tab is the by-touchpoint view and the second the by-site view, matching the
        // bySite values set in onTabSelected.
        tabBarLayout.getFirstTab().setText(LocalizationUtils.getOthersString(this, "label_by_touchpoint"));
        tabBarLayout.getSecondTab().setText(LocalizationUtils.getOthersString(this, "label_by_site"));
        tabBarLayout.setTabBarLayoutListener(this);

        listContainer = (LinearLayout)findViewById(R.id.sl2_All_list_items);

        // The table is built in code, not from the layout, and is attached to listContainer only
        // in loadContent.
        sitesTable = new TableLayout(this);

    }

    @Override
    public void onTabSelected(View selectedTab) {
        this.selectedTab = selectedTab;
        // Tabs are matched by view id; any other view leaves bySite unchanged but still rebuilds.
        if(selectedTab.getId() == tabBarLayout.getFirstTab().getId()){
            bySite = false;
        }else if(selectedTab.getId() == tabBarLayout.getSecondTab().getId()){
            bySite = true;
        }

        // Only the table's rows are rebuilt; it stays attached to listContainer, or detached if
        // loadContent showed the message.
        sitesTable.removeAllViews();
        if (productGroupsMap.get(sl1Name) != null) {
            populateRows();
        }
    }

    @Override
    public void run() {

        // Runs on the worker thread; model.retrieve() blocks here, and the UI changes are posted
        // with runOnUiThread.
        if (!busy) {
            final CustomerOfferModel model = CustomerOfferModel.getInstanceWithContext(ServiceLevel2AllSitesActivity.this);
            final int previousPeriodType = model.periodType;
            // The selected entry's key must be a decimal integer; otherwise parseInt throws and
            // the failure path below restores the previous range.
            model.periodType = Integer.parseInt(selectedDateFilter.key);
            model.initialized = true;
            // The model is marked initialized and given request flag 3 before retrieving; both are
            // read inside CustomerOfferModel.
            model.requestFlag = 3;
            try {
                model.retrieve();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rebuilds with the current tab, then loadContent copies the newly
                        // retrieved maps and rebuilds the table again from them before the dialog
                        // closes.
                        onTabSelected(selectedTab);
                        loadContent();
                        loadingDialog.dismiss();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                // On failure the dialog is closed and the previous range is restored in the model
                // and the spinner, so both match the previous data the screen keeps showing.
                model.periodType = previousPeriodType;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        // busy swallows the onItemSelected callback caused by restoring the selection.
                        busy = true;
                        dateFilterSpinner.setSelection(previousPeriodType);
                        // The restored entry is looked up by the old period type used as a
                        // position, the same mapping bindViews uses.
                        selectedDateFilter = (KeyValue) dateFilters.get(previousPeriodType);
                    }
                });
            }
        }
        // Reached on both paths and on the worker thread, so the next user selection starts a
        // reload again.
        busy = false;
    }

    private void readIntentExtras(){
        Intent intent = getIntent();
        // getExtras() must return a bundle with "sl1Name"; if it doesn't, or the config has no
        // title for that key, this throws and onCreate's catch stops setup.
        sl1Name = intent.getExtras().getString("sl1Name");
        String title = LocalizationUtils.getConfigValue(this, "values", sl1Name);
        status = intent.getExtras().getInt("Status", 0);
        // The localized title is shown in upper case in the header.
        titleBar.headerText.setText(title.toUpperCase());
    }

    private void populateRows(){
        boolean openActive = false;
        boolean scheduled = false;

        // For example, status 1 leaves openActive false, so only each item's closedEntries are
        // listed; status 7 falls to default and lists all three lists.
        switch (status){
            case 0:
                openActive = true;
                break;
            case 1:
                scheduled = true;
                break;
            default:
                openActive = true;
                scheduled = true;
                break;
        }

        // By site: walks every offer group in map order, and within each the facility stored under
        // sl1Name, per item key.
        if(bySite){
            Iterator groups = offerGroups.keySet().iterator();
            while (groups.hasNext()) {
                currentGroupKey = (String)groups.next();
                // Groups without a facility for sl1Name, or with no items, add no rows.
                FeedbackItem currentGroup = ((BankOfferGroup)offerGroups.get(currentGroupKey)).facilities.get(sl1Name);
                if (currentGroup != null
                        && currentGroup.items != null) {
                    // Declared per group, not per key, so once a header is added it covers the
                    // open and closed lists of all later keys in the same group.
                    boolean addHeader = false;
                    for (String key : currentGroup.items.keySet()) {

                        ArrayList<FeedbackEntity> openFeedbackArray = currentGroup.items.get(key).openEntries;
                        ArrayList<FeedbackEntity> openExpiredFeedbackArray = currentGroup.items.get(key).retailEntries;

                        if(openActive){
                            if (openExpiredFeedbackArray != null) {

                                for(int i = 0; i<openExpiredFeedbackArray.size();i++) {

                                    // The retail list always starts with a header row built from
                                    // its first entry, in mode 0.
                                    if(i == 0){
                                        final FeedbackRowView feedbackRow = new FeedbackRowView(this);
                                        feedbackRow.setContent(openExpiredFeedbackArray.get(i).bankId, openExpiredFeedbackArray.get(i).bankName, openExpiredFeedbackArray.get(i).itemId, 0);
                                        sitesTable.addView(feedbackRow);

                                        addHeader = true;
                                    }

                                    // createItemView adds the row to sitesTable itself; i is the
                                    // index within this list, and the click handler uses it with
                                    // the same list.
                                    FeedbackItemView itemView = createItemView(openExpiredFeedbackArray.get(i), i, bySite);
                                    itemView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // Dialog appears while loading the page
                                            navigationDialog = ProgressDialog.show(ServiceLevel2AllSitesActivity.this, "",
                                                    LocalizationUtils.getTranslatedString(ServiceLevel2AllSitesActivity.this, "login", "label_load"), true);

                                            // Reads the index, item key and group key from the
                                            // clicked view's tags, under the ids createItemView
                                            // writes; the group key is the entity's bankId, so
                                            // offerGroups must be keyed by bankId.
                                            int tag_item_index = (Integer)v.getTag(R.id.tag_first);
                                            String tag_item_type = (String)v.getTag(R.id.tag_second);
                                            String tag_groupName = (String)v.getTag(R.id.tag_third);
                                            FeedbackEntity item = ((BankOfferGroup)offerGroups.get(tag_groupName))
                                                    .facilities.get(sl1Name).items
                                                    .get(tag_item_type).retailEntries.get(tag_item_index);
                                            // The dialog is dismissed as soon as the details
                                            // screen has been requested.
                                            Navigator.getInstance().openFeedbackDetails(ServiceLevel2AllSitesActivity.this, sl1Name, item.bankId, tag_item_type, item.consumerFbId);
                                            navigationDialog.dismiss();
                                        }
                                    });
                                }
                            }

                            if (openFeedbackArray != null) {

                                for(int i = 0; i<openFeedbackArray.size();i++) {

                                    // The open list gets a header only when no retail header was
                                    // added earlier in this group.
                                    if(i == 0 && !addHeader){
                                        final FeedbackRowView feedbackRow = new FeedbackRowView(this);
                                        feedbackRow.setContent(openFeedbackArray.get(i).bankId, openFeedbackArray.get(i).bankName, openFeedbackArray.get(i).itemId, 0);
                                        sitesTable.addView(feedbackRow);

                                        addHeader = true;
                                    }

                                    FeedbackItemView itemView = createItemView(openFeedbackArray.get(i), i, bySite);
                                    itemView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // Dialog appears while loading the page
                                            navigationDialog = ProgressDialog.show(ServiceLevel2AllSitesActivity.this, "",
                                                    LocalizationUtils.getTranslatedString(ServiceLevel2AllSitesActivity.this, "login", "label_load"), true);

                                            // Same lookup as the retail handler, but into
                                            // openEntries, matching the list whose index was
                                            // stored.
                                            int tag_item_index = (Integer)v.getTag(R.id.tag_first);
                                            String tag_item_type = (String)v.getTag(R.id.tag_second);
                                            String tag_groupName = (String)v.getTag(R.id.tag_third);
                                            FeedbackEntity item = ((BankOfferGroup)offerGroups.get(tag_groupName))
                                                            .facilities.get(sl1Name).items
                                                            .get(tag_item_type)
                                                    .openEntries.get(tag_item_index);

                                            Navigator.getInstance().openFeedbackDetails(ServiceLevel2AllSitesActivity.this, sl1Name, item.bankId, tag_item_type, item.consumerFbId);

                                            navigationDialog.dismiss();
                                        }
                                    });
                                }
                            }
                        }

                        if(scheduled){
                            ArrayList<FeedbackEntity> scheduledFeedbackArray = currentGroup.items.get(key).closedEntries;

                            if (scheduledFeedbackArray != null) {

                                for(int i = 0; i<scheduledFeedbackArray.size();i++) {
                                    // Closed entries get a header only while no header has been
                                    // added in this group; this branch does not set addHeader
                                    // itself.
                                    if(i == 0 && !addHeader){
                                        final FeedbackRowView feedbackRow = new FeedbackRowView(this);
                                        feedbackRow.setContent(scheduledFeedbackArray.get(i).bankId, scheduledFeedbackArray.get(i).bankName, scheduledFeedbackArray.get(i).itemId, 0);
                                        sitesTable.addView(feedbackRow);
                                    }
                                    FeedbackItemView itemView = createItemView(scheduledFeedbackArray.get(i), i, bySite);
                                    itemView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // Dialog appears while loading the page
                                            navigationDialog = ProgressDialog.show(ServiceLevel2AllSitesActivity.this, "",
                                                    LocalizationUtils.getTranslatedString(ServiceLevel2AllSitesActivity.this, "login", "label_load"), true);

                                            int tag_item_index = (Integer)v.getTag(R.id.tag_first);
                                            String tag_item_type = (String)v.getTag(R.id.tag_second);
                                            String tag_groupName = (String)v.getTag(R.id.tag_third);
                                            FeedbackEntity item = ((BankOfferGroup)offerGroups.get(tag_groupName))
                                                            .facilities.get(sl1Name).items
                                                            .get(tag_item_type)
                                                    .closedEntries.get(tag_item_index);

                                            Navigator.getInstance().openFeedbackDetails(ServiceLevel2AllSitesActivity.this, sl1Name, item.bankId, tag_item_type, item.consumerFbId);

                                            navigationDialog.dismiss();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
        } else{
            // By touchpoint: only the product group for sl1Name is walked; loadContent and
            // onTabSelected both check it's present first.
            FeedbackItem currentGroup = (FeedbackItem)productGroupsMap.get(sl1Name);

            for (String key : currentGroup.items.keySet()) {

                ArrayList<FeedbackEntity> openFeedbackArray = currentGroup.items.get(key).openEntries;
                ArrayList<FeedbackEntity> openExpiredFeedbackArray = currentGroup.items.get(key).retailEntries;

                if(openActive){
                    if (openExpiredFeedbackArray != null) {

                        for(int i = 0; i<openExpiredFeedbackArray.size();i++) {

                            if(i == 0){
                                final FeedbackRowView feedbackRow = new FeedbackRowView(this);
                                // Mode 1 marks these headers as by-touchpoint, where the by-site
                                // headers use 0.
                                feedbackRow.setContent(openExpiredFeedbackArray.get(i).bankId, openExpiredFeedbackArray.get(i).bankName, openExpiredFeedbackArray.get(i).itemId, 1);
                                sitesTable.addView(feedbackRow);

                            }

                            FeedbackItemView itemView = createItemView(openExpiredFeedbackArray.get(i), i, bySite);
                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Dialog appears while loading the page
                                    navigationDialog = ProgressDialog.show(ServiceLevel2AllSitesActivity.this, "",
                                            LocalizationUtils.getTranslatedString(ServiceLevel2AllSitesActivity.this, "login", "label_load"), true);

                                    int tag_item_index = (Integer)v.getTag(R.id.tag_first);
                                    String tag_item_type = (String)v.getTag(R.id.tag_second);
                                    // No group tag is needed here: the item comes from the single
                                    // product group under sl1Name, via the item key and list
                                    // index.
                                    FeedbackEntity item = ((FeedbackItem)productGroupsMap.get(sl1Name))
                                            .items.get(tag_item_type)
                                            .retailEntries.get(tag_item_index);
                                    Navigator.getInstance().openFeedbackDetails(ServiceLevel2AllSitesActivity.this, sl1Name, item.bankId, tag_item_type, item.consumerFbId);
                                    navigationDialog.dismiss();
                                }
                            });
                        }
                    }

                    if (openFeedbackArray != null) {

                        for(int i = 0; i<openFeedbackArray.size();i++) {

                            // The open list gets a header only when there was no retail list for
                            // this key, so each key shows at most one header from these two lists.
                            if(i == 0 && (openExpiredFeedbackArray == null || openExpiredFeedbackArray.size() == 0)){
                                final FeedbackRowView feedbackRow = new FeedbackRowView(this);
                                feedbackRow.setContent(openFeedbackArray.get(i).bankId, openFeedbackArray.get(i).bankName, openFeedbackArray.get(i).itemId, 1);
                                sitesTable.addView(feedbackRow);
                            }

                            FeedbackItemView itemView = createItemView(openFeedbackArray.get(i), i, bySite);
                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Dialog appears while loading the page
                                    navigationDialog = ProgressDialog.show(ServiceLevel2AllSitesActivity.this, "",
                                            LocalizationUtils.getTranslatedString(ServiceLevel2AllSitesActivity.this, "login", "label_load"), true);

                                    int tag_item_index = (Integer)v.getTag(R.id.tag_first);
                                    String tag_item_type = (String)v.getTag(R.id.tag_second);
                                    FeedbackEntity item = ((FeedbackItem)productGroupsMap.get(sl1Name))
                                            .items.get(tag_item_type)
                                            .openEntries.get(tag_item_index);

                                    Navigator.getInstance().openFeedbackDetails(ServiceLevel2AllSitesActivity.this, sl1Name, item.bankId, tag_item_type, item.consumerFbId);
                                    navigationDialog.dismiss();
                                }
                            });
                        }
                    }
                }

                if(scheduled){
                    ArrayList<FeedbackEntity> scheduledFeedbackArray = currentGroup.items.get(key).closedEntries;

                    if (scheduledFeedbackArray != null) {

                        for(int i = 0; i<scheduledFeedbackArray.size();i++) {
                            // When there are no open entries for this key, the first closed entry
                            // starts with a header.
                            if((currentGroup.items.get(key).closedEntries != null || currentGroup.items.get(key).closedEntries.size() >= 0) &&
                                    (currentGroup.items.get(key).openEntries == null || currentGroup.items.get(key).openEntries.size() == 0)){
                                if(i == 0){
                                    final FeedbackRowView feedbackRow = new FeedbackRowView(this);
                                    feedbackRow.setContent(scheduledFeedbackArray.get(i).bankId, scheduledFeedbackArray.get(i).bankName, scheduledFeedbackArray.get(i).itemId, 1);
                                    sitesTable.addView(feedbackRow);
                                }
                            } else if(currentGroup.items.get(key).openEntries != null && currentGroup.items.get(key).openEntries.size() != 0){
                                // With open entries present, a header is added only when they were
                                // not listed, i.e. status 1; with the default status they are
                                // already under a header.
                                boolean addHeader = openActive && scheduled ? true : false;

                                if(!addHeader){
                                    if(i == 0){
                                        final FeedbackRowView feedbackRow = new FeedbackRowView(this);
                                        feedbackRow.setContent(scheduledFeedbackArray.get(i).bankId, scheduledFeedbackArray.get(i).bankName, scheduledFeedbackArray.get(i).itemId, 1);
                                        sitesTable.addView(feedbackRow);
                                    }
                                }
                            }
                            FeedbackItemView itemView = createItemView(scheduledFeedbackArray.get(i), i, bySite);
                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Dialog appears while loading the page
                                    navigationDialog = ProgressDialog.show(ServiceLevel2AllSitesActivity.this, "",
                                            LocalizationUtils.getTranslatedString(ServiceLevel2AllSitesActivity.this, "login", "label_load"), true);

                                    int tag_item_index = (Integer)v.getTag(R.id.tag_first);
                                    String tag_item_type = (String)v.getTag(R.id.tag_second);
                                    FeedbackEntity item = ((FeedbackItem)productGroupsMap.get(sl1Name))
                                            .items.get(tag_item_type)
                                            .closedEntries.get(tag_item_index);
                                    Navigator.getInstance().openFeedbackDetails(ServiceLevel2AllSitesActivity.this, sl1Name, item.bankId, tag_item_type, item.consumerFbId);
                                    navigationDialog.dismiss();
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Shown in place of the table when the product groups have no entry for sl1Name.
     */
    private void showNoFeedbackMessage(){
        TextView text = new TextView(this);
        text = new ViewFinder2(this).wrapTextView(text);
        text.setTextColor(getResources().getColor(R.color.changRequestGrey));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are given in dp and converted to pixels, truncated by the cast; at density 2.0,
        // 10 dp becomes 20 px left and right, and 12 dp becomes 24 px top and bottom.
        layoutParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
        text.setLayoutParams(layoutParams);
        text.setVisibility(View.VISIBLE);

        // The message text comes from the localized "no_open_feedback" string.
        text.setText(LocalizationUtils.getOthersString(this, "no_open_feedback"));

        listContainer.addView(text);
    }

    /**
     * Builds one row for an entry, stores the tags the click handlers read, and appends it to
     * sitesTable, so callers must not add it again.
     */
    FeedbackItemView createItemView(FeedbackEntity currentPendingFeedback, int index, boolean bySite) {
        FeedbackItemView currentFeedbackView = new FeedbackItemView(this);

        if(bySite){
            currentFeedbackView.bind(currentPendingFeedback, 0);
            // The group tag is set only in by-site mode, where the handler needs it to find the
            // offer group; by-touchpoint handlers don't read it.
            currentFeedbackView.contentLayout.setTag(R.id.tag_third, currentPendingFeedback.bankId);
        } else{
            currentFeedbackView.bind(currentPendingFeedback, 1);
        }
        currentFeedbackView.contentLayout.setTag(R.id.tag_first, index);
        // The item id is stored as a string because the handlers use it as a key into the items
        // map, so that map must be keyed by the entity's itemId.
        currentFeedbackView.contentLayout.setTag(R.id.tag_second, currentPendingFeedback.itemId+"");
        sitesTable.addView(currentFeedbackView);
        return currentFeedbackView;
    }
}
