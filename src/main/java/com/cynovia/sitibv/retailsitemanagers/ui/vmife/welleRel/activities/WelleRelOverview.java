/*
 * Shows the tanks configured for one site as a selectable list and lets the user start an
 * exceptional sales, tank closure or stock out flow for the tanks they tick. On creation the views
 * are bound, the site is read from the launching intent, and the tank list is built from the
 * cached site configuration held by SiteDataManager. Choosing another site in the spinner starts a
 * background thread (the activity's own run method) that reloads site events and tanks from the
 * network, stores the result as the new configuration, and rebuilds the list on the UI thread.
 * Before a flow opens, the ticked tanks are copied into the configuration's metadata map.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.vmife.welleRel.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import app.wellerel.SiteEventRequest.RequestType;

import app.cache.PageCacheManager;

import app.changerequest.ChangeRequestGroup;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import app.core.AppState;
import app.core.AppUtils;

import errors.ServiceException;

import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import app.config2.LocalizationUtils;

import app.event.EventEntry;

import app.navigation.BaseActivity;
import app.navigation.Navigator;

import org.json.JSONException;

import app.permissions.PermissionManager;

import app.sync.LoaderResult;

import session.SiteDataManager;

import app.site.manager.SiteRepository;

import app.widgets.StockSpinnerAdapter;
import app.views.ViewFinder;
import app.views.ViewFinder2;

/**
 * Implements Runnable so that the activity itself can serve as the body of the site reload thread
 * started from the spinner listener.
 */
@SuppressLint("InflateParams")
public class WelleRelOverview extends BaseActivity implements Runnable {

    // currently selected site
    protected ChangeRequestGroup site;
    private ImageView sitesListPicker;
    private Spinner siteSpinner;
    /**
     * True until the spinner delivers its first selection callback, so that callback is ignored
     * and does not trigger a reload.
     */
    private boolean firstLoad;
    /**
     * Site identifier used for permission checks and passed to each screen opened from here; it
     * starts as the intent extra and changes on every spinner selection after the first.
     */
    private String siteKey;
    private ProgressDialog progressDialog;
    /**
     * All tanks from the site configuration, keyed as in the configuration data; the entries'
     * selected flags mirror the ticks shown in the table.
     */
    private LinkedHashMap tanks;
    /**
     * Tanks the user has ticked, keyed by tank id, each value a new EventEntry built from the
     * entry in tanks; this map is what the action buttons hand on.
     */
    private LinkedHashMap selectedTanks;
    protected LinearLayout allTanksLayout;
    private LinearLayout submissionLogLayout;
    private Button allTankSelectButton;
    /**
     * Whether the "select all" button is ticked; loadTanks reads it to tick every new row, and
     * unticking any single row clears it.
     */
    private boolean allSelected;
    private TableLayout tankTable;
    private Button exceptionalSalesButton;
    private Button tankClosureButton;
    private Button stockOutButton;

    /**
     * Fills the spinner with the names of AppState.nearbySites, in array order, so a spinner
     * position is also an index into that array.
     */
    private void populateSiteSpinner() {
        if (AppState.nearbySites.length > 0) {
            String[] names = new String[AppState.nearbySites.length];

            for (int i = 0; i < names.length; i++) {
                names[i] = AppState.nearbySites[i].getName();
            }

            ArrayAdapter<String> spinnerArrayAdapter = new StockSpinnerAdapter(this, R.layout.spinner_with_wrapping, names);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_with_wrapping);
            this.siteSpinner.setAdapter(spinnerArrayAdapter);
        }

