/*
 * Shows the price and volume history of one pump: each StockEntry in DataManager's pumpEntries
 * becomes a block with a timestamped heading and a sub-table of per-product rows. onCreate reads
 * the site's permission bits first. initViews then finds the pump group by the title passed in the
 * intent and hands the entries to populateHistory. With no entries, a permissions-conflict panel
 * is shown instead. The priceVisible and volumeVisible flags, set once by readPermissions, hide
 * the price and volume columns and their delimiters in every block. The screen closes itself on
 * going offline or when resumed while logged out.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.cache.PageCacheManager;
import app.changerequest.ChangeRequestGroup;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.core.Constants;
import app.core.StringUtils;
import app.navigation.BaseActivity;
import app.navigation.Navigator;
import app.permissions.PermissionManager;
import app.stock.model.ItemSnapshot;
import app.stock.model.StockEntry;
import app.data.DataManager;
import app.views.ViewFinder;
import app.views.ViewFinder2;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.PermissionsConflictLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import java.util.ArrayList;

/**
 * Rows are inflated with a null parent, which is why the InflateParams lint check is suppressed;
 * they are attached to their table afterwards with addView.
 */
@SuppressLint("InflateParams")
public class PumpPriceVolumeHistoryActivity extends BaseActivity {

    /**
     * Site group from AppState.nearbySites whose title matches the intent's index key; its
     * category is shown as the page heading. It stays null when no title matches.
     */
    private ChangeRequestGroup pump;
    /**
     * Page-level heading. populateHistory declares a local of the same name for each block's date
     * line, so only the code before that declaration reaches this field.
     */
    private TextView pricesTitle;
    /**
     * Outer table holding one inflated block per entry. populateHistory shadows it with each
     * block's inner sub-table and uses this.pricesTable to reach this one.
     */
    private TableLayout pricesTable;
    private PermissionsConflictLayout permissionsConflictLayout;
    /**
     * Set from permission bits in readPermissions before initViews runs, and read for every block
     * and every item row.
     */
    private boolean priceVisible, volumeVisible;
    /**
     * Raw list whose elements are cast to StockEntry one by one in populateHistory.
     */
    private ArrayList historyEntries;
    /**
     * Value passed under Constants.currencyKey; it is appended after the localized currency label
     * of each block.
     */
    private String pumpId;

