/*
 * Shows fuel prices for one site in up to three sections: recommended sell-in and sell-out prices,
 * current pump prices and volumes, and competitor prices. Each section is built as rows of a
 * TableLayout from lists held by the DataManager singleton. initViews reads the site's permission
 * record, binds views and listeners, and fills the site spinner. A site or competitor pick, a
 * resume with AppState.needsRefresh set, or a button tap first sets pendingRefresh or
 * pendingOperation. It then shows a progress dialog and starts a new Thread whose target is this
 * activity, so run() loads data off the UI thread and posts the rebuilds back through
 * runOnUiThread. The empty flags raised while sections are filled feed updatePermissionWarning,
 * which shows or hides the permissions panel.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.cache.PageCacheManager;
import app.changerequest.ChangeRequestGroup;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.core.Constants;
import app.core.Logger2;
import app.core.StringUtils;
import errors.ApiException;
import errors.ServiceException;
import app.data.DataManager;
import app.model.PermissionFlags;
import app.model.ValueEntry;
import app.navigation.BaseActivity;
import app.navigation.Navigator;
import app.permissions.PermissionManager;
import app.site.manager.SiteManager;
import app.stock.model.ItemSnapshot;
import app.stock.model.StockEntry;
import app.track.RouteTrack;
import app.transitions.ActivityTransitions;
import app.widgets.StockSpinnerAdapter;
import app.views.ViewFinder;
import app.views.ViewFinder2;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.PermissionsConflictLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Implements Runnable so that run() is the body of every worker thread started here; one pass of
 * run() serves one request, chosen from pendingRefresh first and from pendingOperation only when
 * pendingRefresh is NONE.
 */
@SuppressLint({"SimpleDateFormat", "NewApi", "InflateParams"})
public class FuelPricingActivity extends BaseActivity implements Runnable {

    // These four keys serve only as values of pendingOperation: onClick stores one before starting
    // a worker, and run() compares it with equals to choose which screen to open.
    private final String sellInOutHistoryKey = "SellInOut_ShowHistory";
    private final String currentPricesHistoryKey = "CurrentPricesAndVolumes_ShowHistory";
    private final String currentPricesEditKey = "CurrentPricesAndVolumes_Edit";
    private final String competitorEditKey = "Current_Competitor_Edit";
    public String noDataMessage = "N/A";

    // The last started background thread. waitForWorker spins on it before a new thread replaces
    // it, so a new run() does not begin while the previous thread is still alive.
    private Thread worker;
    private TextView competitorCellPrice;
    // Spinner position of the chosen competitor, mirrored into AppState.selectedCompetitorIndex;
    // trackIndexFor turns it into an index into the site's attachment array, because tracks with a
    // blank title are not listed in the spinner.
    private int selectedCompetitorIndex;
    private String currentSiteName;
    private String competitorSiteName;
    // Holds one of the four keys above or "export", and the empty string when no operation is
    // pending; run() clears it at the end of its operation branch.
    private String pendingOperation;
    private TextView currentCurrencyText;
    private LinearLayout recommendedLayout;
    private LinearLayout competitorPricesLayout;
    private LinearLayout currentPricesLayout;
    LinearLayout exportStatusLayout;
    private TextView competitorCurrencyText;
    private TextView competitorSubTitle;
    private TextView recommendedSubTitle1, recommendedSubTitle2;
    private TextView measurementText;
    private TextView recommendedCurrency;
    private TextView currentSubTitle;
    private TextView competitorTitle;
    private TextView recommendedTitle;
    private ImageView sitesPicker;
    private Spinner sitesSpinner;
    private ImageView competitorSitesPicker;
    private Spinner competitorSitesSpinner;
    private TableLayout currentPricesTable;
    private TableLayout recommendedPricesTable;
    private TableLayout competitorPricesTable;
    private Button recommendedHistoryButton;
    private Button priceAndVolumesHistoryButton;
    private Button competitorHistoryButton;
    private Button priceAndVolumesEditButton;
    private Button competitorEditButton;
    private TextView currentVolumeTitle;
    private TextView currentPricesTitle;
    private TextView currentPriceTitle;
    private TextView recommendedSellInTitle;
    private TextView recommendedSellOutTitle;
    TextView exportButtonText;
    ImageView exportTickImage;
    private Resources resources;
    private PermissionsConflictLayout permissionsConflictLayout;
    // The dialog shown just before each worker starts. The field keeps only the newest one, and
    // run() dismisses whichever dialog it holds when the pass ends or fails.
    private ProgressDialog progressDialog = null;
    // NONE means no refresh is pending. Callers set SITE_CHANGE, COMPETITOR_CHANGE or RESUME
    // before starting a worker, and the UI part of run() sets it back to NONE after its rebuild.
    private RefreshType pendingRefresh;
    // True until the first COMPETITOR_CHANGE pass. That pass skips fetching competitor data and
    // only displays the competitor entries DataManager already holds. Later passes fetch data for
    // the chosen track.
    private boolean skipFirstSave = true;
    // True until the first SITE_CHANGE or RESUME pass finishes on the UI thread. While it is set,
    // a SITE_CHANGE pass does not reload site data, and onResume does not start a refresh.
    private boolean firstLoad;
    // The four access flags are set by loadPermissions from bits of permissionRecord.position.
    // They decide which sections initViews and the SITE_CHANGE pass show and which ones
    // refreshAllSections fills.
    private boolean pumpAccess;
    private boolean recommendedAccess;
    private boolean currentPricesAccess;
    private boolean competitorAccess;
    // Left compound drawables that mark a price as higher, lower or equal to the previous one;
    // getArrowDrawable and populateCompetitorPrices choose among them.
    private Drawable levelIncreaseDrawable;
    private Drawable levelDecreaseDrawable;
    private Drawable levelEqualDrawable;
    // Rights of the current site; each isAllowedFor check in this class tests a bit against it.
    // loadPermissions replaces it on every call, and buildPermissionMessage loads it only when it
    // is still null.
    private ValueEntry permissionRecord;
    // Set at the end of initViews and used by anonymous classes and threads as the Context. Code
    // that reads it, such as populateCompetitorPrices, must run after initViews.
    private FuelPricingActivity activityRef;
    // A section sets its flag when it has nothing to list; updatePermissionWarning names every
    // flagged section, and site reloads clear all three flags.
    public boolean currentEmpty, recommendedEmpty;
    boolean competitorEmpty;
    boolean isInitialized;
    boolean permissionDenied;
    // Copied from the verified field of the newest sell-out entry and cleared when sell-out prices
    // are not permitted; updateExportButton reads it to decide whether the export button is
    // enabled.
    boolean exportEnabled;