        // Runs even when there are no nearby sites and no adapter has been set, restoring the
        // stored site index as the current selection.
        this.siteSpinner.setSelection(AppState.siteIndex);
    }

    /**
     * Rebuilds both maps and the whole table from the configuration, so any earlier ticks in
     * selectedTanks are dropped. Each row shows the tank id, the product name and the product id,
     * and gets a click listener that toggles that tank.
     */
    private void loadTanks() {
        tanks = new LinkedHashMap();
        selectedTanks = new LinkedHashMap();
        LoaderResult request = SiteDataManager.getInstance().getConfig();
        // Asks the loader for cached data, so opening the screen does not go to the network; a
        // failed load is only printed and leaves tanks empty.
        request.setFromCache(true);

        try {
            request.load();
            // Reads the configuration from the manager a second time after load, rather than using
            // the local request object.
            tanks.putAll(SiteDataManager.getInstance().getConfig().data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinearLayout allTankslayout = (LinearLayout) findViewById(R.id.allTanklayoutId);
        // Hides the "select all" row when there are no tanks, for example when the load above
        // threw.
        if (tanks == null || tanks.size() < 1) {
            allTankslayout.setVisibility(View.GONE);
        } else {
            allTankslayout.setVisibility(View.VISIBLE);
        }
        // Cleared before adding rows so that a reload after a site change does not append to the
        // previous site's rows.
        this.tankTable.removeAllViews();
        if (tanks != null) {
            Iterator it = tanks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                EventEntry temp = (EventEntry) pair.getValue();
                LinearLayout tankItem = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.vmifre_events_overview_list_entry, null);
                TextView tankCode = (TextView) tankItem.findViewById(R.id.tankNameTextView);
                tankCode.setText(LocalizationUtils.getOthersString(WelleRelOverview.this, "vmife_tank") + " " + temp.getTankId());
                TextView product_name = (TextView) tankItem.findViewById(R.id.productNameTextView);
                product_name.setText(temp.getProductName());
                TextView product_id = (TextView) tankItem.findViewById(R.id.productIdTextView);
                product_id.setText("" + temp.getProductId());
                final ImageView check = (ImageView) tankItem.findViewById(R.id.tank_select_check);
                // Only ticks the row and flags the entry here; nothing is added to selectedTanks,
                // which was just recreated empty.
                if (allSelected) {
                    temp.setSelected(true);
                    check.setBackgroundResource(R.drawable.guidedsetup_tick);
                }
                tankItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggles on the entry's own selected flag, not on the image, so the row
                        // and selectAllTanks stay consistent through that flag.
                        if (temp.isSelected()) {
                            check.setBackgroundResource(R.drawable.guidedsetup_untick);
                            selectedTanks.remove(temp.getTankId());
                            temp.setSelected(false);
                            // Any single untick also clears the "select all" state; e.g. with
                            // three tanks all ticked, unticking one leaves two in selectedTanks
                            // and the button unticked.
                            allTankSelectButton.setBackgroundResource(R.drawable.guidedsetup_untick);
                            allSelected = false;
                        } else {
                            check.setBackgroundResource(R.drawable.guidedsetup_tick);
                            selectedTanks.put(temp.getTankId(), new EventEntry(temp));
                            temp.setSelected(true);
                        }
                    }
                });
                this.tankTable.addView(tankItem);
            }
        }
    }

    /**
     * Site key comes from the "selectedSiteKey" intent extra; the site object is looked up through
     * SiteRepository for the stored user name.
     */
    private void loadSite() {
        this.siteKey = getIntent().getStringExtra("selectedSiteKey");
        this.site = SiteRepository.getInstance().getSite(this, AppState.loadSiteDetails(this).getUserName(), this.siteKey);
    }

    /**
     * Sets every row's tick image to the given state and updates the tanks' flags and
     * selectedTanks to match. The inner loop over all tanks runs once per table row, so with three
     * tanks selectedTanks is rewritten three times but still ends with three entries when
     * selecting, or none when clearing.
     */
    private void selectAllTanks(boolean select) {
        for (int i = 0; i < tankTable.getChildCount(); i++) {
            LinearLayout tankEntryLayout = (LinearLayout) tankTable.getChildAt(i);
            ImageView tankEntryImage = (ImageView) tankEntryLayout.findViewById(R.id.tank_select_check);
            if (select) {
                tankEntryImage.setBackgroundResource(R.drawable.guidedsetup_tick);
                Iterator it = tanks.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    EventEntry temp = (EventEntry) pair.getValue();
                    EventEntry tempCopy = new EventEntry(temp);
                    tempCopy.setSelected(true);
                    ((EventEntry) tanks.get(tempCopy.getTankId())).setSelected(true);
                    selectedTanks.put(tempCopy.getTankId(), tempCopy);
                }
            } else {
                tankEntryImage.setBackgroundResource(R.drawable.guidedsetup_untick);
                Iterator it = tanks.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    EventEntry temp = (EventEntry) pair.getValue();
                    EventEntry tempCopy = new EventEntry(temp);
                    tempCopy.setSelected(false);
                    ((EventEntry) tanks.get(tempCopy.getTankId())).setSelected(false);
                    selectedTanks.remove(tempCopy.getTankId());
                }
            }
        }
        tankTable.invalidate();
    }

    /**
     * Shows the tank list and the action footer only when permission 65536 is both granted for the
     * current siteKey and allowed; otherwise all three parts are hidden.
     */
    private void updateVisibility() {
        LinearLayout footer = (LinearLayout) findViewById(R.id.welleRelOverviewFooter);
        if (PermissionManager.getInstance(this).hasPermission(65536, siteKey)
                && PermissionManager.getInstance(this).isAllowed(65536)) {
            // The "select all" row is only made visible when there are tanks, because loadTanks
            // may already have hidden it for an empty list.
            if (this.tanks != null && this.tanks.size() > 0) {
                this.allTanksLayout.setVisibility(View.VISIBLE);
            }
            this.tankTable.setVisibility(View.VISIBLE);
            footer.setVisibility(View.VISIBLE);
        } else {
            this.allTanksLayout.setVisibility(View.GONE);
            this.tankTable.setVisibility(View.GONE);
            footer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_events_overview_layout);
        // Set before initViews attaches the spinner listener, so the first selection callback sees
        // it as true.
        this.firstLoad = true;
        this.allSelected = false;
        // link site layout
        this.initViews();
        // Must run after initViews and before loadContent, because loadContent and the permission
        // check read siteKey.
        this.loadSite();
        this.loadContent();
    }

    /**
     * Method used to populate all the view components of the activity.
     */
    @Override
    protected void loadContent() {
        super.loadContent();

        // populate site spinner
        this.populateSiteSpinner();
        // Tanks are loaded after the spinner is filled and before visibility is decided, since
        // updateVisibility checks the size of tanks.
        this.loadTanks();
        this.updateVisibility();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the screen when the session has ended while it was in the background.
        if (!AppState.isLoggedIn) {
            this.finish();
        }

        // Re-registers this activity as the cache listener and the shared status bar on every
        // resume, because another screen may have replaced them in AppState.
        PageCacheManager.getInstance(this).setListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        if (AppState.submissionStatusBar != null) {
            AppState.submissionStatusBar.attachResendListener(this);
        }
    }

    @Override
    public void onSessionStateChanged(boolean logged) {
        super.onSessionStateChanged(logged);

        // Reacts to logout by returning RESULT_OK to the caller and closing.
        if (!AppState.isLoggedIn) {
            setResult(RESULT_OK);
            this.finish();
        }
    }

    private void initViews() {
        // Publishes this screen's status bar through AppState before the rest of the views are
        // bound.
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);
        // title bar
        this.titleBar = (TitleBarLayout) findViewById(R.id.welleRelHeaderId);
        this.titleBar.headerText.setText(LocalizationUtils.getOthersString(WelleRelOverview.this, "vmife_site_event").toUpperCase());
        this.titleBar.setTitleBarListener(this);

        this.siteSpinner = (Spinner) this.findViewById(R.id.site_events_List);
        this.submissionLogLayout = (LinearLayout) this.findViewById(R.id.submissionLogEntryId);
        this.submissionLogLayout.setOnClickListener(this);

        ViewFinder viewFinder = new ViewFinder(this, this);
        ViewFinder2 viewFinder2 = new ViewFinder2(this, this);
        TextView submissionLogTextView = viewFinder.findTextView(R.id.submissionLogTextview);
        submissionLogTextView.setText(LocalizationUtils.getOthersString(this, "vmife_log_view"));
        this.allTanksLayout = (LinearLayout) this.findViewById(R.id.allTanklayoutId);
        TextView selectLabel = viewFinder.findView(R.id.selectTankTextview);
        selectLabel.setText(LocalizationUtils.getOthersString(this, "vmife_select_all_tanks"));
        this.allTankSelectButton = (Button) viewFinder2.findView(R.id.allTankSelectionImage);
        allTankSelectButton.setOnClickListener(this);
        this.tankTable = (TableLayout) this.findViewById(R.id.welleRelTableId);
        exceptionalSalesButton = (Button) viewFinder2.findView(R.id.exceptionalSalesButton);
        exceptionalSalesButton.setText(LocalizationUtils.getOthersString(this, "vmife_ex_sales"));
        exceptionalSalesButton.setOnClickListener(this);
        tankClosureButton = (Button) viewFinder2.findView(R.id.tankClosureButton);
        tankClosureButton.setText(LocalizationUtils.getOthersString(this, "vmife_closure"));
        tankClosureButton.setOnClickListener(this);
        stockOutButton = (Button) viewFinder2.findView(R.id.stockOutButton);
        stockOutButton.setText(LocalizationUtils.getOthersString(this, "vmife_stockout"));
        stockOutButton.setOnClickListener(this);

        // site picker
        this.sitesListPicker = (ImageView) this.findViewById(R.id.welleRel_sitesListPicker);
        this.sitesListPicker.setOnClickListener(this);

        final WelleRelOverview activity = this;
        siteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only selections after the first callback switch sites: the index is stored
                // globally, the site and key are taken from nearbySites, a loading dialog is shown
                // and run() is started on a new thread.
                if (!firstLoad) {
                    // set the index of the selection
                    AppState.siteIndex = position;
                    site = AppState.nearbySites[AppState.siteIndex];
                    siteKey = site.getSiteId();
                    progressDialog = ProgressDialog.show(activity, "", LocalizationUtils.getTranslatedString(activity, "login", "label_load"), true);
                    firstLoad = false;
                    // Started after firstLoad is set to false, because run() does nothing while
                    // that flag is true.
                    new Thread(activity).start();
                }
                firstLoad = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the shared SiteDataManager instance so the next screen does not reuse this site's
        // configuration.
        SiteDataManager.getInstance().clearInstance();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        this.finish();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view.getId() == this.siteSpinner.getId()) {
            this.siteSpinner.performClick();

        } else if (view.getId() == exceptionalSalesButton.getId()) {
            // Each action button does nothing when no tank is ticked; otherwise the config's
            // metadata is replaced by the ticked tanks before the matching flow opens.
            if (this.selectedTanks.size() > 0) {
                SiteDataManager.getInstance().getConfig().metadata.clear();
                SiteDataManager.getInstance().getConfig().metadata.putAll(this.selectedTanks);
                Navigator.getInstance().openExceptionalSales(this, siteKey);
            }
        } else if (view.getId() == tankClosureButton.getId()) {
            if (this.selectedTanks.size() > 0) {
                SiteDataManager.getInstance().getConfig().metadata.clear();
                SiteDataManager.getInstance().getConfig().metadata.putAll(this.selectedTanks);
                Navigator.getInstance().openTankClosure(this, siteKey);
            }
        } else if (view.getId() == stockOutButton.getId()) {
            if (this.selectedTanks.size() > 0) {
                SiteDataManager.getInstance().getConfig().metadata.clear();
                SiteDataManager.getInstance().getConfig().metadata.putAll(this.selectedTanks);
                Navigator.getInstance().openStockOut(this, siteKey);
            }
        } else if (view.getId() == allTankSelectButton.getId()) {
            // Toggles the "select all" state and applies it to every row and to selectedTanks.
            if (allSelected) {
                allTankSelectButton.setBackgroundResource(R.drawable.selection_untick);
                allSelected = false;
                this.selectAllTanks(allSelected);
            } else {
                allTankSelectButton.setBackgroundResource(R.drawable.guidedsetup_tick);
                allSelected = true;
                this.selectAllTanks(allSelected);
            }
        } else if (view.getId() == submissionLogLayout.getId()) {
            Navigator.getInstance().openSubmissionLogList(this, siteKey);
        } else if (view.getId() == this.sitesListPicker.getId()) {
            this.siteSpinner.performClick();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // On return from any opened screen, every tick is cleared and selectedTanks is replaced
        // with an empty map, so a finished flow never leaves a stale selection.
        allTankSelectButton.setBackgroundResource(R.drawable.selection_untick);
        allSelected = false;
        this.selectAllTanks(allSelected);
        selectedTanks = new LinkedHashMap();
    }

    @Override
    public void run() {
        // Reload body used by the spinner thread; it makes two loads with the same request object,
        // first site events and then tanks, and each load's failure shows its own alert.
        if (!firstLoad) {
            LoaderResult req = null;
            // The shared configuration is cleared first, so the request built next for the
            // selected site's id starts from an empty state.
            SiteDataManager.getInstance().clearInstance();
            req = new LoaderResult(this, AppState.nearbySites[AppState.siteIndex].getSiteId());
            try {
                req.setFromCache(false);
                // If this events load fails, the alert is shown and execution still goes on to the
                // tank request below.
                req.requestType = RequestType.REQ_SITE_EVENTS;
                req.load();
            } catch (SocketTimeoutException stoEx) {
                progressDialog.dismiss();
                AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
            } catch (SSLPeerUnverifiedException stoEx) {
                progressDialog.dismiss();
                AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
            } catch (ServiceException serviceEx) {
                progressDialog.dismiss();
                StringBuilder errorCode = new StringBuilder();
                errorCode.append(serviceEx.getErrorCode());
                // Negative service error codes get an empty alert title; a code of, say, 404
                // becomes the title "404".
                AppUtils.showAlert(this, serviceEx.getErrorCode() < 0 ? "" : errorCode.toString(),
                        serviceEx.getErrorMessage());
            } catch (JSONException jsoEx) {
                jsoEx.printStackTrace();
                progressDialog.dismiss();
            } catch (Exception ex) {
                try {
                    progressDialog.dismiss();
                    AppUtils.showAlert(this, this.getResources().getString(R.string.errorAlertTitle),
                            LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_0"));
                } catch (Exception e) {
                }

            }
            // Same request object is reused with the type switched to tanks; on success the
            // loading dialog is dismissed on the UI thread.
            req.setFromCache(false);
            req.requestType = RequestType.REQ_GET_TANKS;
            try {
                req.load();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });

            } catch (SocketTimeoutException stoEx) {
                progressDialog.dismiss();
                AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
            } catch (SSLPeerUnverifiedException stoEx) {
                progressDialog.dismiss();
                AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
            } catch (ServiceException serviceEx) {
                progressDialog.dismiss();
                StringBuilder errorCode = new StringBuilder();
                errorCode.append(serviceEx.getErrorCode());
                AppUtils.showAlert(this, serviceEx.getErrorCode() < 0 ? "" : errorCode.toString(),
                        serviceEx.getErrorMessage());
            } catch (JSONException jsoEx) {
                jsoEx.printStackTrace();
                progressDialog.dismiss();
            } catch (Exception ex) {
                try {
                    progressDialog.dismiss();
                    AppUtils.showAlert(this, this.getResources().getString(R.string.errorAlertTitle),
                            LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_0"));
                } catch (Exception e) {
                }

            }
            // The request is stored as the configuration even when a load above failed, and
            // loadTanks then reads its data.
            SiteDataManager.getInstance().setConfig(req);
            // Views are rebuilt on the UI thread, with the "select all" state cleared so the new
            // site's rows all start unticked.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    allSelected = false;
                    allTankSelectButton.setBackgroundResource(R.drawable.selection_untick);
                    loadTanks();
                    updateVisibility();
                }
            });
        }
    }

}
