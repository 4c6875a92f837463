/*
 * Shows a site's stock readings and tank deliveries in two tabs, and lets a permitted user pick
 * entries to edit or add an unexpected delivery. Data comes from the StockSubmitManager singleton:
 * initViews copies its stockItems and categories into readingItems and deliveryRecords.
 * buildReadingTable and buildDeliveryTable then turn these into rows whose click listeners flip
 * selected flags on those shared entries and keep two counters in step. The edit button stores the
 * ids of the active tab's selected entries in the manager before opening the next screen. Picking
 * another site in the spinner starts run() on a worker thread, which reloads the manager and then
 * rebuilds both tables on the UI thread, while the loading flag keeps setup-time spinner callbacks
 * from starting that reload.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.vmife.stockAndDelivery.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.navigation.BaseActivity;
import app.navigation.Navigator;

import app.core.AppState;
import app.core.AppUtils;
import app.core.Constants;
import app.core.StringUtils;
import app.core.TitleBarListener;

import app.cache.PageCacheManager;
import app.config.PreferenceStore;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.model3.SiteInfo;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import app.tasks.ResendTask;
import app.permissions.PermissionManager;
import errors.ServiceException;
import session.StockSubmitManager;

import app.event.EventEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import app.widgets.StockReadingRow;
import app.widgets.StockSpinnerAdapter;
import app.views.ViewFinder;
import app.views.ViewFinder2;

/**
 * Single activity that owns both tabs. It is also the worker Runnable for site reloads and the
 * click listener for the back, home, site picker and resend controls. Its fields hold the views,
 * the two data lists and the selection state that the listeners share, and the inner classes reach
 * the activity through the activity field.
 */
@Instrumented
public class StockAndDeliveryOverview extends BaseActivity implements Runnable, TitleBarListener {
    /**
     * Tab containers. Whichever one is VISIBLE decides what the edit button collects and which
     * count its label shows; each tab listener hides the other container and sets its height to 0.
     */
    protected LinearLayout stockTab, deliveryTab;
    protected TextView selectAllText;
    /**
     * Tab headers whose click listeners switch tabs; the active one is coloured verydarkred and
     * the other lightGreyTab.
     */
    private TextView deliveryTabText, stockTabText;
    /**
     * Set to SITE_CHANGE when the spinner picks another site.
     */
    protected LoadReason loadReason;
    private LinearLayout footerLayout, selectAllLayout;
    /**
     * The i-th entry is treated as belonging to the i-th row of readingTable by applySelectAll and
     * by the edit button.
     */
    private ArrayList<EventEntry> readingItems;
    /**
     * Each record carries settings, which back one reading row, and pumps, a list of delivery
     * entries shown in the delivery tab. The record's index in this list is what row and button
     * tags hold.
     */
    private ArrayList<SiteInfo> deliveryRecords;
    private TableLayout readingTable, deliveryTable;
    private Spinner siteSpinner;
    private LinearLayout headerPanel;
    private TextView headerText;
    private ImageButton backButton;
    private ImageButton homeButton;
    private ImageView sitesListPicker;
    /**
     * Select-all state. While true, the edit button takes every reading item without checking
     * their flags; unticking any single row sets it back to false.
     */
    private boolean allSelected = false;
    /**
     * Set only by updateEditPermission. The table builders read it to show or hide the tick boxes,
     * the select-all row and the add-delivery buttons, so it must be set before they run.
     */
    private boolean editEnabled;
    private ImageView selectAllCheck;
    private Button editButton;
    /**
     * Reload guard: while true, spinner callbacks start no reload and run() does nothing. onCreate
     * sets it before wiring the spinner, and loadContent clears it after the tables are built.
     */
    private boolean loading;
    /**
     * Reference to this activity for the anonymous listeners and the worker Runnable.
     */
    private StockAndDeliveryOverview activity;
    /**
     * Counts of ticked reading rows and ticked delivery rows, shown in brackets on the edit button
     * label. The click listeners keep them by hand, and they go back to 0 after a reload or after
     * a returning edit screen.
     */
    private int selectedReadingCount = 0, selectedTankCount = 0;
    /**
     * Last reading row built. buildReadingTable uses it right after building a record's row to set
     * that record's next delivery.
     */
    private StockReadingRow readings;
    /**
     * Shown while a site reload runs and dismissed by run().
     */
    private ProgressDialog progressDialog;

