/*
 * Shows a screen of customer feedback counts grouped by category, either for one site
 * (retrieveMode 2) or for all sites (retrieveMode 3), read from the shared CustomerOfferModel.
 * onCreate registers permitted site names, binds views and fills three TableLayouts (open, closed,
 * all), and the tab bar swaps which table sits in listLayout. A date-range spinner change runs
 * this activity as a Runnable on a new thread, which re-queries the model and rebuilds the tables
 * on the UI thread. The initialLoad flag is shared between the spinner callback, run() and
 * onResume so that selections made by the code itself do not start another reload.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.customerFeedback.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import app.feedback.model.BankOfferGroup;
import app.feedback.model.FeedbackItem;

import app.navigation.BaseActivity;
import app.navigation.Navigator;

import app.offers.CustomerOfferModel;
import app.model3.KeyValue;
import app.model2.Record;
import app.core.AppState;
import app.config.PreferenceStore;
import app.config2.LocalizationUtils;
import app.cache.PageCacheManager;
import app.tasks.ResendTask;
import app.views.FeedbackRowView;
import app.ui.TabSelectionListener;
import app.permissions.PermissionManager;
import app.widgets.WrappingSpinnerAdapter;
import app.views.ViewFinder2;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.tabBar.TabBarLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@Instrumented
public class ServiceLevel1Activity extends BaseActivity implements TabSelectionListener, Runnable {

    /**
     * Shown while a reload or navigation runs, and dismissed from the UI-thread blocks of run()
     * and onResume, so it always holds the most recently shown dialog.
     */
    ProgressDialog progressDialog;
    private ServiceLevel1Activity thisActivity;
    private String selectedSiteKey;
    private LinearLayout listLayout;
    private TableLayout openedTable;
    private TableLayout closedTable;
    private TableLayout allTable;
    private TabBarLayout tabBarLayout;
    private View selectedTab;
    private BankOfferGroup selectedSite;
    /**
     * Feedback items with at least one closed entry, rebuilt on each populate pass; openItems
     * below does the same for open entries.
     */
    private ArrayList closedItems;
    private ArrayList openItems;
    private TextView emptyView;
    /**
     * KeyValue entries for the spinner, in the same order as its positions, so position i in the
     * spinner maps to dateRanges.get(i).
     */
    private ArrayList dateRanges;
    private KeyValue selectedDateRange;
    private Spinner dateSpinner;
    /**
     * True from onCreate until the spinner's first selection callback, and set to true again
     * before code-driven spinner selections, so that onItemSelected ignores them instead of
     * starting a reload.
     */
    private boolean initialLoad;
    private ImageView datePickerButton;
    /**
     * Sums of feedback entries, not of rows: a category with 3 open entries adds 3 to openCount.
     * Both feed the tab titles and the empty-tab checks.
     */
    private int openCount = 0;
    private int closeCount = 0;


    @Override
    public void onSessionStateChanged(boolean success) {
        // Once the session check fails the screen closes; on success only the base class handling
        // runs.
        super.onSessionStateChanged(success);

        if (!success) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must be set before bindViews attaches the spinner listener and loadDateRanges calls
        // setSelection(0), so the first selection callback is swallowed.
        initialLoad = true;

        setContentView(R.layout.service_level_1_activity);

        // Runs before initData because the single-site title reads bankNames, which this step
        // fills.
        collectMenuItems();

        bindViews();

        initData();
    }

    @Override
    protected void initData() {
        super.initData();

        //get data from the intent & load information
        selectedSiteKey = getIntent().getStringExtra("selectedSiteKey");
        // Tables are filled before the tab titles are set and before the first tab is selected,
        // since both read openCount and closeCount, which the populate pass computes.
        loadSiteItems();
        loadDateRanges();

        //inject data into the views
        updateTabTitles();

        //select the first tab by default
        this.onTabSelected(tabBarLayout.getFirstTab());

        //add layout title
        if (CustomerOfferModel.getInstanceWithContext(thisActivity).retrieveMode == 2) {
            // bankNames maps a site title to its category, filled in collectMenuItems, so the
            // header shows that value for selectedSiteKey in upper case.
            titleBar.headerText.setText(((String) CustomerOfferModel.getInstanceWithContext(thisActivity).bankNames.get(selectedSiteKey)).toUpperCase());
        } else if (CustomerOfferModel.getInstanceWithContext(thisActivity).retrieveMode == 3) {
            titleBar.headerText.setText(LocalizationUtils.getOthersString(this, "feedback_all_sites").toUpperCase());
        }//end if
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.backImageButtonId) {
            onBackPressed();
        } else if (view.getId() == R.id.homeButtonId) {
            // Home navigation is posted to the UI thread queue, while finish() below runs straight
            // away in this click.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Navigator.getInstance().openHomeScreen(ServiceLevel1Activity.this);
                    ServiceLevel1Activity.this.overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
                }
            });
            this.finish();
        } else if (view.getId() == R.id.sl1_Date_ListPicker) {
            // The image button only forwards its click, so the spinner's own drop-down opens.
            dateSpinner.performClick();
        } else if (AppState.submissionStatusBar != null && (view.getId() == AppState.submissionStatusBar.getResendImageButton().getId() || view.getId() == AppState.submissionStatusBar.getId()) && AppState.isLoggedIn) {
            ResendTask resendTask = new ResendTask(this);
            PageCacheManager offlineDataManager = PageCacheManager.getInstance(this);
            // The task runs asynchronously with the stats gathered from every site in
            // AppState.siteArray as its input.
            AsyncTaskInstrumentation.execute(resendTask, offlineDataManager.collectStats(AppState.siteArray));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Either check alone closes the screen; the code below still runs in this call.
        if (!AppState.isLoggedIn || PreferenceStore.getInstance().isLoggedOut(this)) {
            finish();
        }
        PageCacheManager.getInstance(this).setListener(this);
        // AppState.submissionStatusBar is a static slot shared by screens, so each resume points
        // it at this screen's bar and attaches this activity as its resend listener.
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        if(AppState.submissionStatusBar!=null)
            AppState.submissionStatusBar.attachResendListener(this);

        // Rebuilds when periodType in the model no longer matches the key of the selected range.
        // Example: range key "1" is selected and the model holds periodType 2, so 2 is used as the
        // new spinner position and dateRanges index. This relies on each range key being equal to
        // its position in dateRanges.
        if(!initialLoad && Integer.parseInt(selectedDateRange.key)!=CustomerOfferModel.getInstanceWithContext(this).periodType){

            //show loader
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = ProgressDialog.show(getThisActivity(ServiceLevel1Activity.this), "", LocalizationUtils.getTranslatedString(getThisActivity(ServiceLevel1Activity.this), "login", "label_load"), true);

                //set the selected date from date range list
                getDateSpinner(ServiceLevel1Activity.this).setSelection(CustomerOfferModel.getInstanceWithContext(getThisActivity(ServiceLevel1Activity.this)).periodType);
                // The spinner's setSelection above triggers onItemSelected later, so
                // setInitialLoad(true) at the end of this block makes that callback skip the
                // reload and then clear the flag.
                setSelectedDateRange(ServiceLevel1Activity.this, (KeyValue) getDateRanges(ServiceLevel1Activity.this).get(CustomerOfferModel.getInstanceWithContext(getThisActivity(ServiceLevel1Activity.this)).periodType));

                //clear table information
                    getOpenedTable(ServiceLevel1Activity.this).removeAllViews();
                    getClosedTable(ServiceLevel1Activity.this).removeAllViews();
                    getAllTable(ServiceLevel1Activity.this).removeAllViews();
                    getListLayout(ServiceLevel1Activity.this).removeAllViews();

                    // Counts are zeroed before the reload because the populate methods add to
                    // them.
                    setCloseCount(ServiceLevel1Activity.this,0);
                    setOpenCount(ServiceLevel1Activity.this,0);

                    //re-load site items
                    reloadSiteItems(ServiceLevel1Activity.this);
                    refreshTabTitles(ServiceLevel1Activity.this);
                    // Re-applying the tab that was showing before puts the refreshed table or the
                    // empty message back into listLayout.
                    onTabSelected(getSelectedTab(ServiceLevel1Activity.this));
                    progressDialog.dismiss();
                    setInitialLoad(ServiceLevel1Activity.this,true);
                    }//end run
            });
        }//end if
    }

    /**
     * When a tab has been selected.
     *
     * @param tabView The tab view which is clicked.
     */
    @Override
    public void onTabSelected(View tabView) {

        // Kept so that clicks on rows can pass the tab's tag to the level-2 screen, and so that
        // reloads can show the same tab again.
        selectedTab = tabView;
        if (tabView.getId() == tabBarLayout.getFirstTab().getId()) {
            listLayout.removeAllViews();
            // Each branch empties listLayout first, so exactly one table or one empty message is
            // shown. The all tab is treated as empty only when both counts are zero.
            if (openCount == 0) {
                showEmptyMessage();
            }else{
                listLayout.addView(openedTable);
            }//end if

        } else if (tabView.getId() == tabBarLayout.getSecondTab().getId()) {
            listLayout.removeAllViews();
            if (closeCount == 0) {
                showEmptyMessage();
            }else{
                listLayout.addView(closedTable);
            }//end if

        } else if (tabView.getId() == tabBarLayout.getThirdTab().getId()) {
            listLayout.removeAllViews();
            if (closeCount == 0 && openCount == 0) {
                showEmptyMessage();
            }else{
                listLayout.addView(allTable);
            }//end if
        }//end if
    }

    /**
     * Show a message to the user if the list is empty.
     */
    private void showEmptyMessage() {
        // A new TextView is built on each call. The caller has already emptied listLayout, so only
        // one of them is ever attached.
        emptyView = new TextView(this);
        final ViewFinder2 vf = new ViewFinder2(this);
        emptyView = vf.wrapTextView(emptyView);

        emptyView.setTextColor(getResources().getColor(R.color.changRequestGrey));
        // 13sp, so the text follows the user's font scale.
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

        LinearLayout.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are 10dp left and right and 12dp top and bottom, converted to pixels for the
        // screen density and then truncated. At density 2.0 this gives 20px and 24px.
        params.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
        emptyView.setLayoutParams(params);
        emptyView.setVisibility(View.VISIBLE);
        // The same localized text is used for every tab that has no entries.
        emptyView.setText(LocalizationUtils.getOthersString(this, "no_open_feedback"));

        listLayout.addView(emptyView);
    }

    /**
     * Bind the views to the code.
     */
    private void bindViews() {
        this.titleBar = (TitleBarLayout) findViewById(R.id.SL1ListHeaderId);
        titleBar.homeButton.setOnClickListener(this);
        titleBar.backButton.setOnClickListener(this);
        // Takes the status bar for this layout into the shared static slot before onResume does so
        // again.
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        // Kept as a field so that anonymous classes and the static helpers below can use the
        // activity as a Context.
        thisActivity = this;
        this.tabBarLayout = (TabBarLayout) findViewById(R.id.sl1_list_HeaderMenuHeader);
        this.tabBarLayout.setTabBarLayoutListener(this);

        this.listLayout = (LinearLayout) findViewById(R.id.sl1_list_items);

        // The three tables are built in code and never placed in the layout file. onTabSelected
        // attaches one of them to listLayout at a time.
        openedTable = new TableLayout(this);
        closedTable = new TableLayout(this);
        allTable = new TableLayout(this);

        dateSpinner = (Spinner)findViewById(R.id.sl1_Date_List);
        datePickerButton = (ImageView)findViewById(R.id.sl1_Date_ListPicker);
        datePickerButton.setOnClickListener(this);

        //set listeners for date list
        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // A selection made by the user sets the chosen range, shows the loader and runs
                // run() on a new background thread. Any selection made while initialLoad is true
                // is ignored.
                if(!isInitialLoad(ServiceLevel1Activity.this)){
                    setSelectedDateRange(ServiceLevel1Activity.this,(KeyValue)getDateRanges(ServiceLevel1Activity.this).get(position));
                    progressDialog = ProgressDialog.show(getThisActivity(ServiceLevel1Activity.this), "", LocalizationUtils.getTranslatedString(getThisActivity(ServiceLevel1Activity.this), "login", "label_load"), true);
                    new Thread(getThisActivity(ServiceLevel1Activity.this)).start();
                }//end if

                // Runs after every callback, so only the first callback after initialLoad was set
                // is swallowed.
                setInitialLoad(ServiceLevel1Activity.this,false);
            }

            @Override
            public void onNothingSelected(AdapterView view) {

            }
        });
    }

    /**
     * Register the names of the sites that have the customer feedback permission.
     */
    private void collectMenuItems() {
        // Only sites whose rights carry the flag are registered. The local list itself is not read
        // after this loop.
        List<Record> sites = new ArrayList<>();

        for (Record site : AppState.nearbySites) {
            //customer feedback permission flag
            if ((PermissionManager.getInstance(this).getSiteRights(site.getTitle()).position & 0x100000) == 1048576) {
                sites.add(site);
                CustomerOfferModel.getInstance().bankNames.put(site.getTitle(), site.getCategory());
            }//end if
        }//end for
    }//end collectMenuItems

    /**
     * Populate all of the feedback for all sites to the view.
     */
    private void populateAllSites() {
        // Starts the lists and both counts from empty, unlike populateSiteFeedback, which leaves
        // the count reset to its callers.
        openItems = new ArrayList();
        closedItems = new ArrayList();
        openCount = 0;
        closeCount = 0;

        // Every product group gives one row in allTable, plus one row in openedTable if it has
        // open entries and one row in closedTable if it has closed ones. Example: groups with 3
        // open/0 closed and 1 open/2 closed give open rows 2, closed rows 1, all rows 2, openCount
        // 4 and closeCount 2.
        for (String key : (Set<String>) CustomerOfferModel.getInstanceWithContext(thisActivity).productGroups.keySet()) {
            final FeedbackItem item = (FeedbackItem) CustomerOfferModel.getInstanceWithContext(thisActivity).productGroups.get(key);
            //Populate open items to the view
            if (item.openCount > 0) {
                openItems.add(item);
                FeedbackRowView rowView = new FeedbackRowView(this);

                LinearLayout listLayout = (LinearLayout) rowView.findViewById(R.id.cFListLayoutId);

                //set the category from language conf & bind data
                String category = LocalizationUtils.getConfigValue(this, "values", item.facilityId);

                rowView.clear();
                // The third argument to bind is 0 for the open table, 1 for the closed table and 2
                // for the all table, each with the matching count.
                rowView.bind(category, item.openCount, 0);
                // The click handler reads the facilityId back from this tag and passes it as the
                // category to the all-sites level-2 screen.
                listLayout.setTag(item.facilityId);

                openedTable.addView(rowView);
                listLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAllSitesFeedback(v.getTag() + "");
                    }
                });
                openCount += item.openCount;
            }//end if

            //Populate closed items to the view
            if (item.closedCount > 0) {
                closedItems.add(item);
                FeedbackRowView rowView = new FeedbackRowView(this);

                //set the category from language conf & bind data
                String category = LocalizationUtils.getConfigValue(this, "values", item.facilityId);

                rowView.clear();
                rowView.bind(category, item.closedCount, 1);

                LinearLayout listLayout = (LinearLayout) rowView.findViewById(R.id.cFListLayoutId);
                listLayout.setTag(item.facilityId);
                listLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAllSitesFeedback(v.getTag() + "");
                    }
                });

                closedTable.addView(rowView);
                closeCount += item.closedCount;
            }//end if

            //add to all items
            FeedbackRowView rowView = new FeedbackRowView(this);
            //set the category from language conf & bind data
            String category = LocalizationUtils.getConfigValue(this, "values", item.facilityId);

            rowView.clear();
            rowView.bind(category, item.openCount + item.closedCount, 2);
            LinearLayout listLayout = (LinearLayout) rowView.findViewById(R.id.cFListLayoutId);
            listLayout.setTag(item.facilityId);
            listLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAllSitesFeedback(v.getTag() + "");
                }
            });
            allTable.addView(rowView);
        }//end for
    }

    /**
     * Populate feedbacks for selected site only.
     */
    private void populateSiteFeedback() {
        openItems = new ArrayList();
        closedItems = new ArrayList();

        // Works like populateAllSites over the selected site's facilities. Here the tag is the map
        // key, and the click looks the facility up again by that key to pass its facilityId.
        for (String key : selectedSite.facilities.keySet()) {
            if (selectedSite.facilities.get(key).openCount > 0) {
                openItems.add(selectedSite.facilities.get(key));
                FeedbackRowView rowView = new FeedbackRowView(this);
                LinearLayout listLayout = (LinearLayout) rowView.findViewById(R.id.cFListLayoutId);

                //set the category from lang conf & bind data
                String category = LocalizationUtils.getConfigValue(this, "values", selectedSite.facilities.get(key).facilityId);
                rowView.clear();
                rowView.bind(category, selectedSite.facilities.get(key).openCount, 0);
                listLayout.setTag(key);

                openedTable.addView(rowView);

                listLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSiteFeedback(selectedSite.facilities.get(v.getTag() + "").facilityId);
                    }
                });
                // Adds to the existing counts, so callers zero openCount and closeCount before a
                // reload. On the first load they still hold their initial 0.
                openCount += selectedSite.facilities.get(key).openCount;
            }//end if

            if (selectedSite.facilities.get(key).closedCount > 0) {
                closedItems.add(selectedSite.facilities.get(key));
                FeedbackRowView rowView = new FeedbackRowView(this);

                //set the category from lang conf & bind data
                String category = LocalizationUtils.getConfigValue(this, "values", selectedSite.facilities.get(key).facilityId);

                rowView.bind(category, selectedSite.facilities.get(key).closedCount, 1);

                LinearLayout listLayout = (LinearLayout) rowView.findViewById(R.id.cFListLayoutId);
                listLayout.setTag(key);
                listLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSiteFeedback(selectedSite.facilities.get(v.getTag() + "").facilityId);
                    }
                });

                closedTable.addView(rowView);
                closeCount += selectedSite.facilities.get(key).closedCount;
            }//end if

            //add to all items
            FeedbackRowView rowView = new FeedbackRowView(this);

            //set the category from lang conf & bind data
            String category = LocalizationUtils.getConfigValue(this, "values", selectedSite.facilities.get(key).facilityId);

            rowView.clear();
            rowView.bind(category, selectedSite.facilities.get(key).openCount + selectedSite.facilities.get(key).closedCount, 2);

            LinearLayout listLayout = (LinearLayout) rowView.findViewById(R.id.cFListLayoutId);
            listLayout.setTag(key);
            listLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSiteFeedback(selectedSite.facilities.get(v.getTag() + "").facilityId);
                }//end on click
            });

            allTable.addView(rowView);
        }//end for
    }

    private void loadSiteItems() {
        if (CustomerOfferModel.getInstanceWithContext(thisActivity).retrieveMode == 2) {
            // Nothing is populated when the site key has no group or the group has no facilities,
            // so both counts stay 0 and every tab shows the empty message.
            selectedSite = (BankOfferGroup) CustomerOfferModel.getInstanceWithContext(thisActivity).pendingOffers.get(selectedSiteKey);

            if (selectedSite != null && selectedSite.facilities != null) {
                populateSiteFeedback();
            }
        } else if (CustomerOfferModel.getInstanceWithContext(thisActivity).retrieveMode == 3) {
            //load all site feedbacks to the view
            populateAllSites();
        }
    }

    /**
     * Open service level 2 for a feedback category of the selected site.
     *
     * @param title The feedback category.
     */
    public void openSiteFeedback(String title) {


        // The dialog is dismissed right after the navigation call returns, in the same UI-thread
        // step.
        progressDialog = ProgressDialog.show(thisActivity, "", LocalizationUtils.getTranslatedString(thisActivity, "login", "label_load"), true);

        System.out.println("Selected index" + selectedTab.getTag());
        // The tab tag (0, 1 or 3, set in updateTabTitles) is passed on as the selected index,
        // along with the category and the site key.
        Navigator.getInstance().openServiceLevel2(this.thisActivity, title, selectedSiteKey, (Integer) selectedTab.getTag());
        progressDialog.dismiss();
    }

    /**
     * Open service level 2 for all site feedbacks.
     *
     * @param title The feedback category.
     */
    public void openAllSitesFeedback(String title) {
        progressDialog = ProgressDialog.show(thisActivity, "", LocalizationUtils.getTranslatedString(thisActivity, "login", "label_load"), true);
        // Same as openSiteFeedback, but without a site key, for the all-sites view.
        Navigator.getInstance().openServiceLevel2AllSites(this.thisActivity, title, (Integer) selectedTab.getTag());
        progressDialog.dismiss();
    }

    /**
     * Update the titles of tabs with corresponding number of feedbacks.
     */
    private void updateTabTitles() {

        //set values to the tabs
        tabBarLayout.getFirstTab().setText(LocalizationUtils.getOthersString(this, "opens") + " (" + openCount + ")");
        // These tags are what the level-2 screens receive as the tab index. The third tab carries
        // 3, not 2.
        tabBarLayout.getFirstTab().setTag(0);
        tabBarLayout.getSecondTab().setText(LocalizationUtils.getOthersString(this, "closes") + " (" + closeCount + ")");
        tabBarLayout.getSecondTab().setTag(1);
        tabBarLayout.getThirdTab().setText(LocalizationUtils.getOthersString(this, "label_all") + " (" + (openCount + closeCount) + ")");
        tabBarLayout.getThirdTab().setTag(3);

        tabBarLayout.getFirstTab().setSelected(true);
    }

    /**
     * Load the date ranges into the date list.
     */
    private void loadDateRanges() {
        // Ranges come from the localized config under that key. Each entry's value becomes spinner
        // text, and its key is parsed as the period type in run().
        this.dateRanges = CustomerOfferModel.getInstance().parseMerchants(this, "customer_feedback_date_range");

        if (dateRanges.size() > 0) {

            String[] ranges = new String[dateRanges.size()];

            for (int i = 0; i < dateRanges.size(); i++) {
                ranges[i] = ((KeyValue) dateRanges.get(i)).value;
            }

            ArrayAdapter adapter = new WrappingSpinnerAdapter(this, R.layout.spinner_with_wrapping, ranges);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_with_wrapping);
            dateSpinner.setAdapter(adapter);
        }//end if

        // Position 0 is selected and mirrored into selectedDateRange without a reload, because
        // initialLoad is still true when the listener fires.
        dateSpinner.setSelection(0);
        selectedDateRange = (KeyValue)dateRanges.get(0);
    }

    /**
     * Reload the feedback for the selected date range in the background.
     */
    @Override
    public void run() {
        // Runs on the background thread started from the spinner listener, and calls the blocking
        // retrieve() off the UI thread.
        if (!initialLoad) {
            CustomerOfferModel offerModel = CustomerOfferModel.getInstanceWithContext(this);
            // Saved so that a failed retrieve can put the model and spinner back to the range
            // whose data is still displayed.
            final int previousPeriodType = offerModel.periodType;
            offerModel.periodType = Integer.parseInt(selectedDateRange.key);
            offerModel.initialized = true;
            if (CustomerOfferModel.getInstanceWithContext(thisActivity).retrieveMode == 2) {

                // Request flag 2 asks for the single-site data and 3 for all sites, matching
                // retrieveMode.
                offerModel.requestFlag = 2;
            } else {
                offerModel.requestFlag = 3;
            }//end if
            try {
                offerModel.retrieve();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        //clear existing items
                        getOpenedTable(ServiceLevel1Activity.this).removeAllViews();
                        getClosedTable(ServiceLevel1Activity.this).removeAllViews();
                        getAllTable(ServiceLevel1Activity.this).removeAllViews();
                        getListLayout(ServiceLevel1Activity.this).removeAllViews();

                        setCloseCount(ServiceLevel1Activity.this,0);
                        setOpenCount(ServiceLevel1Activity.this,0);

                        //re-load site items
                        reloadSiteItems(ServiceLevel1Activity.this);
                        refreshTabTitles(ServiceLevel1Activity.this);
                        onTabSelected(getSelectedTab(ServiceLevel1Activity.this));
                        progressDialog.dismiss();
                    }//end run
                });
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the loader is closed and the previous range is restored in the model
                // and the spinner, so both match the old tables and counts, which stay as they were.
                offerModel.periodType = previousPeriodType;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // Swallows the onItemSelected callback caused by restoring the selection.
                        setInitialLoad(ServiceLevel1Activity.this,true);
                        // The previous period type is used as the spinner position and dateRanges
                        // index, the same key-equals-position rule that onResume relies on.
                        getDateSpinner(ServiceLevel1Activity.this).setSelection(previousPeriodType);
                        setSelectedDateRange(ServiceLevel1Activity.this, (KeyValue) getDateRanges(ServiceLevel1Activity.this).get(previousPeriodType));
                    }//end run
                });
            }//end catch
        }//end if

        // Written from the background thread once a reload attempt has been made, so later spinner
        // changes start new reloads.
        initialLoad = false;
    }

    /**
     * These static accessors let the anonymous listeners and Runnables read and write the
     * activity's private state through an explicit instance.
     */
    static void setInitialLoad(ServiceLevel1Activity instance,boolean initialLoad) {
        instance.initialLoad = initialLoad;
    }

    static void setCloseCount(ServiceLevel1Activity instance,int closeCount) {
        instance.closeCount = closeCount;
    }

    static void setOpenCount(ServiceLevel1Activity instance,int openCount) {
        instance.openCount = openCount;
    }

    static void setSelectedDateRange(ServiceLevel1Activity instance,KeyValue keyValue) {
        instance.selectedDateRange = keyValue;
    }

    static void reloadSiteItems(ServiceLevel1Activity instance) {
        instance.loadSiteItems();
    }

    static void refreshTabTitles(ServiceLevel1Activity instance) {
        instance.updateTabTitles();
    }

    static TableLayout getOpenedTable(ServiceLevel1Activity instance) {
        return instance.openedTable;
    }

    static TableLayout getClosedTable(ServiceLevel1Activity instance) {
        return instance.closedTable;
    }

    static TableLayout getAllTable(ServiceLevel1Activity instance) {
        return instance.allTable;
    }

    static LinearLayout getListLayout(ServiceLevel1Activity instance) {
        return instance.listLayout;
    }

    static BankOfferGroup getSelectedSite(ServiceLevel1Activity instance) {
        return instance.selectedSite;
    }

    static boolean isInitialLoad(ServiceLevel1Activity instance) {
        return instance.initialLoad;
    }

    static Spinner getDateSpinner(ServiceLevel1Activity instance) {
        return instance.dateSpinner;
    }

    static ArrayList getDateRanges(ServiceLevel1Activity instance) {
        return instance.dateRanges;
    }

    static ServiceLevel1Activity getThisActivity(ServiceLevel1Activity instance) {
        return instance.thisActivity;
    }

    static View getSelectedTab(ServiceLevel1Activity thisActivity) {
        return thisActivity.selectedTab;
    }
}
