/*
 * Shows one site's customer feedback for a single category across Open, Closed and All tabs, and
 * reloads it when another date range is picked. onCreate builds the views and reads the category,
 * site key and starting tab from the intent. loadContent then finds the site's data in the shared
 * offer model, and populateTables turns each group into header and item rows in three detached
 * tables. onTabSelected puts one table, or an empty message, into the list container. A spinner
 * choice runs this activity on a new thread, which retrieves data for the new period and rebuilds
 * the tables on the UI thread.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.customerFeedback.activities.sl2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import app.feedback.model.BankOfferGroup;
import app.feedback.model.FeedbackEntity;
import app.feedback.model.FeedbackItem;
import app.feedback.model.FeedbackGroup;

import app.navigation.BaseActivity;
import app.navigation.Navigator;

import app.config2.LocalizationUtils;
import app.core.AppState;
import app.offers.CustomerOfferModel;
import app.cache.PageCacheManager;
import app.model3.KeyValue;

import app.tasks.ResendTask;
import feedback.view.FeedbackItemView;
import feedback.view.FeedbackRowView;
import app.views.ViewFinder2;
import app.widgets.WrappingSpinnerAdapter;
import app.ui.TabSelectionListener;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.tabBar.TabBarLayout;

import java.util.ArrayList;
import java.util.Iterator;

@Instrumented
public class ServiceLevel2Activity extends BaseActivity implements Runnable, TabSelectionListener {

    /**
     * Tab strip whose first, second and third tabs act as Open, Closed and All; updateTabLabels,
     * onTabSelected and initialStatus all rely on that order.
     */
    private TabBarLayout tabBar;

    /**
     * Last tab passed to onTabSelected; run reuses it after a reload so the user stays on the same
     * tab.
     */
    private View selectedTab;
    /**
     * Its entries are built in the same order as dateRanges, so one position indexes both.
     */
    private Spinner dateFilterSpinner;
    private ImageView datePickerButton;

    private TextView emptyMessageView;

    /**
     * Holds one of the three tables or the empty message at a time.
     */
    private LinearLayout listContainer;

    /**
     * The three tables are created in initViews but not placed in the layout; onTabSelected
     * attaches one. Every item gets a separate view in the All table and in its own status table,
     * because an Android view can have only one parent.
     */
    private TableLayout allItemsTable;
    private TableLayout openItemsTable;
    private TableLayout closedItemsTable;

    /**
     * Feedback for the current category, keyed by group. Click handlers look entries up here by
     * group key and list position, so it must stay in step with the rows built from it.
     */
    private FeedbackItem siteData;

    /**
     * Range picked in the spinner; run parses its key as the new period type.
     */
    private KeyValue selectedDateRange;
    /**
     * KeyValue entries from the model, in spinner order; the value is the label shown and the key
     * is the period type.
     */
    private ArrayList dateRanges;
    /**
     * One dialog reference shared by the item click handlers and the reload; each caller dismisses
     * whichever dialog was last stored here.
     */
    private ProgressDialog progressDialog;

    // If busy would be to true, we will not launch any request
    private boolean busy;

    /**
     * Category name from the intent; used as the key into the site's facilities and passed on to
     * the details screen.
     */
    private String sl1Name;

    /**
     * Number of open rows plus retail rows, since both are shown on the first tab.
     */
    private int openCount;
    /**
     * Number of closed entries, shown on the second tab.
     */
    private int closedCount;
    /**
     * Chooses the starting tab: 1 opens the second tab, 3 the third, anything else the first.
     */
    private int initialStatus;
    /**
     * Key of this site in the model's pending offers map.
     */
    private String siteKey;

    /**
     * Parse data from model into the UI tables
     */
    private void populateTables() {
        // Counts are reset here, but rows are only appended, so callers must clear the tables
        // first, as run does, or rows would be duplicated.
        openCount = 0;
        closedCount = 0;
        // Populate the open, closed and all tables group by group
        Iterator iterator = siteData.items.keySet().iterator();
        while (iterator.hasNext()) {

            // The group key; each item view later stores its entity's itemId as a tag and uses it
            // as this key to find the entity again.
            String key = (String) iterator.next();
            ArrayList openItems = siteData.items.get(key).openEntries;
            ArrayList retailItems = siteData.items.get(key).retailEntries;
            // Retail entries come first in each group and go to the Open and All tables. A group
            // header, built from the first entry, is added only when that first entry has status
            // RETAIL; entries with any other status are skipped and not counted.
            if (retailItems != null) {
                for (int j = 0; j < retailItems.size(); j++) {
                    if (((FeedbackEntity) retailItems.get(j)).status.equalsIgnoreCase("RETAIL")) {
                        if (j == 0) {
                            // Two header rows are made, one per table, because one view cannot be
                            // added to two parents.
                            final FeedbackRowView rowView = new FeedbackRowView(this);
                            rowView.setContent(((FeedbackEntity) retailItems.get(j)).bankId, ((FeedbackEntity) retailItems.get(j)).bankName, ((FeedbackEntity) retailItems.get(j)).itemId, 1);
                            openItemsTable.addView(rowView);
                            final FeedbackRowView rowViewAll = new FeedbackRowView(this);
                            rowViewAll.setContent(((FeedbackEntity) retailItems.get(j)).bankId, ((FeedbackEntity) retailItems.get(j)).bankName, ((FeedbackEntity) retailItems.get(j)).itemId, 1);
                            allItemsTable.addView(rowViewAll);
                        }
                        // j is passed as the position so the click handler can find the entity
                        // again in retailEntries. For example, an entity at index 2 whose itemId
                        // is A is tagged 2 and "A", and a click reads retailEntries.get(2) from
                        // group "A".
                        addRetailItem((FeedbackEntity) retailItems.get(j), j);
                        openCount++;
                    }
                }
            }

            if (openItems != null) {
                for (int j = 0; j < openItems.size(); j++) {
                    if (((FeedbackEntity) openItems.get(j)).status.equalsIgnoreCase("open")) {
                        // The open header is skipped when the group has retail entries, because
                        // the retail block has already put a header for the group into both
                        // tables. For example, a group with 1 retail and 2 open entries gets one
                        // header and three item rows on the Open tab.
                        if (j == 0 && (retailItems == null || retailItems.size() == 0)) {
                            final FeedbackRowView rowView = new FeedbackRowView(this);
                            rowView.setContent(((FeedbackEntity) openItems.get(j)).bankId, ((FeedbackEntity) openItems.get(j)).bankName, ((FeedbackEntity) openItems.get(j)).itemId, 1);
                            openItemsTable.addView(rowView);
                            final FeedbackRowView rowViewAll = new FeedbackRowView(this);
                            rowViewAll.setContent(((FeedbackEntity) openItems.get(j)).bankId, ((FeedbackEntity) openItems.get(j)).bankName, ((FeedbackEntity) openItems.get(j)).itemId, 1);
                            allItemsTable.addView(rowViewAll);
                        }
                        addOpenItem((FeedbackEntity) openItems.get(j), j);
                        openCount++;
                    }
                }
            }
            // Closed entries go to the Closed table under their own header, and also to the All
            // table.
            ArrayList closedItems = siteData.items.get(key).closedEntries;
            if (closedItems != null) {
                for (int j = 0; j < closedItems.size(); j++) {
                    if (((FeedbackEntity) closedItems.get(j)).status.equalsIgnoreCase("closed")) {
                        if (j == 0) {
                            final FeedbackRowView rowView = new FeedbackRowView(this);
                            rowView.setContent(((FeedbackEntity) closedItems.get(j)).bankId, ((FeedbackEntity) closedItems.get(j)).bankName, ((FeedbackEntity) closedItems.get(j)).itemId, 1);
                            closedItemsTable.addView(rowView);
                            // Add the header to the All tab only when the group has no open items
                            if (openItems == null || openItems.size() == 0) {
                                final FeedbackRowView rowViewAll = new FeedbackRowView(this);
                                rowViewAll.setContent(((FeedbackEntity) closedItems.get(j)).bankId, ((FeedbackEntity) closedItems.get(j)).bankName, ((FeedbackEntity) closedItems.get(j)).itemId, 1);
                                allItemsTable.addView(rowViewAll);
                            }
                        }
                        // Counted separately so that the Closed tab label and its empty check use
                        // only closed entries.
                        addClosedItem((FeedbackEntity) closedItems.get(j), j);
                        closedCount++;
                    }
                }
            }
        }
    }

    /**
     * Show the item counts on the tabs
     */
    private void updateTabLabels() {
        // Each label is a localized word followed by the count in brackets. The third tab shows
        // the sum, so 5 open and 3 closed entries give (8).
        tabBar.getFirstTab().setText(LocalizationUtils.getOthersString(this, "opens") + " (" + openCount + ")");
        tabBar.getSecondTab().setText(LocalizationUtils.getOthersString(this, "closes") + " (" + closedCount + ")");
        tabBar.getThirdTab().setText(LocalizationUtils.getOthersString(this, "label_all") + " (" + (openCount + closedCount) + ")");
    }

    /**
     * Add a feedback entity to the results view
     *
     * @param newClosed feedback entity
     * @param nextId    position of the feedback entity in its list
     */
    private void addClosedItem(FeedbackEntity newClosed, int nextId) {
        // The same entity is bound into two separate views, one for the Closed table and one for
        // the All table.
        final FeedbackItemView itemView = new FeedbackItemView(this);
        itemView.bind(newClosed, 1);
        // The tags hold the position in closedEntries and the itemId as a string. The handler
        // finds the entity through these tags rather than through newClosed, so the lookup depends
        // on itemId matching the group key in siteData.items.
        itemView.contentLayout.setTag(R.id.tag_first, nextId);
        itemView.contentLayout.setTag(R.id.tag_second, "" + newClosed.itemId);
        final ServiceLevel2Activity screen = this;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown and dismissed within the same click, around the navigation
                // call.
                progressDialog = ProgressDialog.show(screen, "", LocalizationUtils.getTranslatedString(screen, "login", "label_load"), true);
                int sl3EntityId = (int) v.getTag(R.id.tag_first);
                String siteName = (String) v.getTag(R.id.tag_second);
                // Reads from the current siteData, so after a reload the click reaches whatever
                // entry now sits at that position in that group.
                FeedbackEntity site = siteData.items.get(siteName).closedEntries.get(sl3EntityId);
                // consumerFbId identifies the feedback for the details screen, together with the
                // category, site and group.
                Navigator.getInstance().openFeedbackDetails(screen, sl1Name, siteKey, siteName, site.consumerFbId);
                progressDialog.dismiss();
            }
        });

        closedItemsTable.addView(itemView);

        // Second copy for the All table, with the same tags and the same lookup.
        final FeedbackItemView itemViewAll = new FeedbackItemView(this);
        itemViewAll.bind(newClosed, 1);
        itemViewAll.contentLayout.setTag(R.id.tag_first, nextId);
        itemViewAll.contentLayout.setTag(R.id.tag_second, "" + newClosed.itemId);
        itemViewAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = ProgressDialog.show(screen, "", LocalizationUtils.getTranslatedString(screen, "login", "label_load"), true);
                int sl3EntityId = (int) v.getTag(R.id.tag_first);
                String siteName = (String) v.getTag(R.id.tag_second);
                FeedbackEntity site = siteData.items.get(siteName).closedEntries.get(sl3EntityId);
                Navigator.getInstance().openFeedbackDetails(screen, sl1Name, siteKey, siteName, site.consumerFbId);
                progressDialog.dismiss();
            }
        });
        allItemsTable.addView(itemViewAll);
    }

    /**
     * Add a feedback entity to the results view
     *
     * @param newOpen feedback entity
     * @param nextId  position of the feedback entity in its list
     */
    private void addOpenItem(FeedbackEntity newOpen, int nextId) {
        final FeedbackItemView itemView = new FeedbackItemView(this);
        itemView.bind(newOpen, 1);
        itemView.contentLayout.setTag(R.id.tag_first, nextId);
        itemView.contentLayout.setTag(R.id.tag_second, "" + newOpen.itemId);
        final ServiceLevel2Activity screen = this;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = ProgressDialog.show(screen, "", LocalizationUtils.getTranslatedString(screen, "login", "label_load"), true);
                int sl3EntityId = (int) v.getTag(R.id.tag_first);
                String siteName = (String) v.getTag(R.id.tag_second);
                // Looks in openEntries, the list whose index was stored in the tag.
                FeedbackEntity site = siteData.items.get(siteName).openEntries.get(sl3EntityId);
                Navigator.getInstance().openFeedbackDetails(screen, sl1Name, siteKey, siteName, site.consumerFbId);
                progressDialog.dismiss();
            }
        });
        // populateTables calls this only for entries with status open, so from there the check
        // always passes; the All copy below is added without any check.
        if (newOpen.status.equalsIgnoreCase("open"))
            openItemsTable.addView(itemView);

        final FeedbackItemView itemViewAll = new FeedbackItemView(this);
        itemViewAll.bind(newOpen, 1);
        itemViewAll.contentLayout.setTag(R.id.tag_first, nextId);
        itemViewAll.contentLayout.setTag(R.id.tag_second, "" + newOpen.itemId);
        itemViewAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = ProgressDialog.show(screen, "", LocalizationUtils.getTranslatedString(screen, "login", "label_load"), true);
                int sl3EntityId = (int) v.getTag(R.id.tag_first);
                String siteName = (String) v.getTag(R.id.tag_second);
                FeedbackEntity site = siteData.items.get(siteName).openEntries.get(sl3EntityId);
                Navigator.getInstance().openFeedbackDetails(screen, sl1Name, siteKey, siteName, site.consumerFbId);
                progressDialog.dismiss();
            }
        });
        allItemsTable.addView(itemViewAll);
    }

    /**
     * Add a feedback entity to the results view
     *
     * @param newOpen feedback entity
     * @param nextId  position of the feedback entity in its list
     */
    private void addRetailItem(FeedbackEntity newOpen, int nextId) {
        final FeedbackItemView itemView = new FeedbackItemView(this);
        itemView.bind(newOpen, 1);
        itemView.contentLayout.setTag(R.id.tag_first, nextId);
        itemView.contentLayout.setTag(R.id.tag_second, "" + newOpen.itemId);
        final ServiceLevel2Activity screen = this;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = ProgressDialog.show(screen, "", LocalizationUtils.getTranslatedString(screen, "login", "label_load"), true);
                int sl3EntityId = (int) v.getTag(R.id.tag_first);
                String siteName = (String) v.getTag(R.id.tag_second);
                // Looks in retailEntries, matching the index stored by populateTables for retail
                // entries.
                FeedbackEntity site = siteData.items.get(siteName).retailEntries.get(sl3EntityId);
                Navigator.getInstance().openFeedbackDetails(screen, sl1Name, siteKey, siteName, site.consumerFbId);
                progressDialog.dismiss();
            }
        });
        // Retail items are shown on the Open tab; populateTables passes only entries with status
        // RETAIL, so the check passes for those.
        if (newOpen.status.equalsIgnoreCase("RETAIL"))
            openItemsTable.addView(itemView);

        final FeedbackItemView itemViewAll = new FeedbackItemView(this);
        itemViewAll.bind(newOpen, 1);
        itemViewAll.contentLayout.setTag(R.id.tag_first, nextId);
        itemViewAll.contentLayout.setTag(R.id.tag_second, "" + newOpen.itemId);
        itemViewAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = ProgressDialog.show(screen, "", LocalizationUtils.getTranslatedString(screen, "login", "label_load"), true);
                int sl3EntityId = (int) v.getTag(R.id.tag_first);
                String siteName = (String) v.getTag(R.id.tag_second);
                FeedbackEntity site = siteData.items.get(siteName).retailEntries.get(sl3EntityId);
                Navigator.getInstance().openFeedbackDetails(screen, sl1Name, siteKey, siteName, site.consumerFbId);
                progressDialog.dismiss();
            }
        });
        allItemsTable.addView(itemViewAll);
    }


    /**
     * invokes when come back from the next screen
     */
    @Override
    protected void onResume() {
        super.onResume();

        // finish() only schedules the close, so the listener setup below still runs for a
        // logged-out session.
        if (!AppState.isLoggedIn)
            finish();
        // The cache manager listener and AppState.submissionStatusBar are shared across screens,
        // so on each return they are pointed back at this activity and its status bar.
        PageCacheManager.getInstance(this).setListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        if (AppState.submissionStatusBar != null)
            AppState.submissionStatusBar.attachResendListener(this);
    }

    /**
     * read SL 1 name after click on previous screen
     *
     */
    private void readIntentExtras() {
        // Current calling activity sends data about SL1 name, status and siteKey
        Intent intent = getIntent();
        // siteKey and sl1Name must be set before loadContent, which uses both as map keys.
        siteKey = getIntent().getStringExtra("selectedSiteKey");
        sl1Name = intent.getExtras().getString("sl1Name");
        // Defaults to 0, which selects the first tab.
        initialStatus = intent.getExtras().getInt("Status", 0);
        // The category name is mapped to a display name from config and shown in upper case;
        // titleBar must already be set by initViews.
        String awName = LocalizationUtils.getConfigValue(this, "values", sl1Name);
        titleBar.headerText.setText(awName.toUpperCase());
    }

    /**
     * Initialize views
     */
    private void initViews() {
        // Raised before the spinner gets its listener, so the callback triggered by setSelection
        // below is ignored.
        busy = true;
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);
        titleBar = (TitleBarLayout) findViewById(R.id.sl2HeaderId);
        titleBar.setTitleBarListener(this);
        //initialize date filter
        dateFilterSpinner = (Spinner) findViewById(R.id.date_filter_List);
        // When the parsed list is empty, no adapter is set and the spinner shows nothing.
        dateRanges = CustomerOfferModel.getInstance().parseMerchants(this, "customer_feedback_date_range");
        if (dateRanges.size() > 0) {
            String items[] = new String[dateRanges.size()];
            for (int i = 0; i < dateRanges.size(); i++) {
                items[i] = ((KeyValue) dateRanges.get(i)).value;
            }
            WrappingSpinnerAdapter popupAdapter = new WrappingSpinnerAdapter(this, R.layout.spinner_with_wrapping, items);
            popupAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_with_wrapping);
            dateFilterSpinner.setAdapter(popupAdapter);
        }
        // The model's current period type is used directly as the spinner position, so range keys
        // are expected to match their positions.
        dateFilterSpinner.setSelection(CustomerOfferModel.getInstanceWithContext(this).periodType);
        final ServiceLevel2Activity screen = this;
        dateFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The first selection callback comes from the setSelection call in initViews while
                // busy is still true. It is skipped so that no reload starts during creation, and
                // the busy = false below then clears the flag so real user choices go through.
                if (!busy) {
                    // position indexes dateRanges because the adapter items were built in the same
                    // order.
                    selectedDateRange = (KeyValue) dateRanges.get(position);
                    progressDialog = ProgressDialog.show(screen, "", LocalizationUtils.getTranslatedString(screen, "login", "label_load"), true);
                    busy = false;
                    // run() executes on this new thread; busy is already false, so it goes ahead.
                    new Thread(screen).start();

                }
                busy = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
        datePickerButton = (ImageView) findViewById(R.id.date_filter_picker);
        // This activity's onClick handles the picker by opening the spinner.
        datePickerButton.setOnClickListener(this);
        tabBar = (TabBarLayout) findViewById(R.id.sl2_list_HeaderMenuHeader);
        // Tab taps come back through onTabSelected.
        tabBar.setTabBarLayoutListener(this);
        listContainer = (LinearLayout) findViewById(R.id.sl2_list_items);

        allItemsTable = new TableLayout(this);
        openItemsTable = new TableLayout(this);
        closedItemsTable = new TableLayout(this);
    }

    /**
     * Show an empty message when the selected tab has no items
     */
    private void showEmptyMessage() {
        // A new view is created on each call; earlier ones are dropped when onTabSelected clears
        // the container.
        emptyMessageView = new TextView(this);
        emptyMessageView = new ViewFinder2(this).wrapTextView(emptyMessageView);
        emptyMessageView.setTextColor(getResources().getColor(R.color.changRequestGrey));
        emptyMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins of 10dp left and right and 12dp top and bottom are converted to pixels; at a
        // density of 2.0 that gives 20 and 24 px.
        params.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics())
        );
        emptyMessageView.setLayoutParams(params);
        emptyMessageView.setVisibility(View.VISIBLE);
        // The same message key is shown whichever tab is empty.
        emptyMessageView.setText(LocalizationUtils.getOthersString(this, "no_open_feedback"));
        listContainer.addView(emptyMessageView);
    }


    /**
     * On submission finished, call the super method and close the screen if the user is signed out.
     *
     * @param success - whether the submission succeeded.
     */

    @Override
    public void onSessionStateChanged(boolean success) {
        super.onSessionStateChanged(success);
        // After the base handling, a logged-out session closes this screen with RESULT_OK.
        if (!AppState.isLoggedIn) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void loadContent() {
        // siteData gets an empty placeholder before the base call and is replaced only if the
        // model has data for this site and category.
        siteData = new FeedbackItem();
        super.loadContent();
        // The pending offers map, the site's entry and its facilities are each null-checked before
        // the category lookup.
        if (CustomerOfferModel.getInstanceWithContext(this).pendingOffers != null &&
                CustomerOfferModel.getInstanceWithContext(this).pendingOffers.get(siteKey) != null &&
                ((BankOfferGroup) CustomerOfferModel.getInstanceWithContext(this).pendingOffers.get(siteKey)).facilities != null) {
            // If itemsByKey has no entry for sl1Name, siteData becomes null, and no tables are
            // populated.
            siteData = ((BankOfferGroup) CustomerOfferModel.getInstanceWithContext(this).pendingOffers.get(siteKey)).facilities.get(sl1Name);
            if (siteData != null && siteData.items != null)
                populateTables();
        }

        // Labels are refreshed even when no data was found. populateTables zeroes the counts only
        // when it runs, so callers that reload reset them first.
        updateTabLabels();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Slide-out animation for leaving, then the screen is closed.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }


    /**
     * used to perform click on click events
     *
     * @param v - reference of clicked view
     */
    @Override
    public void onClick(View v) {
        // Clicks are told apart by view id. A resend runs only while logged in and only for a tap
        // on the status bar or its resend button; it starts a ResendTask with stats collected for
        // AppState.siteArray.
        if (v.getId() == R.id.backImageButtonId) {
            onBackPressed();
        } else if (v.getId() == R.id.homeButtonId) {
            // Home navigation is posted to the UI thread while finish() is called right away, so
            // this screen is removed from the back stack.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Navigator.getInstance().openHomeScreen(ServiceLevel2Activity.this);
                    overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
                }
            });
            finish();
        } else if (v.getId() == R.id.date_filter_picker) {
            // Opens the spinner dropdown, so a pick goes through the spinner's own listener.
            dateFilterSpinner.performClick();
        } else if (AppState.submissionStatusBar != null && (v.getId() == AppState.submissionStatusBar.getResendImageButton().getId() || v.getId() == AppState.submissionStatusBar.getId()) && AppState.isLoggedIn)
            AsyncTaskInstrumentation.execute(new ResendTask(this), PageCacheManager.getInstance(this).collectStats(AppState.siteArray));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Raised before the views exist, so the spinner's first selection callback does nothing.
        busy = true;
        setContentView(R.layout.service_level_2_activity);

        // initViews must run before readIntentExtras, which writes to the title bar, and both
        // before loadContent, which needs the tables and the intent keys.
        initViews();
        readIntentExtras(); // read data from the first screen

        try {
            // Any exception while loading or choosing the tab is printed, and the screen stays
            // open.
            loadContent();
            System.out.println("Selected  Sl 1 index" + initialStatus);
            // Status 1 selects the second tab and 3 the third; any other value, including 2, falls
            // to the first. Each case marks the tab selected, fills the list through onTabSelected
            // and passes the tab to the tab bar's click handling.
            switch (initialStatus) {
                case 1:
                    tabBar.getSecondTab().setSelected(true);
                    onTabSelected(tabBar.getSecondTab());
                    tabBar.onClick(tabBar.getSecondTab());
                    break;
                case 3:
                    tabBar.getThirdTab().setSelected(true);
                    onTabSelected(tabBar.getThirdTab());
                    tabBar.onClick(tabBar.getThirdTab());
                    break;
                default:
                    tabBar.getFirstTab().setSelected(true);
                    onTabSelected(tabBar.getFirstTab());
                    tabBar.onClick(tabBar.getFirstTab());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onTabSelected(View selectedTab) {
        // Kept so that run can show the same tab after rebuilding the tables.
        this.selectedTab = selectedTab;
        if (selectedTab.getId() == tabBar.getFirstTab().getId()) {
            // Clearing first detaches whichever table was shown, so it can be attached again later
            // without already having a parent.
            listContainer.removeAllViews();
            // The first tab checks openCount, which includes retail entries.
            if (openCount == 0)
                showEmptyMessage();
            else
                listContainer.addView(openItemsTable);
        } else if (selectedTab.getId() == tabBar.getSecondTab().getId()) {
            listContainer.removeAllViews();
            if (closedCount != 0) {
                listContainer.addView(closedItemsTable);
            } else
                showEmptyMessage();
        } else if (selectedTab.getId() == tabBar.getThirdTab().getId()) {

            listContainer.removeAllViews();
            // The All tab is empty only when both counts are zero.
            if (closedCount == 0 && openCount == 0)
                showEmptyMessage();
            else
                try {
                    listContainer.addView(allItemsTable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    @Override
    public void run() {

        // Goes ahead only when busy is false, which the spinner listener ensures before starting
        // the thread.
        if (!busy) {
            // make updates to the model
            CustomerOfferModel model = CustomerOfferModel.getInstanceWithContext(this);
            // Saved so that the catch block can restore the old range.
            final int previousPeriodType = model.periodType;
            // The chosen range's key is parsed as the integer period type; for example, a key of
            // "2" sets periodType to 2.
            model.periodType = Integer.parseInt(selectedDateRange.key);
            model.initialized = true;
            model.requestFlag = 2;
            try {
                // Called on the worker thread; any exception it throws lands in the catch below.
                model.retrieve();
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Views are changed only inside runOnUiThread. The tables are emptied and
                        // the counts zeroed before loadContent because populateTables only appends
                        // rows.
                        openItemsTable.removeAllViews();
                        closedItemsTable.removeAllViews();
                        allItemsTable.removeAllViews();
                        listContainer.removeAllViews();

                        closedCount = 0;
                        openCount = 0;

                        loadContent();
                        // Reattaches the table for the tab the user was on.
                        onTabSelected(selectedTab);
                        progressDialog.dismiss();

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // The previous range is restored in the model and the spinner, so both match the
                // tables, which keep their previous contents.
                model.periodType = previousPeriodType;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // On a failed retrieve the dialog is still dismissed on the UI thread.
                        progressDialog.dismiss();
                        // busy swallows the onItemSelected callback caused by restoring the selection.
                        busy = true;
                        dateFilterSpinner.setSelection(previousPeriodType);
                        selectedDateRange = (KeyValue) dateRanges.get(previousPeriodType);
                    }
                });
            }
        }
        // Reached on both paths. After a failure, the posted runnable later sets busy to true
        // again for the restored selection.
        busy = false;
    }


}