    /**
     * Appends one block per delivery record to deliveryTable without clearing it, so a rebuild
     * must call removeAllViews first, as run() does. A record with pumps gets a heading from its
     * first pump and one row per pump with date, litres and a tick box tagged with the record and
     * pump index. A record without pumps gets a heading from its own code, token and name plus the
     * no-delivery message. Both kinds get an add-unexpected-delivery button tagged with the record
     * index.
     */
    private void buildDeliveryTable() {
        deliveryTable = (TableLayout) findViewById(R.id.stock_delivery_table);
        ViewFinder2 viewFinder = new ViewFinder2(this);
        for (int i = 0; i < deliveryRecords.size(); i++) {
            if (deliveryRecords.get(i).getPumps() != null && deliveryRecords.get(i).getPumps().size() > 0) {
                LinearLayout row = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.stock_delivery_record_layout,
                        null);
                // Every record adds exactly one block, so this tag also equals the block's
                // position in deliveryTable.
                row.setTag(i);
                // The finder now searches only inside this block, until setRoot is called again
                // for the inner rows.
                viewFinder.setRoot(row);
                TextView productName = viewFinder.findTextView(R.id.productNameTextView);
                TextView productId = viewFinder.findLabel(R.id.productIdTextView);
                TextView tankName = viewFinder.findLabel(R.id.tankNameTextView);
                // reading title modifications
                TextView nextDeliveryTankTitle = viewFinder.findLabel(R.id.nextDeliveryTankTitle);
                TextView litresTankTitle = viewFinder.findLabel(R.id.litresTankTitle);
                TextView selectDeliveryTankTitle = viewFinder.findLabel(R.id.selectDeliveryTankTitle);
                // All three column titles are made visible, then the selection title is made
                // INVISIBLE again below when editing is not allowed.
                nextDeliveryTankTitle.setVisibility(View.VISIBLE);
                litresTankTitle.setVisibility(View.VISIBLE);
                selectDeliveryTankTitle.setVisibility(View.VISIBLE);
                nextDeliveryTankTitle.setText(LocalizationUtils.getText(this, "vmife_next_del"));
                litresTankTitle.setText(LocalizationUtils.getText(this, "vmife_liter"));
                selectDeliveryTankTitle.setText(LocalizationUtils.getText(this, "vmife_sel_only"));
                if (editEnabled)
                    selectDeliveryTankTitle.setVisibility(View.VISIBLE);
                else
                    selectDeliveryTankTitle.setVisibility(View.INVISIBLE);
                Button addUnexpcetedDeliveryButton = viewFinder.findButton(R.id.addUnexpcetedDeliveryButton);
                addUnexpcetedDeliveryButton.setText(LocalizationUtils.getText(this, "vmife_add_unexp"));
                // The loop counter changes on each pass and so cannot be captured by the anonymous
                // listener; the record index travels in the view tag instead.
                addUnexpcetedDeliveryButton.setTag(i);
                addUnexpcetedDeliveryButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        saveUnexpectedDelivery((Integer) v.getTag());
                    }
                });
                if (editEnabled)
                    addUnexpcetedDeliveryButton.setVisibility(View.VISIBLE);
                else
                    addUnexpcetedDeliveryButton.setVisibility(View.GONE);
                // find heading stuff
                productName.setText(deliveryRecords.get(i).getPumps().get(0).getProductName());
                // Concatenation turns the id into a String, so setText receives text.
                productId.setText(deliveryRecords.get(i).getPumps().get(0).getProductId() + "");
                tankName.setText(LocalizationUtils.getText(this, "vmife_tank") + " "
                        + deliveryRecords.get(i).getPumps().get(0).getTankName());
                // One row per delivery of this tank
                TableLayout table = (TableLayout) row.findViewById(R.id.stock_delivery_record_table);
                // One table row per pump, added in list order to this block's own inner table.
                for (int x = 0; x < deliveryRecords.get(i).getPumps().size(); x++) {
                    TableRow deliveryRows = (TableRow) LayoutInflater.from(this).inflate(
                            R.layout.stock_tank_delivery_reading_row,
                            null);
                    // The same finder is repointed to the new row; the block's own views were
                    // already fetched above.
                    viewFinder.setRoot(deliveryRows);
                    final TextView tankDeliveryDate = viewFinder.findTextView(R.id.nextDeliveryTankDate);
                    final TextView tankDeliveryValue = viewFinder.findTextView(R.id.litresTankDeliveryReading);
                    ImageView selectionButton = (ImageView) deliveryRows
                            .findViewById(R.id.delivery_select_check);
                    selectionButton.setVisibility(View.VISIBLE);
                    // The two tags give the record index and the pump index, which this listener
                    // and clearDeliverySelections use to reach the pump entry.
                    selectionButton.setTag(R.id.tag_first, i);
                    selectionButton.setTag(R.id.tag_second, x);
                    selectionButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The current state is read from the pump entry, not from the
                            // drawable. Example: with two rows ticked, tapping a ticked one clears
                            // its flag and lowers selectedTankCount to 1, so the label ends in
                            // (1).
                            if (deliveryRecords.get((Integer) v.getTag(R.id.tag_first)).getPumps()
                                    .get((Integer) v.getTag(R.id.tag_second)).isSelected()) {
                                selectedTankCount--;
                                v.setBackgroundDrawable(getResources().getDrawable(R.drawable.guidedsetup_untick));
                                deliveryRecords.get((Integer) v.getTag(R.id.tag_first)).getPumps()
                                        .get((Integer) v.getTag(R.id.tag_second)).setSelected(false);

                            } else {
                                v.setBackgroundDrawable(getResources().getDrawable(R.drawable.guidedsetup_tick));
                                selectedTankCount++;
                                deliveryRecords.get((Integer) v.getTag(R.id.tag_first)).getPumps()
                                        .get((Integer) v.getTag(R.id.tag_second)).setSelected(true);
                            }
                            editButton.setText(LocalizationUtils.getText(activity, "vmife_edit_tank") + " ("
                                    + selectedTankCount + ")");
                        }
                    });
                    // This overrides the VISIBLE set above; INVISIBLE keeps the view's space in
                    // the layout, unlike GONE.
                    if (editEnabled)
                        selectionButton.setVisibility(View.VISIBLE);
                    else
                        selectionButton.setVisibility(View.INVISIBLE);
                    // Delivery time is formatted through StringUtils with the gmt zone argument.
                    tankDeliveryDate.setText(StringUtils.formatDate(this, deliveryRecords.get(i).getPumps().get(x)
                            .getDeliveryTime(),
                            "gmt", false));
                    tankDeliveryValue.setText(deliveryRecords.get(i).getPumps().get(x).getLitres() + "");
                    table.addView(deliveryRows);
                }
                // The block is added only after all of its rows are in place.
                deliveryTable.addView(row);
            }
            else {
                // Record without pumps: no delivery rows or tick boxes are added to its inner
                // table.
                LinearLayout row = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.stock_delivery_record_layout,
                        null);
                row.setTag(i);
                viewFinder.setRoot(row);
                TextView productName = viewFinder.findTextView(R.id.productNameTextView);
                TextView productId = viewFinder.findTextView(R.id.productIdTextView);
                TextView tankName = viewFinder.findLabel(R.id.tankNameTextView);
                Button addUnexpcetedDeliveryButton = viewFinder.findButton(R.id.addUnexpcetedDeliveryButton);
                addUnexpcetedDeliveryButton.setText(LocalizationUtils.getText(this, "vmife_add_unexp"));
                addUnexpcetedDeliveryButton.setTag(i);
                addUnexpcetedDeliveryButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        saveUnexpectedDelivery((Integer) v.getTag());
                    }
                });
                if (editEnabled)
                    addUnexpcetedDeliveryButton.setVisibility(View.VISIBLE);
                else
                    addUnexpcetedDeliveryButton.setVisibility(View.GONE);
                // find heading stuff
                productName.setText(deliveryRecords.get(i).getCode());
                productId.setText(deliveryRecords.get(i).getToken() + "");
                tankName.setText(LocalizationUtils.getText(this, "vmife_tank") + " "
                        + deliveryRecords.get(i).getName());
                // The no-delivery message is made visible only in this branch.
                TextView noDeliveryRow = viewFinder.findTextView(R.id.NoDeliveryMsg);
                noDeliveryRow.setVisibility(View.VISIBLE);
                noDeliveryRow.setText(LocalizationUtils.getText(this, "vmife_noDelivery"));
                deliveryTable.addView(row);
            }
        }
    }

    /**
     * Creates a new DELIVERY event for the record at index, stores it in the manager's deliveries
     * list and hands its id on as the only selected id. It then opens the
     * add-unexpected-deliveries screen for the current site. Product and tank fields come from the
     * record, while capacity and site fields come from its settings, so the record's settings must
     * be present. The event is stamped with the current time, status "0" and sync time 0.
     */
    private void saveUnexpectedDelivery(int index) {
        EventEntry eventEntry = new EventEntry();
        ArrayList<EventEntry> changes = new ArrayList<>();
        // Site information
        eventEntry.setTankName(deliveryRecords.get(index).getName());
        eventEntry.setCulture(deliveryRecords.get(index).getCulture());
        eventEntry.setProductName(deliveryRecords.get(index).getCode());
        eventEntry.setProductId(deliveryRecords.get(index).getToken());
        eventEntry.setCapacityVolume(deliveryRecords.get(index).getSettings().getCapacity());
        // Site fields come from the record's own latest stock reading.
        eventEntry.setSiteNumber(deliveryRecords.get(index).getSettings().getSiteNumber());

        eventEntry.setTimestamp(System.currentTimeMillis());
        eventEntry.setType("DELIVERY");
        eventEntry.setStatus("0");
        eventEntry.setSyncTime(0L);
        eventEntry.setSiteName(deliveryRecords.get(index).getSettings().getSiteName());
        eventEntry.setSiteId(deliveryRecords.get(index).getSettings().getSiteId());
        // The list holds only this one entry, so the loop below yields a single id.
        changes.add(eventEntry);
        // Kept with the site's deliveries, so the id passed on below finds it.
        StockSubmitManager.getInstance().getData().deliveries.add(eventEntry);

        ArrayList<String> ids = new ArrayList<String>();
        for (EventEntry changeRequest : changes) {
            ids.add(changeRequest.getId());
        }
        // Pass the selected change IDs on to the next activity
        StockSubmitManager.getInstance().getData().setSelectedIds(ids);
        // The site index passed on is the one the spinner or the intent last set.
        Navigator.getInstance().openAddUnexpectedDeliveries(activity, AppState.siteIndex);
    }

    /**
     * Builds the select-all controls, then one StockReadingRow per record that has settings,
     * appending the rows to readingTable without clearing it. After a record's row is built, its
     * pumps are scanned for the next delivery: the first pump in list order whose UTC calendar day
     * is today or later. Example: with pumps dated yesterday, tomorrow and next week, the one for
     * tomorrow is set.
     */
    private void buildReadingTable() {
        readingTable = (TableLayout) findViewById(R.id.stock_reading_table);
        selectAllLayout = (LinearLayout) findViewById(R.id.select_unselect_all_layout);

        // The view is found, then replaced by whatever styleTextView returns, so later code uses
        // the returned view.
        selectAllText = (TextView) findViewById(R.id.selectAllTextView);
        ViewFinder2 viewFinder = new ViewFinder2(this);
        selectAllText = viewFinder.styleTextView(selectAllText);
        selectAllCheck = (ImageView) findViewById(R.id.reading_select_check_all);

        // Select-all is offered only when there are reading items; with none, its layout is hidden
        // whatever editEnabled is.
        if (readingItems.size() > 0) {
            if (editEnabled)
                selectAllLayout.setVisibility(View.VISIBLE);
            else
                selectAllLayout.setVisibility(View.GONE);
            selectAllText.setText(LocalizationUtils.getText(activity, "vmife_select_all"));
            selectAllCheck.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each tap flips the stored state and applies it to every row.
                    allSelected = !allSelected;
                    applySelectAll(v, allSelected);
                }
            });
            // Runs before the loop below adds any rows. On a new or just-cleared table it only
            // sets the check image, resets selectedReadingCount and writes the edit label.
            applySelectAll(selectAllCheck, allSelected);
        }
        else {
            selectAllLayout.setVisibility(View.GONE);
        }

        for (int index = 0; index < deliveryRecords.size(); index++) {

            // Records without settings get no reading row, so there can be fewer rows than
            // records, and a row's position can differ from its record index.
            if (deliveryRecords.get(index).getSettings() != null) {
                readings = new StockReadingRow(this);

                // The tag holds the record index, which the listener uses to reach the record's
                // settings.
                readings.setTag(index);
                readings.getmSelectButton().setTag((Object) index);

                readings.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The tag is the index into deliveryRecords; records without settings add
                        // no row, so the row's own position indexes readingItems.
                        StockReadingRow row = (StockReadingRow) v;
                        // Unticking any single row also drops the select-all state and its check
                        // image, since not every row is ticked any more.
                        if (row.isSelected()) {
                            row.setIsSelected(false);
                            allSelected = false;
                            selectAllCheck.setBackgroundDrawable(getResources().getDrawable(
                                    R.drawable.selection_untick));

                            selectedReadingCount--;

                        }
                        else {
                            selectedReadingCount++;
                            row.setIsSelected(true);
                        }
                        // The selection flag is kept on three objects at once: the row, the
                        // reading entry and the record's settings.
                        readingItems.get(readingTable.indexOfChild(v)).setSelected(
                                row.isSelected());
                        deliveryRecords.get((Integer) v.getTag()).getSettings()
                                .setSelected(row.isSelected());

                        row.refreshSelection();
                        row.setVisibalitySelectedBotton(editEnabled);

                        // Here the label always shows the reading count. Example: ticking a third
                        // row makes it end in (3).
                        editButton.setText(LocalizationUtils.getText(activity, "vmife_enter_stock") + " ("
                                + selectedReadingCount + ")");
                    }
                });

                // Tick box visibility follows editEnabled before the row is bound to its settings.
                readings.setVisibalitySelectedBotton(editEnabled);
                readings.bindReading(deliveryRecords.get(index)
                        .getSettings());

                readingTable.addView(readings);
            }

            // The next-delivery scan needs both a row for this record and at least one pump;
            // readings then still points at the row built just above.
            if (deliveryRecords.get(index).getSettings() != null
                    && deliveryRecords.get(index).getPumps() != null
                    && deliveryRecords.get(index).getPumps().size() > 0) {
                for (int i = 0; i < deliveryRecords.get(index).getPumps().size(); i++) {

                    // getDeliveryTime is used as epoch milliseconds.
                    Date date = new Date(deliveryRecords.get(index).getPumps().get(i).getDeliveryTime());
                    // Formatting to yyyy-MM-dd in UTC drops the time of day, so the comparison
                    // below is by calendar day. A new format object is made for each pump.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    sdf.setTimeZone(TimeZone.getTimeZone("utc"));
                    String dateString = sdf.format(date);

                    String currDate = sdf.format(new Date());

                    try {
                        // "Not before today" means today or later. The first such pump wins and
                        // the loop stops.
                        if (!sdf.parse(dateString).before(sdf.parse(currDate))) {
                            readings.setNextDelivery(deliveryRecords.get(index)
                                    .getPumps().get(i));
                            break;
                        }
                    } catch (Exception e) {
                        // If parsing fails, the first pump is used but the loop goes on, so a
                        // later pump that parses and passes the check replaces it.
                        readings.setNextDelivery(deliveryRecords.get(index)
                                .getPumps().get(0));
                    }

                }

            }

        }
    }

    /**
     * Sets every row and its matching reading entry to the given state, sets selectedReadingCount
     * to the row count or to 0, and rewrites the edit label. Example: with four rows, selecting
     * all gives a count of 4 and a label ending in (4). Entry i of readingItems is taken for row
     * i, so readingItems needs at least as many entries as the table has rows.
     */
    private void applySelectAll(View v, boolean selectAll) {
        int len = readingTable.getChildCount();

        if (selectAll) {
            v.setBackgroundDrawable(getResources().getDrawable(R.drawable.guidedsetup_tick));
            selectedReadingCount = len;

        }
        else {
            v.setBackgroundDrawable(getResources().getDrawable(R.drawable.guidedsetup_untick));
            selectedReadingCount = 0;

        }

        for (int index = 0; index < len; index++) {
            StockReadingRow child = (StockReadingRow) readingTable
                    .getChildAt(index);
            child.setIsSelected(selectAll);
            child.refreshSelection();

            readingItems.get(index).setSelected(selectAll);
        }

        editButton.setText(LocalizationUtils.getText(activity, "vmife_enter_stock") + " (" + selectedReadingCount
                + ")");

    }

    /**
     * Fills the spinner from the names in AppState.siteArray and selects AppState.siteIndex.
     * loadContent, called later in onCreate, replaces this adapter with a StockSpinnerAdapter over
     * the site snapshot.
     */
    private void setupSiteSpinner() {
        // SITES DROP DOWN LIST
        int len = AppState.siteArray.length;
        if (len > 0) {
            String[] listItems = new String[len];

            for (int i = 0; i < len; i++) {
                listItems[i] = (AppState.siteArray[i]).getName();
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                    R.layout.spinner_with_wrapping, listItems);
            spinnerArrayAdapter
                    .setDropDownViewResource(R.layout.spinner_dropdown_item_with_wrapping);
            siteSpinner.setAdapter(spinnerArrayAdapter);
        }

        // The selection is set even when the list is empty and no adapter was set here.
        siteSpinner.setSelection(AppState.siteIndex);
    }

    /**
     * Editing needs the permission flag both in general and in the rights for the current site;
     * the result sets editEnabled and shows or hides the edit footer. It reads
     * AppState.currentSite, so the current site must be set first, as initViews and run() do.
     */
    private void updateEditPermission() {
        // Check permission to see if we can edit this page.
        PermissionManager permissionManager = PermissionManager.getInstance(this);

        if (permissionManager.isAllowed(16384)
                && permissionManager.isAllowedFor(16384, permissionManager.getSiteRights(AppState.currentSite.getSiteId()))) {
            // We'll show the footer and set editEnabled to true on the page.
            footerLayout = (LinearLayout) findViewById(R.id.stockEditDetailsFooter);
            footerLayout.setVisibility(View.VISIBLE);
            editEnabled = true;
        }
        else {
            footerLayout = (LinearLayout) findViewById(R.id.stockEditDetailsFooter);
            footerLayout.setVisibility(View.GONE);
            editEnabled = false;
        }
    }

    /**
     * Takes a snapshot of the site list, points the spinner at it, then builds both tables from
     * the lists filled by initViews. run() reads sites from this snapshot by spinner index, so the
     * spinner items and the snapshot share the same order.
     */
    @Override
    protected void loadContent() {
        super.loadContent();
        // Array clone copies the array but not the site objects, so later changes to the slots of
        // siteArray do not reach the snapshot.
        AppState.siteSnapshot = AppState.siteArray.clone();

        int length = AppState.siteSnapshot.length;
        String[] listItems = new String[length];

        for (int i = 0; i < length; i++) {
            listItems[i] = AppState.siteSnapshot[i].getName();
        }

        if (length > 0) {
            ArrayAdapter<String> spinnerArrayAdapter = new StockSpinnerAdapter(this, R.layout.spinner_with_wrapping,
                    listItems);
            spinnerArrayAdapter
                    .setDropDownViewResource(R.layout.spinner_dropdown_item_with_wrapping);
            siteSpinner.setAdapter(spinnerArrayAdapter);
        }
        siteSpinner.setSelection(AppState.siteIndex);
        // init tables and records
        buildReadingTable();
        buildDeliveryTable();

        // This clears the loading guard only after the tables are built. The spinner callback
        // fired by setSelection reports the current site, so it does not start a reload.
        loading = false;

    }

    /**
     * Reads the site index from the intent, wires the header, the tab switches and the edit
     * button, and copies the manager's reading and delivery lists. Everything runs inside one try
     * block: an exception is printed and the steps after it are skipped, so later code sees only
     * the fields set before it.
     */
    private void initViews() {
        try {
            Bundle extras = getIntent().getExtras();
            AppState.siteIndex = extras.getInt(Constants.shellSiteIndexKey);
            // The current site comes from AppState.siteArray here; after a site change, run()
            // takes it from the snapshot instead.
            AppState.currentSite = AppState.siteArray[AppState.siteIndex];
            AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
            titleBar = (TitleBarLayout) findViewById(R.id.pelraRioHeaderId);

            titleBar.setVisibility(View.VISIBLE);
            titleBar.setTitleBarListener(this);
            siteSpinner = (Spinner) findViewById(R.id.pelraRio_sitesList);
            sitesListPicker = (ImageView) findViewById(R.id.pelraRio_sitesListPicker);
            // The picker image, the back button and the home button all send their clicks to this
            // activity's onClick.
            sitesListPicker.setOnClickListener(this);
            backButton = (ImageButton) findViewById(R.id.backImageButtonId);
            headerText = (TextView) findViewById(R.id.headerTextViewId);
            homeButton = (ImageButton) findViewById(R.id.homeButtonId);

            headerText.setText(LocalizationUtils.getText(this, ConfigKeys.vmifeStockReadDeliver).toUpperCase());
            backButton.setOnClickListener(this);
            homeButton.setOnClickListener(this);

            headerPanel = (LinearLayout) findViewById(R.id.HeaderPanel);

            ViewFinder2 vf = new ViewFinder2(this, this);
            editButton = vf.findButton(R.id.stockEditDetailsButton);
            editButton.setText(LocalizationUtils.getText(this, "vmife_enter_stock") + " ("
                    + selectedReadingCount + ")");
            // Collects the selected entries of the active tab, stores their ids in the manager and
            // opens the matching edit screen. With nothing selected it does nothing.
            editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ArrayList<EventEntry> items = new ArrayList<EventEntry>();

                    if (stockTab.getVisibility() == View.VISIBLE) {
                        int len = readingTable.getChildCount();
                        // With select-all on, every reading item is taken; otherwise only the
                        // flagged items among the first len entries, one per row.
                        if (allSelected) {
                            for (EventEntry r : readingItems) {
                                items.add(r);
                            }
                        }
                        else {
                            for (int i = 0; i < len; i++) {
                                if (readingItems.get(i).isSelected()) {

                                    items.add(readingItems.get(i));
                                }
                            }
                        }
                        if (items.size() > 0) {
                            StockSubmitManager.getInstance().getData().setSelectedIds(null);

                            ArrayList<String> ids = new ArrayList<String>();
                            for (EventEntry changeRequest : items) {
                                ids.add(changeRequest.getId());
                            }
                            // Pass the selected change IDs on to the next activity
                            StockSubmitManager.getInstance().getData().setSelectedIds(ids);
                            Navigator.getInstance().openEditStockReadings(activity, AppState.siteIndex);
                        }
                    }
                    else {
                        if (deliveryTabText.getVisibility() == View.VISIBLE) {
                            // Selected pumps are gathered across all records, in record order and
                            // then pump order. Example: ticks on pump 1 of record 0 and pump 0 of
                            // record 2 give two ids in that order.
                            for (int i = 0; i < deliveryRecords.size(); i++) {
                                if (deliveryRecords.get(i).getPumps() != null) {
                                    for (int j = 0; j < deliveryRecords.get(i).getPumps().size(); j++) {
                                        if (deliveryRecords.get(i).getPumps().get(j).isSelected())
                                            items.add(deliveryRecords.get(i).getPumps().get(j));
                                    }
                                }
                            }
                            if (items.size() > 0) {

                                ArrayList<String> ids = new ArrayList<String>();
                                for (EventEntry changeRequest : items) {
                                    ids.add(changeRequest.getId());
                                }
                                // Pass the selected change IDs on to the next activity
                                StockSubmitManager.getInstance().getData().setSelectedIds(ids);
                                Navigator.getInstance().openEditStocksDelivery(activity, AppState.siteIndex);
                            }
                        }
                    }
                }
            });

            ViewFinder vfChildView = new ViewFinder(this, this);
            stockTab = (LinearLayout) findViewById(R.id.stock_reading_tab_id);
            stockTabText = vfChildView.findTextView(R.id.headerPanelTab1);
            stockTabText.setText(LocalizationUtils.getText(this, "vmife_stock"));
            stockTabText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Acts only while the stock tab is hidden. The delivery tab is hidden and
                    // given height 0 so the stock tab takes the full height, and the label
                    // switches to the reading count.
                    if (stockTab.getVisibility() == View.GONE) {
                        headerPanel.setBackgroundResource(R.drawable.tabs_2_left);
                        deliveryTab.setVisibility(View.GONE);
                        deliveryTab.getLayoutParams().height = 0;
                        stockTab.setVisibility(View.VISIBLE);
                        stockTab.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;

                        editButton
                                .setText(LocalizationUtils.getText(activity, "vmife_enter_stock") + " ("
                                        + selectedReadingCount + ")");
                        stockTabText.setTextColor(getResources().getColor(R.color.verydarkred));
                        deliveryTabText.setTextColor(getResources().getColor(R.color.lightGreyTab));
                    }
                }
            });

            deliveryTab = (LinearLayout) findViewById(R.id.stock_delivery_tab_id);
            deliveryTabText = vfChildView.findTextView(R.id.headerPanelTab2);
            deliveryTabText.setText(LocalizationUtils.getText(this, "vmife_del_tab"));
            deliveryTabText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Mirror of the stock tab switch, with the label showing the tank count
                    // instead.
                    if (deliveryTab.getVisibility() == View.GONE) {
                        headerPanel.setBackgroundResource(R.drawable.tabs_2_right);
                        stockTab.setVisibility(View.GONE);
                        stockTab.getLayoutParams().height = 0;
                        deliveryTab.setVisibility(View.VISIBLE);
                        editButton
                                .setText(LocalizationUtils.getText(activity, "vmife_edit_tank") + " ("
                                        + selectedTankCount + ")");
                        deliveryTab.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
                        stockTabText.setTextColor(getResources().getColor(R.color.lightGreyTab));
                        deliveryTabText.setTextColor(getResources().getColor(R.color.verydarkred));
                    }

                }
            });

            // The screen starts with the stock tab coloured as active.
            stockTabText.setTextColor(getResources().getColor(R.color.verydarkred));
            deliveryTabText.setTextColor(getResources().getColor(R.color.lightGreyTab));

            // addAll copies references, so selected flags set through these lists land on the same
            // entries the manager holds.
            readingItems = new ArrayList<EventEntry>();
            readingItems.addAll(StockSubmitManager.getInstance().getData().stockItems);

            deliveryRecords = new ArrayList<SiteInfo>();
            deliveryRecords.addAll(StockSubmitManager.getInstance().getData().categories);
            selectedReadingCount = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts the New Relic agent with crash reporting only when a key is stored; otherwise nothing
     * is started.
     */
    private void initNewRelic() {
        String key = PreferenceStore.getInstance().getNewRelicKey();
        if (!StringUtils.isEmpty(key)) {
            NewRelic.withApplicationToken(key).withLogLevel(1)
                    .withCrashReportingEnabled(true)
                    .start(this);
        }
    }

    /**
     * Closes the screen with RESULT_OK once the app reports no logged-in user; the isActive
     * argument is only passed on to the base class.
     */
    @Override
    public void onSessionStateChanged(boolean isActive) {
        super.onSessionStateChanged(isActive);
        if (!AppState.isLoggedIn) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onTitleBarClose() {
        finish();
    }

    /**
     * When request code 6 or 7 returns, any reading or tank selections are cleared and the edit
     * label is reset. When both counts were non-zero, the tank label is the last one written.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 6 || requestCode == 7) {
            if (selectedReadingCount != 0) {

                selectedReadingCount = 0;
                allSelected = false;
                // applySelectAll is skipped when there are no reading items, since it indexes
                // readingItems by row.
                if (readingItems != null && readingItems.size() > 0)
                    applySelectAll(selectAllCheck, allSelected);
                editButton.setText(LocalizationUtils.getText(activity, "vmife_enter_stock") + " ("
                        + selectedReadingCount + ")");
            }

            if (selectedTankCount != 0) {
                selectedTankCount = 0;
                editButton.setText(LocalizationUtils.getText(activity, "vmife_edit_tank") + " ("
                        + selectedTankCount + ")");
                clearDeliverySelections();
            }
        }
    }

    /**
     * Leaving this screen clears the manager's loaded data, then sets the slide-out transition.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        StockSubmitManager.getInstance().clear();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();

    }

    /**
     * Shared click handler for the back, home, site picker and status bar resend controls
     * registered with this activity.
     */
    @Override
    public void onClick(final View v) {
        backButton = (ImageButton) findViewById(R.id.backImageButtonId);
        homeButton = (ImageButton) findViewById(R.id.homeButtonId);
        if (v.getId() == R.id.backImageButtonId) {
            onBackPressed();

        }
        else if (v.getId() == R.id.homeButtonId) {
            // Home navigation is posted to the UI thread's queue, while finish() below runs at
            // once.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Navigator.getInstance().openHomeScreen(StockAndDeliveryOverview.this);
                    overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
                }
            });
            finish();
        }
        else if (v.getId() == R.id.pelraRio_sitesListPicker) {
            // The picker image opens the spinner's drop-down as if the spinner itself were tapped.
            siteSpinner.performClick();
        }
        else {
            // Either the resend button or the whole status bar starts a resend, but only while
            // logged in. ResendTask gets cache stats for every site and runs through New Relic's
            // AsyncTask wrapper.
            if (AppState.submissionStatusBar != null
                    && (v.getId() == AppState.submissionStatusBar.getResendImageButton().getId()
                    || v.getId() == AppState.submissionStatusBar.getId())) {
                if (AppState.isLoggedIn) {

                    AsyncTaskInstrumentation.execute(new ResendTask(this), PageCacheManager
                            .getInstance(this).collectStats(
                                    AppState.siteArray));

                }
            }

        }
    }

    /**
     * Setup order matters. The layout must come before any view lookup, and initViews must come
     * before the spinner and permission steps because it sets the site and the views.
     * updateEditPermission must come before loadContent because the table builders read
     * editEnabled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.stock_delivery_layout);

        // loading stays true through setup. The first onItemSelected callback, caused by setting
        // the adapter and selection, comes after layout and reports the current site, so it is
        // swallowed.
        loading = true;
        initNewRelic();

        loading = true;
        initViews();

        setupSiteSpinner();
        // Site has changed
        siteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(
                    AdapterView<?> parent,
                    View view,
                    int index,
                    long id) {
                // A reload starts only outside setup and only for a different site; reselecting
                // the current site does nothing.
                if (!loading && index != AppState.siteIndex) {
                    AppState.siteIndex = index;
                    loadReason = LoadReason.SITE_CHANGE;
                    // show the loading progress dialog
                    progressDialog = ProgressDialog.show(activity, "",
                            LocalizationUtils.getGroupText(activity, "login", "label_load"),
                            true);
                    // loading must be false when the worker starts, since run() does nothing
                    // otherwise.
                    loading = false;
                    Thread thread = new Thread(activity);
                    thread.start();
                }
                // Any callback clears the guard, so after the first one, later site changes can
                // reload.
                loading = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        updateEditPermission();
        loadContent();
    }

    /**
     * Closes the screen if the user is no longer logged in, then registers this activity with the
     * page cache and with the status bar's resend button.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!AppState.isLoggedIn) {
            finish();
        }
        PageCacheManager.getInstance(this).setListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        if (AppState.submissionStatusBar != null)
            AppState.submissionStatusBar.attachResendListener(this);
    }

    /**
     * Worker body started by the spinner listener. It reloads the manager for the chosen site,
     * then rebuilds the lists and tables on the UI thread. On any failure it dismisses the
     * progress dialog and returns before touching the views, and a service error is shown as an
     * alert.
     */
    @Override
    public void run() {
        if (!loading) {
            try {
                // The site is taken from the snapshot at the index the listener stored.
                AppState.currentSite = AppState.siteSnapshot[AppState.siteIndex];
                // The manager is cleared, then loaded twice for the site, once with each flag
                // value.
                StockSubmitManager.getInstance().clear();
                StockSubmitManager.getInstance().load(this, AppState.currentSite.getSiteId(), false);
                StockSubmitManager.getInstance().load(this, AppState.currentSite.getSiteId(), true);
            } catch (ServiceException e) {

                progressDialog.dismiss();
                String code = "";
                // Example: error code 12 gives a code text of 12, while a negative code is left
                // out of the alert.
                if (e.getErrorCode() >= 0) {
                    code += e.getErrorCode();
                }
                AppUtils.showAlert(this, code, e.getErrorMessage());
                return;
            } catch (Exception e) {
                progressDialog.dismiss();
                e.printStackTrace();
                return;
            }

            // View work must happen on the UI thread, so the rebuild is posted there after loading
            // finishes.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    readingItems = new ArrayList<EventEntry>();
                    readingItems.addAll(StockSubmitManager.getInstance().getData().stockItems);

                    deliveryRecords = new ArrayList<SiteInfo>();
                    deliveryRecords.addAll(StockSubmitManager.getInstance().getData().categories);
                    // Both tables are emptied first because the builders only append.
                    readingTable.removeAllViews();
                    deliveryTable.removeAllViews();

                    // The counters and select-all restart at zero for the new rows.
                    selectedReadingCount = 0;
                    selectedTankCount = 0;
                    allSelected = false;
                    if (stockTab.getVisibility() == View.VISIBLE) {
                        editButton.setText(LocalizationUtils.getText(activity, "vmife_enter_stock") + " ("
                                + selectedReadingCount + ")");
                    }
                    else if (deliveryTabText.getVisibility() == View.VISIBLE) {
                        editButton
                                .setText(LocalizationUtils.getText(activity, "vmife_edit_tank") + " ("
                                        + selectedTankCount + ")");
                    }
                    // Check permission to see if we can edit this page.
                    updateEditPermission();
                    // Reconstruct the readings
                    buildReadingTable();
                    buildDeliveryTable();
                }
            });

        }
        // The dialog is dismissed as soon as the rebuild is posted, not after it has run.
        if (null != progressDialog) {
            progressDialog.dismiss();
        }

    }

    /**
     * Walks every delivery block and every row of its inner table, showing the untick image and
     * clearing the pump flag found through the row's two index tags. It expects each child of an
     * inner table to be a row built by buildDeliveryTable.
     */
    void clearDeliverySelections() {
        for (int i = 0; i < deliveryTable.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) deliveryTable.getChildAt(i);
            TableLayout table = (TableLayout) row.findViewById(R.id.stock_delivery_record_table);

            for (int j = 0; j < table.getChildCount(); j++) {
                TableRow deliveryRows = (TableRow) table.getChildAt(j);
                ImageView selectionButton = (ImageView) deliveryRows
                        .findViewById(R.id.delivery_select_check);
                selectionButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selection_untick));
                deliveryRecords.get((Integer) selectionButton.getTag(R.id.tag_first)).getPumps()
                        .get((Integer) selectionButton.getTag(R.id.tag_second)).setSelected(false);
            }
        }
    }

    /**
     * Reasons for a load; in this class only SITE_CHANGE is ever assigned, to loadReason.
     */
    private enum LoadReason {
        NONE, SITE_CHANGE, RESUME, DELIVERY
    }
}