    /**
     * Must run after setContentView, since every view lookup here reads the inflated layout.
     */
    private void initViews() {

        // Adding Submission Status Bar
        AppState.submissionStatusBar = (SubmissionStatusBar) this.findViewById(R.id.historyPumpPricesSubmissionStatusBarId);
        // Registers this activity as the cache manager's listener; onResume repeats this each time
        // the screen comes back.
        PageCacheManager.getInstance(this).setListener(PumpPriceVolumeHistoryActivity.this);

        titleBar = (TitleBarLayout) this
                .findViewById(R.id.historyPumpPricesHeader);
        titleBar.headerText.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingPumpPricesHistory).toUpperCase());
        titleBar.setVisibility(View.VISIBLE);
        titleBar.setTitleBarListener(PumpPriceVolumeHistoryActivity.this);


        ViewFinder vf = new ViewFinder(this, PumpPriceVolumeHistoryActivity.this);
        pricesTitle = vf.findTextView(R.id.historyPumpPricesAndVolumesTitle);
        pricesTable = (TableLayout) this.findViewById(R.id.historyPumpPricesTable);

        permissionsConflictLayout = (PermissionsConflictLayout) this.findViewById(R.id.permissions_conflict_layout);
        permissionsConflictLayout.setEmailButtonContent(LocalizationUtils.getOthersString(this, "permission_email"));

        // getExtras() is dereferenced directly, so the launching intent has to carry extras.
        String indexKey = getIntent().getExtras().getString(Constants.shellSiteIndexKey);
        pumpId = getIntent().getExtras().getString(Constants.currencyKey);

        pump = null;
        // Linear search by exact, case-sensitive title; the first match wins and later duplicates
        // are ignored.
        for (ChangeRequestGroup p : AppState.nearbySites) {
            if (p.getTitle().equals(indexKey)) {
                pump = p;
                break;
            }
        }

        historyEntries = DataManager.getInstance(this).pumpEntries;

        // A null or empty list is treated as missing rights: instead of a table, the conflict
        // panel with a prefilled email is shown.
        if (historyEntries != null && historyEntries.size() > 0) {
            populateHistory(historyEntries);
        } else {

            // The email body is four localized fragments joined by single spaces.
            String permissionErrorMessage = LocalizationUtils.getOthersString(this, "permission_error") + " " + LocalizationUtils.getOthersString(this, "viewing")
                    + " " + LocalizationUtils.getOthersString(this, "pump_permission") + " " + LocalizationUtils.getOthersString(this, "comprice_focal");

            permissionsConflictLayout.setConflictMessage(LocalizationUtils.getOthersString(this, "permission_conflict_2"));
            permissionsConflictLayout.setEmailDetails(LocalizationUtils.getOthersString(this, "permission_email")
                    , LocalizationUtils.getOthersString(this, "permission_email_subject"), permissionErrorMessage);
            permissionsConflictLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Starts at index 1, so the first child of the table is kept. Each later child that is a
     * TableRow loses its cells, but the empty row itself stays. Children of other types, such as
     * the LinearLayout blocks populateHistory adds, are left untouched.
     */
    public void clearRows(TableLayout table) {
        int childs = table.getChildCount();
        for (int i = 1; i < childs; i++) {
            View child = table.getChildAt(i);
            if (child instanceof TableRow)
                ((ViewGroup) child).removeAllViews();
        }
    }

    /**
     * Builds one block per entry, in list order, and appends it to the outer table. Each block
     * gets its own ViewFinder2 and its own sub-table of item rows.
     */
    private void populateHistory(ArrayList listEntries) {

        clearRows(pricesTable);

        int entriesLength = listEntries.size();

        if (entriesLength > 0) {
            LinearLayout mainRow;

            for (int i = 0; i < entriesLength; i++) {

                // Inflated without a parent; it is attached to the outer table only after all its
                // item rows are in place.
                mainRow = (LinearLayout) LayoutInflater.from(PumpPriceVolumeHistoryActivity.this).inflate(R.layout.history_pump_prices_row, null);

                // Only the first iteration sets the page heading, and it reads the pump found in
                // initViews.
                if (i == 0) {
                    pricesTitle.setText(pump.getCategory());    // Pump Name
                }

                TableLayout pricesTable = (TableLayout) mainRow.findViewById(R.id.fuelPrice_currentPricesAndVolumesTable2);    // SubTable

                ViewFinder2 vf2 = new ViewFinder2(PumpPriceVolumeHistoryActivity.this);
                vf2.setRootView(mainRow);

                TextView pricesTitle = vf2.findTextView(R.id.fuelPricing_currentPricesAndVolumesSubTitle2);
                TextView pricesCurrency = vf2.findHeaderTextView(R.id.fuelPricing_currentPricesAndVolumesCurrency2);
                TextView volumeHeader = vf2.findHeaderTextView(R.id.fuelPrice_currentPricesAndVolumesVolume2);
                TextView priceHeader = vf2.findHeaderTextView(R.id.fuelPrice_currentPricesAndVolumesPrice2);
                TextView volumeTitleText = vf2.findHeaderTextView(R.id.volume_measurement_id);

                // Localized header texts
                String lastEdited = null;
                // The translation lookup is guarded. If it throws or yields an empty string, a
                // second lookup is made with the key followed by a space.
                try {
                    lastEdited = LocalizationUtils.getTranslatedString(this, "Others", "last_edited") + ":";
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (StringUtils.isEmpty(lastEdited)) {
                    lastEdited = LocalizationUtils.getTranslatedString(this, "Others", "last_edited ") + ":";
                }

                // The heading is first built with literal {date} and {time} markers, which
                // replacePlaceholders then swaps for the entry's formatted timestamp.
                pricesTitle.setText(lastEdited + " {date} " + LocalizationUtils.getTranslatedString(PumpPriceVolumeHistoryActivity.this, "Others", ConfigKeys.fuelPricingAt) + " {time}");
                pricesCurrency.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingCurrency) + ": ");
                volumeHeader.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingCurrentPricesAndVolumesVolume));
                priceHeader.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingCurrentPricesPrice));

                StockEntry entry = (StockEntry) listEntries.get(i);

                // Reads back the text just set, so this must follow the setText above.
                String dateFormatted = replacePlaceholders("{date}", "{time}", entry.timestamp, (String) pricesTitle.getText());
                pricesTitle.setText(dateFormatted);
                pricesCurrency.setText(pricesCurrency.getText() + pumpId);

                // entry.source is used as a localization key; when no translation is found, the
                // raw value is shown.
                String source = LocalizationUtils.getOthersString(this, entry.source);
                if (StringUtils.isEmpty(source)) {
                    source = entry.source;
                }

                volumeTitleText.setText(LocalizationUtils.getOthersString(this, ConfigKeys.fuelPricingCurrentPricesAndVolumesVolume) + ": " + source);

                // An empty source hides the whole volume caption line, even though its localized
                // prefix was already set.
                if (StringUtils.isEmpty(source)) {
                    volumeTitleText.setVisibility(View.GONE);
                }

                // Header columns are hidden per block, matching the cells hidden in each item row
                // below.
                if (!priceVisible) {
                    ((LinearLayout) mainRow.findViewById(R.id.title_price_delimeter)).setVisibility(View.GONE);
                    priceHeader.setVisibility(View.GONE);
                }

                if (!volumeVisible) {
                    volumeTitleText.setVisibility(View.GONE);
                    ((LinearLayout) mainRow.findViewById(R.id.title_vol_delimeter)).setVisibility(View.GONE);
                    volumeHeader.setVisibility(View.GONE);
                }

                ArrayList<ItemSnapshot> entryItems = entry.items;
                for (ItemSnapshot e : entryItems) {
                    // An item of a product the site does not sell gets no row.
                    if (!DataManager.getInstance(this).containsProduct(DataManager.getInstance(this).siteId, e.description)) {
                        continue;
                    }

                    String title;
                    // With showProductNames the name comes from the product catalogue by
                    // description. Without it, the item's currency field is shown as the title.
                    if (AppState.getSiteDetails().cultureSettings.showProductNames) {
                        title = DataManager.getInstance(this).findProduct(DataManager.getInstance(this).siteId, e.description).siteName;
                    } else {
                        title = e.currency;
                    }

                    // Quantity and price are turned into strings by concatenation and formatted
                    // with the site's volume and price formats; site details are loaded again for
                    // each item.
                    String volume = StringUtils.formatPrice(e.quantity + "", AppState.loadSiteDetails(PumpPriceVolumeHistoryActivity.this)
                                    .cultureSettings.volumeFormat, false);

                    String price = StringUtils.formatPrice(e.unitPrice + "", AppState.loadSiteDetails(PumpPriceVolumeHistoryActivity.this)
                                    .cultureSettings.priceFormat, false);

                    TableRow tableRow = (TableRow) LayoutInflater.from(PumpPriceVolumeHistoryActivity.this).inflate(R.layout.fuelprice_currentprices_row, null);

                    vf2.setRootView(tableRow);
                    vf2.findTextView(R.id.fuelPrice_currentPricesAndVolumesCell1).setText(title);

                    TextView volumeTxtView = vf2.findTextView(R.id.fuelPrice_currentPricesAndVolumesCell2);

                    volumeTxtView.setText(volume);
                    // A negative quantity blanks the cell instead of showing a formatted value;
                    // the price cell below follows the same rule.
                    if (e.quantity < 0) {
                        volumeTxtView.setText("");
                    }

                    if (!volumeVisible) {
                        ((LinearLayout) tableRow.findViewById(R.id.VolumeDelimeter)).setVisibility(View.GONE);
                        volumeTxtView.setVisibility(View.GONE);

                    }

                    TextView priceTxtView = vf2.findTextView(R.id.fuelPrice_currentPricesAndVolumesCell3);
                    priceTxtView.setText(price);
                    if (e.unitPrice < 0) {
                        priceTxtView.setText("");
                    }

                    if (!priceVisible) {
                        ((LinearLayout) tableRow.findViewById(R.id.pumpDelimeter)).setVisibility(View.GONE);
                        priceTxtView.setVisibility(View.GONE);
                    }

                    // Only items whose product is in the catalogue get a row, each followed by a
                    // horizontal divider row.
                    if (DataManager.getInstance(this).containsProduct(DataManager.getInstance(this).siteId, e.description)) {
                        // This adds to the block's sub-table, the local pricesTable, not to the
                        // outer one.
                        pricesTable.addView(tableRow);

                        tableRow = (TableRow) LayoutInflater.from(PumpPriceVolumeHistoryActivity.this).inflate(R.layout.fuelprice_currentprices_delim_hor, null);

                        pricesTable.addView(tableRow);
                    }
                }
                // this. selects the outer field, since a local of the same name shadows it inside
                // this loop.
                this.pricesTable.addView(mainRow);
            }

        } else {

            // Reached only when called with an empty list; it builds the same conflict panel as
            // initViews.
            String permissionErrorMessage = LocalizationUtils.getOthersString(this, "permission_error") + " " + LocalizationUtils.getOthersString(this, "viewing")
                    + " " + LocalizationUtils.getOthersString(this, "pump_permission") + " " + LocalizationUtils.getOthersString(this, "comprice_focal");

            permissionsConflictLayout.setConflictMessage(LocalizationUtils.getOthersString(this, "permission_conflict_2"));
            permissionsConflictLayout.setEmailDetails(LocalizationUtils.getOthersString(this, "permission_email")
                    , LocalizationUtils.getOthersString(this, "permission_email_subject"), permissionErrorMessage);
            permissionsConflictLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the rights of AppState.currentSite by its title. Bit 0x80 of the position value
     * enables prices and bit 0x40 enables volumes: position 0xC0 shows both, 0x40 shows only
     * volumes, and 0x00 hides both columns.
     */
    private void readPermissions() {
        String cpid = AppState.currentSite.getTitle();
        int pagePermissions = PermissionManager.getInstance(this).getSiteRights(cpid).position;

        priceVisible = (pagePermissions & 0x80) == 0x80;
        volumeVisible = (pagePermissions & 0x40) == 0x40;
    }

    @Override
    public void onSessionStateChanged(boolean online) {
        super.onSessionStateChanged(online);
        // Going offline closes the screen; coming online leaves it as it is.
        if (!online) {
            finish();
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        // The slide-right animation applies to the transition started by super.onBackPressed.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The back button goes through onBackPressed, so it gets the same slide-right animation.
        if (v.getId() == titleBar.backButton.getId()) {
            onBackPressed();
            finish();
        } else if (v.getId() == titleBar.homeButton.getId()) {
            // Home replaces this screen with the home screen using a zoom-out animation.
            Navigator.getInstance().openHomeScreen(PumpPriceVolumeHistoryActivity.this);
            PumpPriceVolumeHistoryActivity.this.overridePendingTransition(R.anim.no_animation,
                    R.anim.zoom_center_out);
            PumpPriceVolumeHistoryActivity.this.finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.history_pump_prices);
        // Permissions must be read before initViews, because populateHistory reads priceVisible
        // and volumeVisible while building rows.
        readPermissions();
        try {
            // Any exception thrown while building the screen is swallowed, leaving whatever views
            // were built up to that point.
            this.initViews();
        } catch (Exception e) {
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // AppState.submissionStatusBar is a shared static that HelpAndSupportActivity also
        // assigns, so it is pointed back at this screen's bar on every resume.
        PageCacheManager.getInstance(PumpPriceVolumeHistoryActivity.this).setListener(PumpPriceVolumeHistoryActivity.this);

        // This looks up the same view id as initViews and attaches the resend listener when the
        // status bar is present.
        AppState.submissionStatusBar = (SubmissionStatusBar) this.findViewById(R.id.historyPumpPricesSubmissionStatusBarId);
        if (AppState.submissionStatusBar != null) {
            AppState.submissionStatusBar.attachResendListener(PumpPriceVolumeHistoryActivity.this);
        }

        // A screen resumed after logout closes itself, after the listeners above have been set.
        if (!AppState.isLoggedIn) {
            finish();
        }
    }


    /**
     * {placeholders} update happens here
     */
    public String replacePlaceholders(String datePlaceholder, String timePlaceholder, long timestamp, String title) {
        // splitDateTime returns the date at index 0 and the time at index 1. With parts D and T,
        // the title "Last edited: {date} at {time}" becomes "Last edited: D at T". Every
        // occurrence of each marker is replaced.
        String[] datetime = StringUtils.splitDateTime(this, timestamp);
        return title.replace(datePlaceholder, datetime[0]).replace(timePlaceholder, datetime[1]);
    }
}