    // Rebuilds the competitor spinner from the tracks attached to the site record and sets
    // competitorEmpty when there is no track at all.
    private void updateCompetitorSites() {

        RouteTrack[] tracks = DataManager.getInstance(this).siteRecord.getAttachments();

        if (tracks != null) {
            competitorEmpty = false;
            int i = 0;
            int rows = tracks.length;
            ArrayList<String> competitorSites = new ArrayList<>();


            for (i = 0; i < rows; i++) {
                // Tracks with a blank title are left out; trackIndexFor skips the same tracks so
                // that spinner positions map back to array indexes.
                if (StringUtils.isBlank(tracks[i].getTitle())) {
                    continue;
                }

                String address = tracks[i].getCode();

                // The code gets a ", " suffix only when present. Example: category "Shop A", code
                // "Main Rd", summary "North" gives "Shop A\nMain Rd, North"; with a blank code it
                // gives "Shop A\nNorth".
                if (StringUtils.isBlank(address)) address = "";
                else address += ", ";

                competitorSites.add(tracks[i].getCategory() + "\n" + address + tracks[i].getSummary());
            }

            // rows counts every track, skipped ones included, so an array holding only blank-title
            // tracks still takes this branch and installs an empty adapter with competitorEmpty
            // false.
            if (rows > 0) {
                competitorEmpty = false;
                String[] items = competitorSites.toArray(new String[competitorSites.size()]);
                ArrayAdapter<String> competitorSitesAdapter =
                        new StockSpinnerAdapter(this,
                                R.layout.spinner_with_wrapping, items);

                competitorSitesAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_with_wrapping);
                competitorSitesSpinner.setAdapter(competitorSitesAdapter);
            } else
                competitorEmpty = true;
        } else
            competitorEmpty = true;
    }

    // Fills the competitor table from DataManager.competitorEntries. Entry 0 is shown, and its
    // timestamp dates the subtitle. Entry 1, or failing that a later entry, supplies each
    // product's earlier price, which sets the direction arrow. Nothing is drawn when the list is
    // null or empty.
    private void populateCompetitorPrices() {
        ViewFinder2 finder = new ViewFinder2(this);
        ArrayList<StockEntry> competitorEntries = DataManager.getInstance(this).competitorEntries;

        if (competitorEntries != null && competitorEntries.size() > 0) {

            // The subtitle tag is the template built in initViews, holding {date} and {time}
            // placeholders that formatDateTime fills from the entry's timestamp.
            competitorSubTitle.setText(StringUtils.formatDateTime(this, competitorEntries.get(0).timestamp, competitorSubTitle.getTag().toString(),
                    "{date}", "{time}"));

            competitorSiteName = DataManager.getInstance(this).getSiteName(competitorEntries.get(0).code);

            competitorTitle.setText(LocalizationUtils.getTranslatedString(this, "Others", "Competitor_prices"));
            competitorCellPrice = (TextView) findViewById(R.id.fuelPricing_competitorPricesCellPrice);
            finder.wrapTextView(competitorCellPrice);
            competitorCellPrice.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingCurrentPricesPrice));

            // The tag keeps the base currency label set in initViews, so adding the site name to
            // it on every call never lets the text grow.
            if (competitorSiteName != null)
                competitorCurrencyText.setText(competitorCurrencyText.getTag().toString() + competitorSiteName);


            StockEntry first = competitorEntries.get(0);
            StockEntry second = null;

            if (competitorEntries.size() > 1)
                second = competitorEntries.get(1);

            for (int i = 0; i < first.items.size(); i++) {

                ItemSnapshot firstItem = first.items.get(i);
                ItemSnapshot secondItem = null;
                // A product the competitor does not carry gets no row, so its name is not looked up.
                if (!DataManager.getInstance(activityRef).containsProduct(DataManager.getInstance(this).competitorId, firstItem.description))
                    continue;

                // The earlier price is searched for in order. First comes the second entry's item
                // at the same index, used when its description matches. Next, entries from index 2
                // onward are searched by description; the second entry itself is not searched
                // again by description.
                if (second != null) {
                    if (second.items == null || second.items.size() <= i
                            || !firstItem.description.equals(second.items.get(i).description)) {
                        for (int x = 2; x < competitorEntries.size(); x++) {
                            for (int y = 0; y < competitorEntries.get(x).items.size(); y++) {
                                if (firstItem.description.equals(competitorEntries.get(x).items.get(y).description)) {
                                    secondItem = competitorEntries.get(x).items.get(y);
                                    break;

                                }
                            }
                            if (secondItem != null)
                                break;
                        }

                        // For an empty description, every entry is scanned for its first
                        // empty-description item, and the second entry's item at that position,
                        // when in range, becomes secondItem; later entries overwrite earlier
                        // matches.
                        if (firstItem.description.equals("")) {

                            for (int x = 0; x < competitorEntries.size(); x++) {
                                StockEntry tmpEntries = competitorEntries.get(x);

                                for (int y = 0; y < tmpEntries.items.size(); y++)
                                    if (firstItem.description.equals(tmpEntries.items.get(y).description)) {
                                        if (second.items != null && y < second.items.size())
                                            secondItem = second.items.get(y);
                                        break;
                                    }

                            }
                        }
                    } else {
                        secondItem = second.items.get(i);
                    }
                }


                // price is the display text, formatted with the last argument false and used
                // whatever the value. firstPrice and secondPrice use true and are only used for
                // the comparison below.
                String firstPrice = "", secondPrice = "", price = "";
                try {

                    price = StringUtils.formatPrice("" + firstItem.unitPrice, AppState.loadSiteDetails(this).cultureSettings.priceFormat, false);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }


                // Comparison code: "0" means no arrow, "1" current above earlier, "2" below, "3"
                // equal. Example: 1.559 against 1.499 gives "1" and the increase drawable. A
                // unitPrice of -1.0 on either side leaves "0".
                String operator = "0";

                if (firstItem != null && firstItem.unitPrice != -1.0) {
                    firstPrice = StringUtils.formatPrice("" + firstItem.unitPrice, AppState.loadSiteDetails(this).cultureSettings.priceFormat, true);

                    if (secondItem != null && secondItem.unitPrice != -1.0) {
                        secondPrice = StringUtils.formatPrice("" + secondItem.unitPrice, AppState.loadSiteDetails(this).cultureSettings.priceFormat, true);
                        // The formatted strings are parsed back with Double.valueOf, so the
                        // comparison works on the values as rounded by the format rather than on
                        // the raw doubles.
                        operator = Double.valueOf(firstPrice) > Double.valueOf(secondPrice) ? "1" : Double.valueOf(firstPrice) < Double.valueOf(secondPrice) ? "2" : "3";

                    }

                }

                // A fresh row is inflated for every product, so no drawable or text carries over
                // from an earlier row.
                TableRow row = (TableRow) LayoutInflater.from(this).inflate(
                        R.layout.fuelprice_competitorsite_row, null);

                finder.setRoot(row);

                TextView competitorName1 = finder.findTextView(R.id.fuelPricing_competitorPricesCell1);
                // With showProductNames on, the site's name for the product is looked up by
                // competitor id and description; otherwise the item's currency field is shown.
                competitorName1.setText((AppState.getSiteDetails().cultureSettings.showProductNames ?
                        DataManager.getInstance(this)
                                .findProduct(DataManager.getInstance(this).competitorId, first.items.get(i).description).siteName :

                        first.items.get(i).currency));


                Drawable arrow = operator.equals("0") ? null : operator.equals("1") ? levelIncreaseDrawable : operator.equals("2") ? levelDecreaseDrawable : levelEqualDrawable;

                TextView competitorPrice = finder.findTextView(R.id.fuelPricing_competitorPricesCell2);

                // The arrow is only attached for a price above zero; a zero or negative price
                // shows its text with no arrow.
                if (firstItem.unitPrice > 0.0) {
                    competitorPrice.setText(price);
                    competitorPrice.setCompoundDrawablesWithIntrinsicBounds(arrow, null, null, null);

                } else {

                    competitorPrice.setText(price);
                }

                // Repeats the containsProduct check made before the name lookup, so every row that
                // gets here is added. A separator row follows each product row, so the table
                // alternates data and delimiter rows after its header.
                if (DataManager.getInstance(activityRef).containsProduct(DataManager.getInstance(this).competitorId, first.items.get(i).description)) {
                    competitorPricesTable.addView(row);

                    TableRow delimRow = (TableRow) LayoutInflater.from(this).inflate(
                            R.layout.fuelprice_competitorsite_delim_hor, null);
                    competitorPricesTable.addView(delimRow);
                }
            }
        }
    }

    // Rebuilds the screen from data already in DataManager. It runs on the UI thread, from the
    // posted part of run() and from the export confirmation. The competitor price table is only
    // cleared here; loadCompetitorAfterRefresh fills it after a COMPETITOR_CHANGE pass.
    private void refreshAllSections() {
        clearTableRows(recommendedPricesTable);
        clearTableRows(competitorPricesTable);
        clearTableRows(currentPricesTable);
        // On the UI thread runOnUiThread runs the action at once, so the empty adapter is in place
        // before updateCompetitorSites installs the new list.
        resetSpinnerAsync(competitorSitesSpinner);

        competitorSubTitle.setText("");
        competitorCurrencyText.setText(competitorCurrencyText.getTag().toString());
        currentSubTitle.setText("");

        // The recommended section is rebuilt when either list is loaded and the permission allows
        // it. The currency label is rebuilt from its tag plus the current site name.
        if (DataManager.getInstance(this).sellInEntries != null || DataManager.getInstance(this).sellOutEntries != null) {
            if (recommendedAccess) {
                recommendedSubTitle1.setText(recommendedSubTitle1.getTag().toString());
                recommendedSubTitle2.setText(recommendedSubTitle2.getTag().toString());
                recommendedCurrency.setText(recommendedCurrency.getTag().toString() + currentSiteName);

                populateRecommendedPrices();
                updateExportButton();
            }
        }


        if (competitorAccess) {

            updateCompetitorSites();
        }

        // Only the newest pump entry is shown. With no entries the section is still passed null,
        // so its headers follow the permissions, and currentEmpty is raised.
        if (pumpAccess || currentPricesAccess) {
            Logger2.log("mPumpPricesAndVolumeOverview", DataManager.getInstance(this).pumpEntries + "");

            if (DataManager.getInstance(this).pumpEntries != null && DataManager.getInstance(this).pumpEntries.size() > 0) {

                populateCurrentPrices(DataManager.getInstance(this).pumpEntries.get(0));
            } else {
                currentEmpty = true;
                populateCurrentPrices(null);
            }

        }

        // Runs last so that the warning reflects the empty flags set by the populate calls above.
        updatePermissionWarning();
    }


    // Shows or hides the volume and price columns, in the headers and in each row, and fills one
    // row per item of the entry that the site carries. A null or item-less entry leaves the table
    // empty.
    private void populateCurrentPrices(StockEntry entry) {

        // Bit 64 controls the volume column and bit 128 the price column.
        boolean visibleVolumePermission = PermissionManager.getInstance(this)
                .isAllowedFor(64, permissionRecord);

        boolean visiblePricePermission = PermissionManager.getInstance(this)
                .isAllowedFor(128, permissionRecord);
        TextView currentVolume = (TextView) findViewById(R.id.fuelPrice_currentPricesAndVolumesVolume);
        LinearLayout volumeDelimeter = (LinearLayout) findViewById(R.id.VolumeTitleDelimeter);
        if (!visibleVolumePermission) {
            if (volumeDelimeter != null)
                volumeDelimeter.setVisibility(View.GONE);
            setViewVisibility(currentVolume, View.GONE);

        } else {
            setViewVisibility(currentVolume, View.VISIBLE);
            volumeDelimeter.setVisibility(View.VISIBLE);
        }

        // currentVolume and volumeDelimeter are reused here for the price header and its
        // delimiter.
        currentVolume = (TextView) findViewById(R.id.fuelPrice_currentPricesAndVolumesPrice);
        volumeDelimeter = (LinearLayout) findViewById(R.id.PriceTitleDelimeter);
        if (!visiblePricePermission) {
            setViewVisibility(currentVolume, View.GONE);
            volumeDelimeter.setVisibility(View.GONE);
        } else {
            currentVolume.setVisibility(View.VISIBLE);
            volumeDelimeter.setVisibility(View.VISIBLE);
        }


        currentCurrencyText.setText(currentCurrencyText.getTag() + currentSiteName);


        if (entry != null && entry.items.size() > 0) {
            currentSubTitle.setText(StringUtils.formatDateTime(this, entry.timestamp, currentSubTitle.getTag().toString(),
                    "{date}", "{time}"));
            currentCurrencyText.setText(currentCurrencyText.getTag() + currentSiteName);

            // The unit is the localized text for entry.source, falling back to the raw source when
            // no translation is found.
            String unit = LocalizationUtils.getOthersString(this, entry.source);

            if (StringUtils.isBlank(unit))
                unit = entry.source;


            // The measurement line reads "<volume label>: <unit>". It is hidden when volume may
            // not be shown or the unit is blank.
            if (!visibleVolumePermission || StringUtils.isBlank(unit)) {
                measurementText.setVisibility(View.GONE);
            } else {

                measurementText.setText(LocalizationUtils.getOthersString(activityRef, ConfigKeys.fuelPricingCurrentPricesAndVolumesVolume) + ": " + unit);
            }

            for (ItemSnapshot snapshot : entry.items) {
                TableRow row = (TableRow) LayoutInflater.from(this).inflate(
                        R.layout.fuelprice_currentprices_row, null);

                ViewFinder2 finder = new ViewFinder2(this);
                finder.setRoot(row);

                TextView productName = finder.findTextView(R.id.fuelPrice_currentPricesAndVolumesCell1);
                bindProductName(snapshot, productName);

                TextView volume = finder.findTextView(R.id.fuelPrice_currentPricesAndVolumesCell2);
                // A negative quantity, such as -1.0, leaves the volume cell empty; other values
                // use the site's volume format.
                volume.setText(snapshot.quantity < 0.0 ? "" : StringUtils.formatPrice("" + snapshot.quantity, AppState.loadSiteDetails(this).cultureSettings.volumeFormat, false));

                LinearLayout volumeDelim = (LinearLayout) row.findViewById(R.id.VolumeDelimeter);
                if (!visibleVolumePermission) {
                    setViewVisibility(volume, View.GONE);
                    if (volumeDelim != null)
                        volumeDelim.setVisibility(View.GONE);

                } else {
                    setViewVisibility(volume, View.VISIBLE);
                    if (volumeDelim != null)
                        volumeDelim.setVisibility(View.VISIBLE);
                }

                TextView price = finder.findTextView(R.id.fuelPrice_currentPricesAndVolumesCell3);
                String priceText = "";
                // A negative unit price likewise shows an empty cell; other values use the site's
                // price format.
                if (snapshot.unitPrice < 0.0)
                    priceText = "";
                else
                    priceText = StringUtils.formatPrice("" + snapshot.unitPrice, AppState.loadSiteDetails(this).cultureSettings.priceFormat, false);
                price.setText(priceText);

                LinearLayout volumeDelim1 = (LinearLayout) row.findViewById(R.id.pumpDelimeter);
                if (!visiblePricePermission) {
                    setViewVisibility(price, View.GONE);
                    if (volumeDelim1 != null)
                        volumeDelim1.setVisibility(View.GONE);

                } else {
                    setViewVisibility(price, View.VISIBLE);
                    if (volumeDelim1 != null)
                        volumeDelim1.setVisibility(View.VISIBLE);
                }


                // Rows of products the current site does not carry are built but never added, so
                // only carried products appear, each followed by a separator row.
                if (DataManager.getInstance(activityRef).containsProduct(DataManager.getInstance(this).siteId, snapshot.description)) {

                    currentPricesTable.addView(row);

                    TableRow delimRow = (TableRow) LayoutInflater.from(this).inflate(
                            R.layout.fuelprice_currentprices_delim_hor, null);
                    currentPricesTable.addView(delimRow);
                }
            }
        } else {
            // The section only counts as empty when at least one of its two columns may be seen.
            if (visibleVolumePermission || visiblePricePermission) {
                currentEmpty = true;
            }
        }
    }

    // Fills the recommended table in one of four layouts, chosen by the sell-in bit (16) and the
    // sell-out bit (8): both, only sell-in, only sell-out, or neither. Both sellInEntries and
    // sellOutEntries must be non-null, because size() is called on each; index 0 is the current
    // entry and index 1 the previous one.
    private void populateRecommendedPrices() {

        ViewFinder2 finder = new ViewFinder2(this);
        boolean sellInPermission = PermissionManager.getInstance(this).isAllowedFor(16, permissionRecord);
        boolean sellOutPermission = PermissionManager.getInstance(this).isAllowedFor(8, permissionRecord);

        LinearLayout sellInDelim = (LinearLayout) findViewById(R.id.sellInTitleDelim);
        LinearLayout sellOutDelim = (LinearLayout) findViewById(R.id.sellOutTitleDelim);

        // The export button appears only when the site's culture settings enable it and sell-out
        // prices are permitted.
        if (AppState.loadSiteDetails(this).cultureSettings.showRsopExportStatus && sellOutPermission) {
            exportStatusLayout.setVisibility(View.VISIBLE);

        } else
            exportStatusLayout.setVisibility(View.GONE);

        StockEntry sellInCurrent = DataManager.getInstance(this).sellInEntries.size() > 0 ? DataManager.getInstance(this).sellInEntries.get(0) : null;
        StockEntry sellInPrevious = DataManager.getInstance(this).sellInEntries.size() > 1 ? DataManager.getInstance(this).sellInEntries.get(1) : null;
        StockEntry sellOutCurrent = DataManager.getInstance(this).sellOutEntries.size() > 0 ? DataManager.getInstance(this).sellOutEntries.get(0) : null;
        StockEntry sellOutPrevious = DataManager.getInstance(this).sellOutEntries.size() > 1 ? DataManager.getInstance(this).sellOutEntries.get(1) : null;

        // A verified current sell-out entry enables export; the export in run() stores the entry
        // with verified set to false.
        if (sellOutCurrent != null)
            exportEnabled = sellOutCurrent.verified;

        // With both permissions, sell-in and sell-out items are paired by their currency field,
        // ignoring case, and each pair becomes one row with both price columns.
        if (sellInPermission && sellOutPermission) {
            recommendedTitle.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingRecommendedPrices));

            recommendedSubTitle1.setVisibility(View.VISIBLE);
            recommendedSellInTitle.setVisibility(View.VISIBLE);
            setViewVisibility(sellInDelim, View.VISIBLE);

            recommendedSubTitle2.setVisibility(View.VISIBLE);
            recommendedSellOutTitle.setVisibility(View.VISIBLE);
            setViewVisibility(sellOutDelim, View.VISIBLE);

            if ((sellInCurrent != null && sellInCurrent.items != null) || (sellOutCurrent != null && sellOutCurrent.items != null)) {
                if (sellInCurrent != null)
                    recommendedSubTitle1.setText(recommendedSubTitle1.getTag().toString() + " " + StringUtils.formatDate(this, sellInCurrent.timestamp));
                else
                    recommendedSubTitle1.setText(recommendedSubTitle1.getTag().toString());

                if (sellOutCurrent != null)
                    recommendedSubTitle2.setText(recommendedSubTitle2.getTag().toString() + " " + StringUtils.formatDate(this, sellOutCurrent.timestamp));
                else
                    recommendedSubTitle2.setText(recommendedSubTitle2.getTag().toString());


                // tableSize is the larger item count when a sell-out list exists and 0 otherwise,
                // so without sell-out items no row is built. Example: 3 sell-in and 5 sell-out
                // items, of which 3 pair up, give 5 rows; the last 2 rows take the 2 unpaired
                // sell-out items in order.
                int sellInItemSize = sellInCurrent != null ? sellInCurrent.items.size() : 0;
                int tableSize = 0;
                ArrayList<ItemSnapshot> singleSellOut = new ArrayList<ItemSnapshot>();

                if (sellOutCurrent != null && sellOutCurrent.items != null) {
                    // When sell-out has no more items than sell-in, singleSellOut stays empty, so
                    // unpaired sell-out items are not listed.
                    if (sellInItemSize < sellOutCurrent.items.size()) {
                        tableSize = sellOutCurrent.items.size();

                        // Collect sell-out items that have no matching sell-in item
                        for (int i = 0; i < tableSize; i++) {
                            boolean contains = false;
                            for (int j = 0; j < sellInItemSize; j++) {
                                if (sellOutCurrent.items.get(i).currency.equalsIgnoreCase(sellInCurrent.items.get(j).currency)) {

                                    contains = true;
                                    break;
                                }
                            }
                            if (!contains) {
                                singleSellOut.add(sellOutCurrent.items.get(i));
                            }
                        }
                    } else
                        tableSize = sellInItemSize;
                }

                int maxItems = tableSize;
                // Rows below the sell-in count are driven by sell-in item i and its paired
                // sell-out item; the remaining rows each take the next unpaired sell-out item from
                // the front of singleSellOut.
                for (int i = 0; i < maxItems; i++) {
                    ItemSnapshot sellInBegin = null;
                    ItemSnapshot sellOutBegin = null;
                    ItemSnapshot sellInBeginLast = null;
                    ItemSnapshot sellOutBeginLast = null;

                    if (sellInCurrent != null && sellInCurrent.items.size() > i) {

                        sellInBegin = sellInCurrent.items.get(i);

                        // The previous sell-in price is searched for only when index i exists in
                        // the previous entry; findMatchingPrice then prefers the item with the
                        // same currency field.
                        if (sellInPrevious != null && sellInPrevious.items != null && sellInPrevious.items.size() > 0 && i < sellInPrevious.items.size()) {
                            sellInBeginLast = findMatchingPrice(i, sellInBegin, sellInPrevious);
                        }
                    }

                    if (sellOutCurrent != null && sellOutCurrent.items != null) {
                        if (sellInBegin != null) {

                            for (int j = 0; j < sellOutCurrent.items.size(); j++) {
                                if (sellInBegin.currency.equalsIgnoreCase(sellOutCurrent.items.get(j).currency)) {

                                    sellOutBegin = sellOutCurrent.items.get(j);
                                    if (sellOutPrevious != null && sellOutPrevious.items != null && sellOutPrevious.items.size() > 0 && j < sellOutPrevious.items.size()) {
                                        sellOutBeginLast = findMatchingPrice(j, sellOutBegin, sellOutPrevious);
                                        sellOutPrevious.items.get(j);
                                    }


                                    break;
                                }
                            }

                        } else if (singleSellOut.size() > 0) {

                            sellOutBegin = singleSellOut.get(0);

                            if (sellOutPrevious != null && sellOutPrevious.items != null && sellOutPrevious.items.size() > 0) {

                                if (sellOutPrevious.items.size() > 0) {
                                    sellOutBeginLast = findMatchingPrice(0, sellOutBegin, sellOutPrevious);
                                    sellOutPrevious.items.get(0);
                                }
                            }
                            // Taking the item off the front makes the next row use the next
                            // unpaired sell-out item.
                            singleSellOut.remove(0);
                        }


                    }

                    TableRow row = (TableRow) LayoutInflater.from(this).inflate(
                            R.layout.fuelprice_recommendedprices_row, null);
                    finder.setRoot(row);

                    TextView productName = finder.findTextView(R.id.fuelPricing_recommendedPricesCell1);
                    // The name comes from the sell-out item; a row without one leaves the name
                    // cell as inflated.
                    bindProductName(sellOutBegin, productName);

                    TextView sellIn = finder.findTextView(R.id.fuelPricing_recommendedPricesCell2);
                    // Rows past the last sell-in item show "-" in the sell-in column.
                    if (sellInItemSize > i) {
                        bindRecommendedBuyPrice(sellInBegin, sellInBeginLast, sellIn);
                    } else {
                        String nullPrice = "-";
                        sellIn.setText(nullPrice);
                    }

                    LinearLayout sellInDelimLayout = (LinearLayout) row.findViewById(R.id.sellInDelimID);


                    sellInDelimLayout.setVisibility(View.VISIBLE);
                    sellIn.setVisibility(View.VISIBLE);

                    TextView sellOut = finder.findTextView(R.id.fuelPricing_recommendedPricesCell3);
                    bindSellOutPrice(sellOutBegin, sellOutBeginLast, sellOut);

                    LinearLayout sellOutDelimLayout = (LinearLayout) row.findViewById(R.id.sellOutDelimID);

                    sellOutDelimLayout.setVisibility(View.VISIBLE);
                    sellOut.setVisibility(View.VISIBLE);

                    // Only rows with a sell-out item of a product the site carries are added, so a
                    // sell-in item without a sell-out partner is dropped in this layout.
                    if (sellOutBegin != null && DataManager.getInstance(activityRef).containsProduct(DataManager.getInstance(this).siteId, sellOutBegin.description)) {

                        addRecommendedRow(row);


                    }

                }

            } else {
                // With no current items, only the subtitles are dated, skipping a timestamp of -1,
                // and the section is flagged empty.
                if (sellInCurrent != null)
                    if (sellInCurrent.timestamp != -1)
                        recommendedSubTitle1.setText(recommendedSubTitle1.getTag().toString() + " " + StringUtils.formatDate(this, sellInCurrent.timestamp));
                if (sellOutCurrent != null)
                    if (sellOutCurrent.timestamp != -1)
                        recommendedSubTitle2.setText(recommendedSubTitle2.getTag().toString() + " " + StringUtils.formatDate(this, sellOutCurrent.timestamp));


                recommendedEmpty = true;

            }
        } else if (sellInPermission && !sellOutPermission) {
            // Sell-in only: export is turned off, the sell-out header and column are hidden, and
            // the table lists every current sell-in item.
            recommendedTitle.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingNetNsipPrices));
            exportEnabled = false;
            recommendedSubTitle1.setVisibility(View.VISIBLE);
            recommendedSellInTitle.setVisibility(View.VISIBLE);

            setViewVisibility(sellInDelim, View.VISIBLE);

            recommendedSubTitle2.setVisibility(View.GONE);
            recommendedSellOutTitle.setVisibility(View.GONE);
            setViewVisibility(sellOutDelim, View.GONE);

            sellOutDelim.setBackgroundColor((getResources().getColor(R.color.semiGrey)));

            // An empty sell-in list ends the method early, so no row is built and the section is
            // flagged empty.
            if (sellInCurrent == null || sellInCurrent.items == null || sellInCurrent.items.size() <= 0) {


                if (sellInCurrent != null)
                    if (sellInCurrent.timestamp != -1)
                        recommendedSubTitle1.setText(recommendedSubTitle1.getTag().toString() + " " + StringUtils.formatDate(this, sellInCurrent.timestamp));
                recommendedEmpty = true;

                return;
            }


            recommendedSubTitle1.setText(recommendedSubTitle1.getTag().toString() + " " + StringUtils.formatDate(this, sellInCurrent.timestamp));

            // Each sell-in item gets a row. Its previous price comes from findMatchingPrice when
            // index i exists in the previous entry.
            for (int i = 0; i < sellInCurrent.items.size(); i++) {

                ItemSnapshot begin = sellInCurrent.items.get(i);
                ItemSnapshot last = null;

                if (sellInPrevious != null && sellInPrevious.items != null && sellInPrevious.items.size() > 0 && i < sellInPrevious.items.size()) {

                    last = findMatchingPrice(i, begin, sellInPrevious);
                }

                TableRow row = (TableRow) LayoutInflater.from(this).inflate(
                        R.layout.fuelprice_recommendedprices_row, null);
                finder.setRoot(row);

                TextView productName = finder.findTextView(R.id.fuelPricing_recommendedPricesCell1);
                bindProductName(begin, productName);

                TextView sellIn = finder.findTextView(R.id.fuelPricing_recommendedPricesCell2);
                bindRecommendedBuyPrice(begin, last, sellIn);

                LinearLayout sellInDelimLayout = (LinearLayout) row.findViewById(R.id.sellInDelimID);


                sellInDelimLayout.setVisibility(View.VISIBLE);
                sellIn.setVisibility(View.VISIBLE);

                TextView sellOut = finder.findTextView(R.id.fuelPricing_recommendedPricesCell3);
                LinearLayout sellOutDelimLayout = (LinearLayout) row.findViewById(R.id.sellOutDelimID);

                sellOut.setVisibility(View.GONE);
                sellOutDelimLayout.setVisibility(View.GONE);

                if (DataManager.getInstance(activityRef).containsProduct(DataManager.getInstance(this).siteId, begin.description)) {


                    addRecommendedRow(row);

                }


            }

        } else if (sellOutPermission && !sellInPermission) {
            // Sell-out only, the mirror of the case above: export follows the entry's verified
            // flag, and the sell-in header and column are hidden.
            recommendedTitle.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingRecommendedRsopPrices));

            if (sellOutCurrent != null)
                exportEnabled = sellOutCurrent.verified;


            recommendedSubTitle1.setVisibility(View.GONE);
            recommendedSellInTitle.setVisibility(View.GONE);
            setViewVisibility(sellInDelim, View.GONE);
            sellInDelim.setBackgroundColor((getResources().getColor(R.color.semiGrey)));


            recommendedSubTitle2.setVisibility(View.VISIBLE);
            recommendedSellOutTitle.setVisibility(View.VISIBLE);
            setViewVisibility(sellOutDelim, View.VISIBLE);


            if (sellOutCurrent == null || sellOutCurrent.items == null || sellOutCurrent.items.size() <= 0) {

                if (sellOutCurrent != null)
                    if (sellOutCurrent.timestamp != -1)
                        recommendedSubTitle2.setText(recommendedSubTitle2.getTag().toString() + " " + StringUtils.formatDate(this, sellOutCurrent.timestamp));

                recommendedEmpty = true;

                return;
            }


            recommendedSubTitle2.setText(recommendedSubTitle2.getTag().toString() + " " + StringUtils.formatDate(this, sellOutCurrent.timestamp));

            for (int i = 0; i < sellOutCurrent.items.size(); i++) {


                ItemSnapshot begin = sellOutCurrent.items.get(i);
                ItemSnapshot last = null;

                // As above, the previous price is searched for only when index i exists in the
                // previous sell-out entry.
                if (sellOutPrevious != null && sellOutPrevious.items != null && sellOutPrevious.items.size() > 0 && i < sellOutPrevious.items.size()) {

                    last = findMatchingPrice(i, begin, sellOutPrevious);
                }


                TableRow row = (TableRow) LayoutInflater.from(this).inflate(
                        R.layout.fuelprice_recommendedprices_row, null);
                finder.setRoot(row);

                TextView productName = finder.findTextView(R.id.fuelPricing_recommendedPricesCell1);
                bindProductName(begin, productName);

                TextView sellIn = finder.findTextView(R.id.fuelPricing_recommendedPricesCell2);
                LinearLayout sellInDelimLayout = (LinearLayout) row.findViewById(R.id.sellInDelimID);


                sellInDelimLayout.setVisibility(View.GONE);
                sellIn.setVisibility(View.GONE);

                TextView sellOut = finder.findTextView(R.id.fuelPricing_recommendedPricesCell3);

                bindSellOutPrice(begin, last, sellOut);

                LinearLayout sellOutDelimLayout = (LinearLayout) row.findViewById(R.id.sellOutDelimID);

                sellOutDelimLayout.setVisibility(View.VISIBLE);
                sellOut.setVisibility(View.VISIBLE);

                if (DataManager.getInstance(activityRef).containsProduct(DataManager.getInstance(this).siteId, begin.description)) {

                    addRecommendedRow(row);

                }


            }
        } else {
            // Neither permission: export is disabled at once and the section is flagged empty.
            exportEnabled = false;
            updateExportButton();
            recommendedEmpty = true;
        }
    }

    // The spinner position equals the index into AppState.nearbySites. initViews relies on this when
    // it selects AppState.siteIndex.
    private void populateSitesSpinner() {

        // Each nearby site contributes its category as the entry text; with no sites the spinner
        // keeps its current adapter.
        int i = 0;
        String[] competitorSites = new String[AppState.nearbySites.length];

        for (ChangeRequestGroup track : AppState.nearbySites) {
            String address = track.getCategory();

            competitorSites[i] = address;
            i++;
        }

        if (competitorSites.length > 0) {
            ArrayAdapter<String> competitorSitesAdapter = new StockSpinnerAdapter(
                    this, R.layout.spinner_with_wrapping, competitorSites);
            competitorSitesAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_with_wrapping);
            sitesSpinner.setAdapter(competitorSitesAdapter);
        }
    }

    // Replaces the spinner's adapter with an empty one, posting the change to the UI thread so
    // that worker threads may call it.
    private void resetSpinnerAsync(final Spinner spinner) {
        final FuelPricingActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String[] prices = new String[]{};
                ArrayAdapter<String> competitorSitesAdapter = new ArrayAdapter<String>(activity, R.layout.spinner_with_wrapping, prices);
                competitorSitesAdapter.setDropDownViewResource(
                        R.layout.spinner_dropdown_item_with_wrapping);
                spinner.setAdapter(competitorSitesAdapter);
            }
        });
    }


    // Parses both strings as doubles, so both must be numeric text; it never takes the "0" case,
    // so it returns one of the three level drawables. Example: "1.60" against "1.55" gives the
    // increase drawable.
    private Drawable getArrowDrawable(String first, String second) {

        String comparisonResult = Double.valueOf(first) > Double.valueOf(second) ? "1" : Double.valueOf(first) < Double.valueOf(second) ? "2" : "3";

        return comparisonResult.equals("0") ? null : comparisonResult.equals("1") ? levelIncreaseDrawable : comparisonResult.equals("2") ? levelDecreaseDrawable : levelEqualDrawable;
    }

    // Shows a sell-in price, formatted with the site's sip format. The current item must be
    // non-null; a negative price leaves the cell empty. An arrow against the previous price is
    // added only when a previous item exists.
    private void bindRecommendedBuyPrice(ItemSnapshot sellInBeginCurrent, ItemSnapshot sellInBeginLast, TextView sellIn) {
        if (sellInBeginCurrent.unitPrice < 0) {
            String nullPrice = "";
            sellIn.setText(nullPrice);
            return;
        }

        String sellInBeginCurrentValue = StringUtils.formatPrice("" + sellInBeginCurrent.unitPrice, AppState.loadSiteDetails(this).cultureSettings.sipFormat, false);
        Drawable arrowDrawable =
                sellInBeginLast == null ?
                        null
                        : getArrowDrawable(
                        StringUtils.formatPrice("" + sellInBeginCurrent.unitPrice, AppState.loadSiteDetails(this).cultureSettings.sipFormat, true),
                        StringUtils.formatPrice("" + sellInBeginLast.unitPrice, AppState.loadSiteDetails(this).cultureSettings.sipFormat, true));

        // The text and arrow are set on the view that wrapTextView returns, not on sellIn
        // directly, as the other bind methods also do.
        ViewFinder2 finder = new ViewFinder2(this);
        TextView parent = finder.wrapTextView(sellIn);
        parent.setText(sellInBeginCurrentValue);
        parent.setCompoundDrawablesWithIntrinsicBounds(arrowDrawable, null, null, null);
    }

    // Shows a sell-out price in the site's price format. With both items it adds an arrow, and a
    // negative current price shows "-". With only a current item the formatted value is shown
    // without an arrow and without the negative check. With no current item the cell shows "-".
    private void bindSellOutPrice(ItemSnapshot sellOutBeginCurrent, ItemSnapshot sellOutBeginLast, TextView sellOut) {
        if (sellOutBeginCurrent != null && sellOutBeginLast != null) {

            if (sellOutBeginCurrent.unitPrice < 0) {
                String nullPrice = "-";
                sellOut.setText(nullPrice);
                return;
            }

            String sellOutBeginCurrentValue = StringUtils.formatPrice("" + sellOutBeginCurrent.unitPrice, AppState.loadSiteDetails(this).cultureSettings.priceFormat, false);
            Drawable arrowDrawable = getArrowDrawable(
                    StringUtils.formatPrice("" + sellOutBeginCurrent.unitPrice, AppState.loadSiteDetails(this).cultureSettings.priceFormat, true),
                    StringUtils.formatPrice("" + sellOutBeginLast.unitPrice, AppState.loadSiteDetails(this).cultureSettings.priceFormat, true));


            ViewFinder2 finder = new ViewFinder2(this);
            TextView parent = finder.wrapTextView(sellOut);
            parent.setText(sellOutBeginCurrentValue);
            parent.setCompoundDrawablesWithIntrinsicBounds(arrowDrawable, null, null, null);
        } else if (sellOutBeginCurrent != null) {

            // No previous item, so no arrow is attached.
            String sellOutBeginCurrentValue = StringUtils.formatPrice("" + sellOutBeginCurrent.unitPrice, AppState.loadSiteDetails(this).cultureSettings.priceFormat, false);
            ViewFinder2 finder = new ViewFinder2(this);
            TextView parent = finder.wrapTextView(sellOut);
            parent.setText(sellOutBeginCurrentValue);

        } else {
            String nullPrice = "-";
            sellOut.setText(nullPrice);
        }
    }

    // When showProductNames is set, the product's display name is looked up by site id and
    // description. Otherwise the item's currency field is shown. A null item, or one of a product
    // the site does not sell (its row is not shown), leaves the view unchanged.
    private void bindProductName(ItemSnapshot sellOutBegin, TextView productName) {
        if (sellOutBegin != null && DataManager.getInstance(this).containsProduct(DataManager.getInstance(this).siteId, sellOutBegin.description)) {
            String productNameValue;
            productNameValue = (AppState.getSiteDetails().cultureSettings.showProductNames ?
                    DataManager.getInstance(this)
                            .findProduct(DataManager.getInstance(this).siteId, sellOutBegin.description).siteName :
                    sellOutBegin.currency);


            ViewFinder2 finder = new ViewFinder2(this);
            TextView parent = finder.wrapTextView(productName);
            parent.setText(productNameValue);
        }

    }

    // Appends the row and then a separator row, keeping the same data and delimiter alternation as
    // the other tables.
    private void addRecommendedRow(TableRow row) {
        recommendedPricesTable.addView(row);

        TableRow delimRow = (TableRow) LayoutInflater.from(this).inflate(
                R.layout.fuelprice_recommendedprices_delim_hor, null);
        recommendedPricesTable.addView(delimRow);
    }

    // Returns the previous item for a current one. It takes the item at the same index when the
    // currency fields are equal, comparing case-sensitively. Otherwise it takes the first item
    // whose currency field matches ignoring case, and falls back to the same index when none does.
    // Example: current "B" at index 1 with previous ["B","A"] returns index 0. index must be
    // within the previous list.
    private ItemSnapshot findMatchingPrice(int index, ItemSnapshot sellInBegin, StockEntry sellInPrevious) {
        ItemSnapshot sellInBeginLast;
        sellInBeginLast = sellInPrevious.items.get(index);

        if (!sellInBeginLast.currency.equals(sellInBegin.currency)) {
            sellInBeginLast = null;
            for (ItemSnapshot item : sellInPrevious.items) {
                if (item.currency.equalsIgnoreCase(sellInBegin.currency)) {

                    sellInBeginLast = item;
                    break;
                }
            }
            if (sellInBeginLast == null)
                sellInBeginLast = sellInPrevious.items.get(index);
        }
        return sellInBeginLast;
    }

    private String buildPermissionMessage() {

        String message = LocalizationUtils.getOthersString(this, "permission_error") + " ";


        PermissionManager permissionManager = PermissionManager.getInstance(this);

        // Loads the rights by the current site's title when none are held yet.
        if (permissionRecord == null) {
            permissionRecord = permissionManager.getSiteRights(AppState.currentSite.getTitle());
        }

        // Each granted bit raises a viewing or reporting flag and a section flag: 32 and 256 mark
        // comp, 128 and 1024 pumpViewing, 64 and 512 pumpReporting, 16 rsop, 8 nsip.
        PermissionFlags flags = new PermissionFlags();

        if (permissionManager.isAllowedFor(32, permissionRecord)) {
            flags.viewing = true;
            flags.comp = true;
        }

        if (permissionManager.isAllowedFor(256, permissionRecord)) {
            flags.reporting = true;
            flags.comp = true;
        }

        if (permissionManager.isAllowedFor(128, permissionRecord)) {
            flags.viewing = true;
            flags.pumpViewing = true;
        }

        if (permissionManager.isAllowedFor(1024, permissionRecord)) {
            flags.reporting = true;
            flags.pumpViewing = true;
        }

        if (permissionManager.isAllowedFor(64, permissionRecord)) {
            flags.viewing = true;
            flags.pumpReporting = true;
        }

        if (permissionManager.isAllowedFor(512, permissionRecord)) {
            flags.reporting = true;
            flags.pumpReporting = true;
        }


        if (permissionManager.isAllowedFor(16, permissionRecord)) {
            flags.viewing = true;
            flags.rsop = true;
        }

        if (permissionManager.isAllowedFor(8, permissionRecord)) {
            flags.viewing = true;
            flags.nsip = true;
        }

        // The viewing text is used whenever viewing is set; the reporting text is used only when
        // viewing is not.
        if (flags.viewing)
            message += LocalizationUtils.getOthersString(this, "viewing");
        else if (flags.reporting)
            message += LocalizationUtils.getOthersString(this, "reporting");
        else if (flags.viewing && flags.reporting)
            message += LocalizationUtils.getOthersString(this, "viewing") + "/"
                    + LocalizationUtils.getOthersString(this, "reporting");


        // isEnabled records that a section name is already in the message, so the next one is
        // preceded by " / ". Example with bits 32 and 64: "<error> <viewing> <comp> / <pump>
        // <focal>".
        boolean isEnabled = false;

        if (flags.comp) {
            message = message + " " + LocalizationUtils.getOthersString(this, "comp_permission");
            isEnabled = true;
        }

        if (flags.rsop || flags.nsip) {

            if (isEnabled)
                message += " / ";

            message = message + LocalizationUtils.getOthersString(this, "RSOP_NSIP_permission");
            isEnabled = true;
        }


        if (flags.pumpViewing || flags.pumpReporting) {

            if (isEnabled)
                message += " / ";

            message = message + LocalizationUtils.getOthersString(this, "pump_permission");
        }


        message = message + " " + LocalizationUtils.getOthersString(this, "comprice_focal");

        return message;
    }

    // Posts the button update to the UI thread. When enabled, the button is red and clickable with
    // this activity as its listener, reads the export text, and hides the tick. When disabled, it
    // is grey with no listener, reads the exported text, and shows the tick.
    private void updateExportButton() {

        final FuelPricingActivity activity = this;
        final Resources resources = getResources();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (exportEnabled) {
                    exportStatusLayout.setBackgroundDrawable(resources.getDrawable(R.drawable.button_red_large));
                    exportStatusLayout.setEnabled(true);
                    exportStatusLayout.setOnClickListener(activity);
                    String exportButtonTextString = LocalizationUtils.getOthersString(activity, "rsop_export");

                    exportButtonText.setText(exportButtonTextString);
                    exportButtonText.setTextColor(getResources().getColor(R.color.white));
                    exportTickImage.setVisibility(View.GONE);
                } else {
                    exportStatusLayout.setBackgroundDrawable(resources.getDrawable(R.drawable.disabled_grey_button));
                    exportStatusLayout.setEnabled(false);
                    exportStatusLayout.setOnClickListener(null);
                    String exportButtonTextString = LocalizationUtils.getOthersString(activity, "rsop_exported");

                    exportButtonText.setText(exportButtonTextString);
                    exportButtonText.setTextColor(getResources().getColor(R.color.ca2a2a2));
                    exportTickImage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // Builds the body of the permission request mail. The current site's hasPermission check on
    // bits 8 or 16 adds the RSOP/NSIP line, and bits 64 or 128 add the pump line. The panel is
    // filled and shown only when at least one line was added.
    private void sendPermissionEmail() {

        List<String> permissions = new ArrayList<>();
        PermissionManager permissionManager = PermissionManager.getInstance(this);
        if (permissionManager.hasPermission(8, AppState.currentSite.getTitle()) || permissionManager.hasPermission(16, AppState.currentSite.getTitle())) {

            permissions.add(LocalizationUtils.getOthersString(this, "RSOP_NSIP_permission"));
        }

        if (permissionManager.hasPermission(64, AppState.currentSite.getTitle()) || permissionManager.hasPermission(128, AppState.currentSite.getTitle())) {

            permissions.add(LocalizationUtils.getOthersString(this, "pump_permission"));
        }

        String permissionsDetails = "";

        if (permissions.size() > 0) {
            permissionsDetails = LocalizationUtils.getOthersString(this, "permission_error") + " " +
                    LocalizationUtils.getOthersString(this, "viewing") + "/" +
                    LocalizationUtils.getOthersString(this, "reporting") + " ";

            // Lines after the first are preceded by a newline, so each permission sits on its own
            // line of the mail body.
            for (int i = 0; i < permissions.size(); i++) {
                if (i != 0)
                    permissionsDetails += "\n";
                permissionsDetails += permissions.get(i);
            }

            permissionsDetails += " " + LocalizationUtils.getOthersString(this, "comprice_focal");
        }


        String body = permissionsDetails;


        if (!StringUtils.isBlank(body)) {

            String email = LocalizationUtils.getOthersString(activityRef, "permission_email");
            String subject = LocalizationUtils.getOthersString(activityRef, "permission_email_subject");
            permissionsConflictLayout.setEmailDetails(email, subject, body);
            permissionsConflictLayout.setVisibility(View.VISIBLE);
        }


    }

    // Posts to the UI thread. A non-empty AppState.permissionConflicts hides the panel. Otherwise
    // the panel is shown with the conflict text and a mail body from buildPermissionMessage.
    private void showPermissionConflict() {
        final FuelPricingActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AppState.permissionConflicts != null && AppState.permissionConflicts.size() > 0) {

                    permissionsConflictLayout.setVisibility(View.GONE);
                    return;
                }

                permissionsConflictLayout.setConflictMessage(LocalizationUtils.getOthersString(activity, "permission_conflict_2"));

                String body = buildPermissionMessage();

                permissionsConflictLayout.setEmailDetails(LocalizationUtils.getOthersString(activity, "permission_email"),
                        LocalizationUtils.getOthersString(activity, "permission_email_subject"),
                        body);
                permissionsConflictLayout.setVisibility(View.VISIBLE);

            }
        });
    }

    // The competitor edit button needs bit 256 both globally and in the site record. The price and
    // volume edit button needs bits 1024 and 512 in both.
    private void updateEditButtons() {
        boolean competitorViewPermission = PermissionManager.getInstance(this).isAllowed(256) && PermissionManager.getInstance(this).isAllowedFor(256, permissionRecord);

        if (!competitorViewPermission)
            competitorEditButton.setVisibility(View.GONE);
        else
            competitorEditButton.setVisibility(View.VISIBLE);

        boolean pumpEdit = PermissionManager.getInstance(this).isAllowedFor(1024, permissionRecord) && PermissionManager.getInstance(this).isAllowedFor(512, permissionRecord);

        if (!pumpEdit || !PermissionManager.getInstance(this).isAllowed(1024) || !PermissionManager.getInstance(this).isAllowed(512))
            priceAndVolumesEditButton.setVisibility(View.GONE);
        else
            priceAndVolumesEditButton.setVisibility(View.VISIBLE);
    }

    // Lists every section flagged empty, joins the names with "/", and wraps them in the error and
    // closing texts. Example with recommended and current empty: "<error> <viewing>
    // <RSOP_NSIP>/<pump> <focal>". A non-empty body shows the panel through a posted runnable;
    // otherwise the panel is hidden at once.
    private void updatePermissionWarning() {
        List<String> permissions = new ArrayList<>();


        if (recommendedEmpty)
            permissions.add(LocalizationUtils.getOthersString(this, "RSOP_NSIP_permission"));
        if (competitorEmpty)
            permissions.add(LocalizationUtils.getOthersString(this, "comp_permission"));

        if (currentEmpty)
            permissions.add(LocalizationUtils.getOthersString(this, "pump_permission"));


        String permissionsDetails = "";

        if (permissions.size() > 0) {
            permissionsDetails =
                    LocalizationUtils.getOthersString(this, "permission_error") + " " + LocalizationUtils
                            .getOthersString(this, "viewing") + " ";


            for (int i = 0; i < permissions.size(); i++) {


                if (i != 0)
                    permissionsDetails+="/";
                permissionsDetails += permissions.get(i);

            }

            permissionsDetails += " " + LocalizationUtils.getOthersString(this, "comprice_focal");
        }


        String body = permissionsDetails;


        if (!StringUtils.isBlank(body)) {

            String email = LocalizationUtils.getOthersString(this, "permission_email");
            String subject = LocalizationUtils.getOthersString(this, "permission_email_subject");
            permissionsConflictLayout.setEmailDetails(email, subject, body);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    permissionsConflictLayout.setConflictMessage(LocalizationUtils.getOthersString(activityRef, "permission_conflict_2"));
                    permissionsConflictLayout.setVisibility(View.VISIBLE);
                }
            });

        } else
            permissionsConflictLayout.setVisibility(View.GONE);

    }

    // Wires the whole screen. loadPermissions must come before the section-hiding checks, which
    // read the access flags it sets. The tags must be stored after the localized labels are set,
    // because later code rebuilds labels from them. activityRef and the AppState indexes are set
    // before the site spinner is filled and selected.
    @SuppressWarnings("deprecation")
    private void initViews() {

        // Lifts StrictMode checks for the UI thread, so disk or network access made there by later
        // calls is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        permissionsConflictLayout = (PermissionsConflictLayout) findViewById(R.id.permissions_conflict_layout);
        permissionsConflictLayout.setEmailButtonContent(LocalizationUtils.getOthersString(this, "permission_email"));
        permissionsConflictLayout.setConflictMessage(LocalizationUtils.getOthersString(this, "permission_conflict_2"));

        loadPermissions();
        showPermissionConflict();

        resources = getResources();
        levelIncreaseDrawable = resources.getDrawable(R.drawable.level_increase);
        levelDecreaseDrawable = resources.getDrawable(R.drawable.level_decrease);
        levelEqualDrawable = resources.getDrawable(R.drawable.level_equal);


        // The status bar is shared through AppState so that code elsewhere can reach it; onResume
        // replaces the reference again.
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);

        titleBar = (TitleBarLayout) findViewById(R.id.fuelPricingHeader);
        titleBar.setVisibility(View.VISIBLE);
        titleBar.setTitleBarListener(this);

        recommendedLayout = (LinearLayout) findViewById(R.id.recommendedPricesLayoutId);
        currentPricesLayout = (LinearLayout) findViewById(R.id.currentPricesAndVolumeLayoutId);
        competitorPricesLayout = (LinearLayout) findViewById(R.id.competitorPricesLayoutId);
        exportStatusLayout = (LinearLayout) findViewById(R.id.export_status_layout);
        // Export taps reach onClick, which acts only while the layout is enabled.
        exportStatusLayout.setOnClickListener(this);

        ViewFinder finder = new ViewFinder(this, this);

        exportButtonText = finder.findTextView(R.id.export_button_textView);
        exportButtonText.setText(LocalizationUtils.getOthersString(this, "rsop_exported"));

        exportTickImage = (ImageView) findViewById(R.id.export_tick_image);

        // Sections the user may not see are hidden now; the SITE_CHANGE pass shows or hides them
        // again after the access flags are reloaded.
        if (!recommendedAccess)
            hideLayoutView(recommendedLayout);

        if (!competitorAccess)
            hideLayoutView(competitorPricesLayout);

        if (!pumpAccess && !currentPricesAccess) {

            Logger2.log("Hide Section", "Hide Section");
            hideLayoutView(currentPricesLayout);
        }

        sitesSpinner = (Spinner) findViewById(R.id.fuelPrice_sitesList);
        sitesPicker = (ImageView) findViewById(R.id.fuelPrice_sitesListPicker);
        recommendedSubTitle1 = finder.findTextView(R.id.fuelPrice_recommendedPricesSubTitle1);
        recommendedSubTitle2 = finder.findTextView(R.id.fuelPrice_recommendedPricesSubTitle2);
        recommendedCurrency = finder.findTextView(R.id.fuelPrice_recommendedPricesCurrency);
        competitorCurrencyText = finder.findTextView(R.id.fuelPricing_competitorPricesCurrency);
        recommendedPricesTable = (TableLayout) findViewById(R.id.fuelPrice_recommendedPricesTable);


        ViewFinder2 finder2 = new ViewFinder2(this, this);
        recommendedHistoryButton = finder2.findButton(R.id.fuelPrice_recommendedPricesShowHistory);
        competitorHistoryButton = finder2.findButton(R.id.fuelPrice_competitorPricesShowHistory);

        competitorHistoryButton.setOnClickListener(this);
        competitorEditButton = finder2.findButton(R.id.fuelPricing_competitorPricesEdit);
        competitorEditButton.setOnClickListener(this);
        priceAndVolumesEditButton = finder2.findButton(R.id.fuelPrice_priceAndVolumesEdit);
        priceAndVolumesEditButton.setOnClickListener(this);
        priceAndVolumesHistoryButton = finder2.findButton(R.id.fuelPrice_priceAndVolumesShowHistory);
        priceAndVolumesHistoryButton.setOnClickListener(this);

        measurementText = finder.findTextView(R.id.pricesAndVolumesMeasurement);

        currentPricesTable = (TableLayout) findViewById(R.id.fuelPrice_currentPricesAndVolumesTable);
        currentCurrencyText = finder.findTextView(R.id.fuelPricing_currentPricesAndVolumesCurrency);

        currentSubTitle = finder.findTextView(R.id.fuelPricing_currentPricesAndVolumesSubTitle);
        competitorTitle = finder.findTextView(R.id.fuelPricing_competitorPricesTitle);
        competitorSubTitle = finder.findTextView(R.id.fuelPricing_competitorPricesSubTitle);
        competitorPricesTable = (TableLayout) findViewById(R.id.fuelPricing_competitorPricesTable);

        recommendedHistoryButton.setOnClickListener(this);
        sitesPicker.setOnClickListener(this);

        competitorSitesSpinner = (Spinner) findViewById(R.id.fuelPricing_competitorPricesList);
        competitorSitesPicker = (ImageView) findViewById(R.id.fuelPrice_competitorPricesListPicker);

        competitorSitesPicker.setOnClickListener(this);
        recommendedTitle = finder.findTextView(R.id.fuelPrice_recommendedPricesTitle);
        recommendedSellInTitle = finder.findTextView(R.id.fuelPricing_recommendedPricesSellIn);
        recommendedSellOutTitle = finder.findTextView(R.id.fuelPricing_recommendedPricesSellOut);
        currentPricesTitle = finder.findTextView(R.id.fuelPricing_currentPricesAndVolumesTitle);
        currentVolumeTitle = finder.findTextView(R.id.fuelPrice_currentPricesAndVolumesVolume);
        currentPriceTitle = finder.findTextView(R.id.fuelPrice_currentPricesAndVolumesPrice);

        try {
            titleBar.headerText.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingTitle).toUpperCase());
            recommendedSubTitle1.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingSellInValid));
            recommendedSubTitle2.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingSellOutValid));
            recommendedCurrency.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingCurrency) + ": ");
            competitorCurrencyText.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingCurrency) + ": ");
            currentCurrencyText.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingCurrency) + ": ");
            competitorEditButton.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingEdit));
            competitorHistoryButton.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingShowHistory));
            priceAndVolumesEditButton.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingEdit));
            priceAndVolumesHistoryButton.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingShowHistory));

            recommendedSellInTitle.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingRecommendedPricesSellIn));
            recommendedSellOutTitle.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingRecommendedPricesSellOut));
            currentPricesTitle.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingCurrentPricesAndVolumesTitle));
            currentVolumeTitle.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingCurrentPricesAndVolumesVolume));
            currentPriceTitle.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingCurrentPricesPrice));


            recommendedHistoryButton.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingShowHistory));

            // If the first lookup leaves lastEdited blank, a second lookup with the key followed
            // by a space is tried.
            String lastEdited = null;

            try {
                lastEdited = LocalizationUtils.getTranslatedString(this, "Others", "last_edited") + ":";

            } catch (Exception e) {

                e.printStackTrace();
            }
            if (StringUtils.isBlank(lastEdited))
                lastEdited = LocalizationUtils.getTranslatedString(this, "Others", "last_edited ") + ":";

            // Subtitle templates such as "<last edited>: {date} <at> {time}"; formatDateTime fills
            // in the placeholders from an entry's timestamp.
            currentSubTitle.setTag(lastEdited + " {date} " + LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingAt) + " {time}");
            competitorSubTitle.setTag(lastEdited + " {date} " + LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingAt) + " {time}");


        } catch (Exception e) {
            e.printStackTrace();
        }
        // The tags keep the base labels once, so later code can set tag plus suffix, such as a
        // site name or date, without the text growing on each refresh.
        recommendedCurrency.setTag(recommendedCurrency.getText());
        recommendedSubTitle1.setTag(recommendedSubTitle1.getText());
        recommendedSubTitle2.setTag(recommendedSubTitle2.getText());
        currentCurrencyText.setTag(currentCurrencyText.getText());
        competitorCurrencyText.setTag(competitorCurrencyText.getText());


        activityRef = this;
        selectedCompetitorIndex = 0;
        isInitialized = true;
        pendingRefresh = RefreshType.NONE;
        firstLoad = true;
        AppState.selectedCompetitorIndex = 0;
        pendingOperation = "";
        currentSiteName = "";
        AppState.siteIndex = 0;

        // Reads the site index passed by the caller. Missing extras throw and are caught, leaving
        // 0, and an index past the end of nearbySites is reset to 0.
        try {

            AppState.siteIndex = getIntent().getExtras().getInt(Constants.shellSiteIndexKey);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (AppState.siteIndex >= AppState.nearbySites.length) {
            AppState.siteIndex = 0;
        }

        if (AppState.nearbySites.length > 0) {
            AppState.currentSite = AppState.nearbySites[AppState.siteIndex];
            currentSiteName = AppState.currentSite.getCategory();
        }

        // Spinner positions match nearbySites indexes, so selecting siteIndex shows the site
        // chosen above.
        populateSitesSpinner();
        sitesSpinner.setSelection(AppState.siteIndex);
        updateEditButtons();

    }

    // Reads the rights for DataManager's site id and derives the four access flags from bits of
    // position. Example: position 0x50 sets bits 16 and 64, giving recommendedAccess and
    // currentPricesAccess while pumpAccess and competitorAccess stay false.
    private void loadPermissions() {
        permissionRecord = PermissionManager.getInstance(this).getSiteRights(DataManager.getInstance(this).siteId);


        recommendedAccess = ((permissionRecord.position & 0x10) == 16) || ((permissionRecord.position & 8) == 8);
        pumpAccess = ((permissionRecord.position & 0x80) == 128);
        currentPricesAccess = ((permissionRecord.position & 0x40) == 64);
        competitorAccess = ((permissionRecord.position & 0x20) == 32);
    }

    // Throws on a null view; callers null-check where a delimiter may be missing from the layout.
    private void setViewVisibility(View view, int state) {

        view.setVisibility(state);
    }

    private void hideLayoutView(LinearLayout view) {
        view.setVisibility(View.GONE);
    }

    private void showLayoutView(LinearLayout view) {
        view.setVisibility(View.VISIBLE);
    }

    // Maps a competitor spinner position to the index of its track, skipping tracks with a blank
    // site id as updateCompetitorSites does.
    private int trackIndexFor(int position) {
        RouteTrack[] tracks = DataManager.getInstance(this).siteRecord.getAttachments();
        int count = 0;
        for (int i = 0; tracks != null && i < tracks.length; i++) {
            if (StringUtils.isBlank(tracks[i].getTitle())) continue;
            if (count == position) return i;
            count++;
        }
        // A position with no matching titled track is returned unchanged, which is also the result
        // when the attachment array is null.
        return position;
    }

    // Busy-waits until the previous worker thread has finished
    private void waitForWorker() {
        // Runs on the caller's thread, usually the UI thread, and returns only once the previous
        // worker has ended; with no worker it returns at once.
        if (worker != null) {
            while (worker.isAlive()) ;
        }
    }

    // Handles a competitor spinner pick. It clears the competitor table and records the position
    // here and in AppState. It then starts a COMPETITOR_CHANGE pass, which fetches and shows that
    // competitor's prices.
    private void onCompetitorSelected(int position) {


        competitorSubTitle.setText("");

        clearTableRows(competitorPricesTable);
        selectedCompetitorIndex = position;
        AppState.selectedCompetitorIndex = selectedCompetitorIndex;


        pendingRefresh = RefreshType.COMPETITOR_CHANGE;
        progressDialog = ProgressDialog.show(activityRef, "",
                LocalizationUtils.getTranslatedString(activityRef, "login", "label_load"), true);
        waitForWorker();
        worker = new Thread(activityRef);
        worker.start();



        if (isInitialized)
            isInitialized = false;

    }

    // Runs on the worker after a competitor pass. The competitor's site name is looked up off the
    // UI thread. The label, the table and the empty flag are then updated in a posted runnable.
    // Nothing is posted when there are no competitor entries, and any exception is only printed.
    private void loadCompetitorAfterRefresh() {

        try {
            if (DataManager.getInstance(this).competitorEntries != null && DataManager.getInstance(this).competitorEntries.size() > 0) {
                final StockEntry competitorEntry = DataManager.getInstance(this).competitorEntries.get(0);

                if (competitorEntry != null) {
                    competitorSiteName = DataManager.getInstance(this).getSiteName(competitorEntry.code);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (competitorCurrencyText != null)
                                competitorCurrencyText.setText(competitorCurrencyText.getTag().toString() + competitorSiteName);

                            clearTableRows(competitorPricesTable);
                            // An item-less entry marks the competitor section empty instead of
                            // drawing rows; either way the warning is refreshed.
                            if (competitorEntry.items != null && competitorEntry.items.size() > 0) {
                                competitorEmpty = false;

                                updatePermissionWarning();
                                populateCompetitorPrices();
                            } else {
                                competitorEmpty = true;

                                updatePermissionWarning();

                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSessionStateChanged(boolean isValid) {
        super.onSessionStateChanged(isValid);

        // A session that is no longer valid closes the screen.
        if (!isValid) finish();
    }

    /**
     * Clear all rows from table except header.
     *
     * @param tableLayout the table layout.
     */
    public void clearTableRows(TableLayout tableLayout) {
        int childCount = tableLayout.getChildCount();

        // Remove all rows except row for headers
        for (int i = 1; i < childCount; i++) {
            View child = tableLayout.getChildAt(i);
            // TableRow is itself a LinearLayout, so it must be tested first. Rows are emptied and
            // stay in the table, while other LinearLayout children are removed.
            if (child instanceof TableRow) {
                ((ViewGroup) child).removeAllViews();
            } else if (child instanceof LinearLayout) {
                tableLayout.removeViewAt(i);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the loaded site data before leaving, so the next screen that uses DataManager
        // starts from a reset instance.
        DataManager.getInstance(this).reset();
        this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }

    // Handles header buttons first, then one action per view id. Most actions store a
    // pendingOperation, show the loading dialog and start a worker. The two pickers open their
    // spinners, and competitor history navigates directly on the UI thread.
    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Header buttons click
        try {
            if (view.getId() == titleBar.backButton.getId()) {

                onBackPressed();
                finish();
            } else if (view.getId() == titleBar.homeButton.getId()) {
                Navigator.getInstance().openHomeScreen(this);
                this.overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);

                finish();
            }

            if (view.getId() == R.id.fuelPrice_recommendedPricesShowHistory) {
                pendingOperation = sellInOutHistoryKey;
                progressDialog = ProgressDialog.show(this, "",
                        LocalizationUtils.getTranslatedString(this, "login", "label_load"), true);
                waitForWorker();
                worker = new Thread(this);
                worker.start();
            } else if (view.getId() == R.id.fuelPricing_competitorPricesEdit) {

                if (competitorEditButton.isEnabled()) {
                    pendingOperation = competitorEditKey;
                    progressDialog = ProgressDialog.show(this, "",
                            LocalizationUtils.getTranslatedString(this, "login", "label_load"), true);
                    waitForWorker();
                    worker = new Thread(this);
                    worker.start();
                }
            } else if (view.getId() == R.id.fuelPrice_competitorPricesShowHistory) {


                // Stores the track of the selected competitor for the history screen, mapping the
                // spinner position through trackIndexFor, or an empty RouteTrack when no such
                // track exists.
                if (DataManager.getInstance(activityRef).siteRecord.getAttachments() != null && DataManager.getInstance(activityRef).siteRecord.getAttachments().length > trackIndexFor(AppState.selectedCompetitorIndex)) {

                    String competitorTrackSummary = "[View competitor history of site: $1, competitor: $2]";
                    competitorTrackSummary = competitorTrackSummary
                            .replace("$1", AppState.currentSite.getTitle())
                            .replace("$2", DataManager.getInstance(activityRef).competitorId);
                    AppState.selectedCompetitorTrack = DataManager.getInstance(activityRef).siteRecord.getAttachments()[trackIndexFor(AppState.selectedCompetitorIndex)];

                } else
                    AppState.selectedCompetitorTrack = new RouteTrack();

                Navigator.getInstance().openCompetitorHistory(this, AppState.currentSite.getTitle(), competitorSiteName);
            } else if (view.getId() == R.id.fuelPrice_priceAndVolumesEdit) {
                if (priceAndVolumesEditButton.isEnabled()) {
                    pendingOperation = currentPricesEditKey;
                    progressDialog = ProgressDialog.show(this, "",
                            LocalizationUtils.getTranslatedString(this, "login", "label_load"), true);
                    waitForWorker();
                    worker = new Thread(this);
                    worker.start();
                }
            } else if (view.getId() == R.id.fuelPrice_priceAndVolumesShowHistory) {
                pendingOperation = currentPricesHistoryKey;
                progressDialog = ProgressDialog.show(this, "",
                        LocalizationUtils.getTranslatedString(this, "login", "label_load"), true);
                waitForWorker();
                worker = new Thread(this);
                worker.start();
            } else if (view.getId() == R.id.fuelPrice_sitesListPicker) {
                sitesSpinner.performClick();
            } else if (view.getId() == R.id.fuelPrice_competitorPricesListPicker) {
                competitorSitesSpinner.performClick();
            } else if (view.getId() == exportStatusLayout.getId()) {
                // Only an enabled export button starts the export; updateExportButton disables it
                // when the current sell-out entry is not verified.
                if (exportStatusLayout.isEnabled()) {
                    pendingOperation = "export";
                    progressDialog = ProgressDialog.show(this, "",
                            LocalizationUtils.getTranslatedString(this, "login", "label_load"), true);
                    waitForWorker();
                    worker = new Thread(this);
                    worker.start();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    // Builds the views and data first, then attaches the spinner listeners, so the selection made
    // inside initViews happens before any listener exists.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fuel_pricing_overview_layout);


        try {


            initViews();
            super.initData();

            sitesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View view, int position, long id) {


                    // Each site pick stores the new index in AppState and starts a SITE_CHANGE
                    // pass on a worker, which reloads that site.
                    AppUtils.ensureConfigLoaded();
                    AppState.siteIndex = position;

                    pendingRefresh = RefreshType.SITE_CHANGE;
                    progressDialog = ProgressDialog.show(activityRef, "",
                            LocalizationUtils.getTranslatedString(activityRef, "login", "label_load"), true);
                    waitForWorker();
                    worker = new Thread(activityRef);
                    worker.start();

                }

                @Override
                public void onNothingSelected(AdapterView parent) {
                }

            });

            competitorSitesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View view, int position, long id) {

                    onCompetitorSelected(position);
                }

                @Override
                public void onNothingSelected(AdapterView parent) {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    // When logged in, it refreshes permissions and panels on every resume. It starts a RESUME pass
    // only after the first load and when AppState.needsRefresh is set. It then registers this
    // activity with the cache manager and the status bar. A logged-out session closes the screen.
    @Override
    protected void onResume() {
        super.onResume();

        if (AppState.isLoggedIn) {
            loadPermissions();
            showPermissionConflict();
            updatePermissionWarning();

            if (!firstLoad && AppState.needsRefresh) {
                pendingRefresh = RefreshType.RESUME;
                progressDialog = ProgressDialog.show(activityRef, "",
                        LocalizationUtils.getTranslatedString(activityRef, "login", "label_load"), true);
                waitForWorker();
                worker = new Thread(activityRef);
                worker.start();
            }

            PageCacheManager.getInstance(this).setListener(this);

            SubmissionStatusBar statusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
            AppState.submissionStatusBar = statusBar;
            if (statusBar != null)
                statusBar.attachResendListener(this);
        } else finish();
    }

    // Worker body. A pending refresh loads data on this thread and then posts one UI pass that
    // rebuilds the screen and dismisses the dialog. Otherwise a pending operation opens a screen,
    // or runs the export and its reload. pendingRefresh is read again inside the posted runnable,
    // so it must keep its value until that runnable has run.
    @Override
    public void run() {

        if (pendingRefresh != RefreshType.NONE) {
            // Load on site change
            if (pendingRefresh == RefreshType.SITE_CHANGE) {
                try {
                    // With firstLoad still set, nothing is reloaded here; the UI pass below just
                    // builds the sections from data already in DataManager and clears firstLoad.
                    if (AppState.isLoggedIn && !firstLoad) {


                        // The shared instance is reset, the site data for the chosen site is
                        // created or fetched, and its stored competitor sites are attached before
                        // the site is loaded.
                        DataManager.getInstance(this).reset();

                        DataManager.getOrCreateSiteData(this, AppState.nearbySites[AppState.siteIndex].getTitle()).siteRecord = AppState.nearbySites[AppState.siteIndex];
                        // The site's stored competitor sites, as the home screen attaches them.
                        DataManager.getInstance(this).siteRecord.setAttachments(SiteManager.getInstance().getSites(this, AppState.nearbySites[AppState.siteIndex].getSiteId()));

                        // The first track with a site id, the spinner's first entry, becomes the
                        // default competitor. If there are no tracks, the previous competitor id is
                        // kept.
                        if (DataManager.getInstance(this).siteRecord.getAttachments() != null && DataManager.getInstance(this).siteRecord.getAttachments().length > 0)
                            DataManager.getInstance(this).competitorId = DataManager.getInstance(this).siteRecord.getAttachments()[trackIndexFor(0)].getTitle();
                        DataManager.getInstance(this).loadSite();

                        currentSiteName = AppState.nearbySites[AppState.siteIndex].getCategory();

                        // The empty flags start clear for the new site, and its permissions are
                        // read again before the UI pass shows or hides sections.
                        permissionDenied = false;
                        recommendedEmpty = false;
                        currentEmpty = false;
                        competitorEmpty = false;
                        loadPermissions();
                        showPermissionConflict();
                    }
                } catch (ServiceException ex) {
                    // A negative error code gives an empty alert title. Example: code 500 gives
                    // the title "500" and code -1 gives "".
                    String message = ex.getCode() >= 0 ? "" + ex.getCode() : "";
                    AppUtils.showAlert(this, message, ex.getErrorMessage());

                } catch (ApiException ex) {

                    // An ApiException marks the permission as denied and fills the permission mail
                    // panel on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            permissionDenied = true;
                            sendPermissionEmail();

                        }
                    });
                    AppUtils.showError(ex, this, false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Load on competitor change
            else if (pendingRefresh == RefreshType.COMPETITOR_CHANGE) {



                try {
                    // Later passes set the competitor id from the picked track, clear the old
                    // competitor data, start the transitions for that competitor and site, and
                    // fetch the competitor's entries before they are displayed.
                    if (!skipFirstSave) {
                        DataManager.getInstance(this).competitorId = DataManager.getInstance(this).siteRecord.getAttachments()[trackIndexFor(selectedCompetitorIndex)].getTitle();
                        DataManager.getInstance(this).clearCompetitor();
                        ActivityTransitions.create(this, DataManager.getInstance(this).competitorId, DataManager.getInstance(this).siteRecord.getTitle()).start();
                        DataManager.getInstance(this).refreshCompetitor(DataManager.getInstance(this).competitorId);

                    }

                    skipFirstSave = false;
                    loadCompetitorAfterRefresh();
                } catch (final ServiceException ex) {
                    ex.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showAlert(activityRef, ex.getCode() + "", ex.getErrorMessage());
                        }
                    });
                } catch (final Exception ex) {
                    // Any other failure clears the competitor table and drops the cached site list
                    // on the UI thread.
                    ex.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            clearTableRows(competitorPricesTable);

                            AppState.siteList = null;
                        }
                    });
                }
            }

            // Posted UI half of a refresh pass. SITE_CHANGE shows or hides sections by the new
            // access flags and rebuilds them. RESUME reloads permissions, rebuilds, and restores
            // the competitor selection. COMPETITOR_CHANGE only runs the shared tail.
            runOnUiThread(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {

                    // A logged-out session closes the screen; otherwise the sections are shown or
                    // hidden by the reloaded access flags before refreshAllSections fills them.
                    if (pendingRefresh == RefreshType.SITE_CHANGE) {


                        recommendedEmpty = false;
                        currentEmpty = false;
                        competitorEmpty = false;
                        if (!AppState.isLoggedIn) {
                            finish();
                        } else {
                            isInitialized = true;
                            firstLoad = false;

                            if (recommendedAccess)
                                showLayoutView(recommendedLayout);
                            else
                                hideLayoutView(recommendedLayout);

                            if (competitorAccess)
                                showLayoutView(competitorPricesLayout);
                            else
                                hideLayoutView(competitorPricesLayout);


                            if (!pumpAccess && !currentPricesAccess) {

                                Logger2.log("Hide Section", "Hide Section 2");
                                hideLayoutView(currentPricesLayout);
                            } else
                                showLayoutView(currentPricesLayout);


                            updateEditButtons();

                            refreshAllSections();
                        }
                    } else if (pendingRefresh == RefreshType.RESUME) {
                        // RESUME reloads permissions and rebuilds, then reselects the stored
                        // competitor position in the spinner that refreshAllSections has just
                        // rebuilt.
                        if (!AppState.isLoggedIn) {
                            finish();
                        } else {
                            loadPermissions();
                            showPermissionConflict();
                            firstLoad = false;
                            isInitialized = true;
                            refreshAllSections();
                            competitorSitesSpinner.setSelection(selectedCompetitorIndex);
                        }
                    }

                    // Shared tail: edit buttons follow the current rights, the refresh is marked
                    // done and the dialog closes.
                    updateEditButtons();

                    pendingRefresh = RefreshType.NONE;
                    progressDialog.dismiss();
                }
            });

            // Cleared on the worker right after posting, so a later resume does not start another
            // refresh for the same change.
            AppState.needsRefresh = false;
        } else if (!StringUtils.isBlank(pendingOperation)) {
            // Operations that only open another screen post the navigation to the UI thread and
            // fall through to the reset and dismiss at the end.
            if (pendingOperation.equals(sellInOutHistoryKey)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Navigator.getInstance().openRecommendedPriceHistory(FuelPricingActivity.this, DataManager.getInstance(activityRef).siteId, currentSiteName);
                    }
                });

            } else if (pendingOperation.equals(currentPricesEditKey)) {
                runOnUiThread(new Runnable() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void run() {
                        Navigator.openPumpPriceVolume(activityRef);
                    }
                });
            } else if (pendingOperation.equals(competitorEditKey)) {
                // The transitions run on this worker before the edit screen opens. Each error path
                // dismisses the dialog, shows an alert and returns, skipping the reset of
                // pendingOperation below; the next click sets it again.
                try {
                    ActivityTransitions.create(this, DataManager.getInstance(activityRef).competitorId, DataManager.getInstance(activityRef).siteRecord.getTitle()).start();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Navigator.getInstance().openEditCompetitor(activityRef, 2);
                        }
                    });
                } catch (SocketTimeoutException socketTimeoutException) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    progressDialog.dismiss();
                    AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
                    return;
                } catch (SSLPeerUnverifiedException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    progressDialog.dismiss();
                    AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
                    return;
                } catch (ServiceException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    progressDialog.dismiss();
                    String message = e.getCode() >= 0 ? "" + e.getCode() : "";
                    AppUtils.showAlert(this, message, e.getErrorMessage());
                    return;
                } catch (ApiException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    progressDialog.dismiss();
                    AppUtils.showError(e, this, false);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    AppUtils.showAlert(this, getResources().getString(R.string.errorAlertTitle), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_0"));
                    return;
                }
            } else if (pendingOperation.equals(currentPricesHistoryKey)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Navigator.getInstance().openPumpPriceVolumeHistory(FuelPricingActivity.this, DataManager.getInstance(activityRef).siteId, currentSiteName);
                    }
                });
            } else if (pendingOperation.equals("export")) {
                // Export stores the current sell-out entry with verified set to false and a new
                // timestamp, then reloads the site and its permissions on this worker. Sections
                // are then shown or hidden by the fresh access flags.
                try {
                    AppState.currentSite = (AppState.nearbySites[AppState.siteIndex]);
                    DataManager.getInstance(activityRef).exportInProgress = true;
                    DataManager.getInstance(activityRef).pendingEntry = new StockEntry();

                    // An empty sellOutEntries list makes get(0) throw, which the outer catch
                    // reports as a general error.
                    if (DataManager.getInstance(this).sellOutEntries != null && DataManager.getInstance(this).sellOutEntries.get(0) != null) {
                        long time = new Date().getTime();

                        DataManager.getInstance(activityRef).pendingEntry = DataManager.getInstance(this).sellOutEntries.get(0);
                        DataManager.getInstance(activityRef).pendingEntry.verified = false;
                        DataManager.getInstance(activityRef).pendingEntry.timestamp = time;

                        DataManager.getInstance(activityRef).saveEntry();

                    }

                    // Errors while reloading after a save are only printed, so the confirmation
                    // below is still shown.
                    try {
                        DataManager.getInstance(this).reset();

                        DataManager.getOrCreateSiteData(this, AppState.nearbySites[AppState.siteIndex].getTitle()).siteRecord = AppState.nearbySites[AppState.siteIndex];

                        DataManager.getInstance(this).competitorId = DataManager.getInstance(this).siteRecord.getAttachments()[trackIndexFor(0)].getTitle();
                        DataManager.getInstance(this).loadSite();

                        permissionDenied = false;
                        recommendedEmpty = false;
                        currentEmpty = false;
                        competitorEmpty = false;
                        loadPermissions();
                        showPermissionConflict();
                        recommendedEmpty = false;
                        currentEmpty = false;
                        competitorEmpty = false;

                        if (!AppState.isLoggedIn) {
                            finish();
                        } else {
                            isInitialized = true;
                            firstLoad = false;

                            if (recommendedAccess)
                                showLayoutView(recommendedLayout);
                            else
                                hideLayoutView(recommendedLayout);

                            if (competitorAccess)
                                showLayoutView(competitorPricesLayout);
                            else
                                hideLayoutView(competitorPricesLayout);


                            if (!pumpAccess && !currentPricesAccess) {

                                Logger2.log("Hide Section", "Hide Section 3");
                                hideLayoutView(currentPricesLayout);
                            } else
                                showLayoutView(currentPricesLayout);

                            updateEditButtons();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (ServiceException ex) {
                    progressDialog.dismiss();
                    String message = ex.getCode() >= 0 ? "" + ex.getCode() : "";
                    AppUtils.showAlert(this, message, ex.getErrorMessage());
                    return;
                } catch (ApiException apiException) {
                    progressDialog.dismiss();
                    AppUtils.showError(apiException, this, false);
                    return;
                } catch (SocketTimeoutException socketTimeoutException) {
                    // Timeout and certificate failures both show the communication error; these
                    // paths also clear pendingOperation before returning.
                    progressDialog.dismiss();
                    pendingOperation = "";
                    AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
                    return;
                } catch (SSLPeerUnverifiedException e) {
                    progressDialog.dismiss();
                    pendingOperation = "";
                    AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    pendingOperation = "";
                    AppUtils.showAlert(this, getResources().getString(R.string.errorAlertTitle), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_0"));
                    return;
                }

                // On success a confirmation dialog is shown, and its OK button rebuilds every
                // section from the reloaded data.
                progressDialog.dismiss();
                AppUtils.showAlertWithButton(
                        activityRef,
                        LocalizationUtils.getOthersString(activityRef, "Confirm_Title"),
                        LocalizationUtils.getOthersString(activityRef, "Confirm_Msg"),
                        LocalizationUtils.getOthersString(activityRef, "Ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                refreshAllSections();
                            }
                        });

            }
            // Reached after every operation that did not return early, leaving the activity with
            // no pending operation and no visible dialog.
            pendingOperation = "";
            progressDialog.dismiss();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {


            }
        });
    }


    // NONE lets run() fall through to pendingOperation; each other value selects the load and UI
    // pass that run() performs.
    private enum RefreshType {NONE, SITE_CHANGE, COMPETITOR_CHANGE, RESUME}
}
