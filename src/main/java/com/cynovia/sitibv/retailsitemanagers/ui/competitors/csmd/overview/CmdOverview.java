/*
 * Shows one competitor site's master data: a spinner of sites, a details tab with site info,
 * ranking, coordinates and a static map, a change-request tab, a banner to mark the data verified,
 * and a status bar for unsent pages. Site loading and change-request building run on a background
 * thread through run(). The spinner, the change-request tab and onResume each set pendingAction,
 * show a progress dialog and then start that thread. run() updates the views on the UI thread,
 * resets pendingAction to NONE and dismisses the dialog. Most state lives in singletons:
 * AppManager holds the current site, selected index, site list and change requests, AppState holds
 * the online flag and the submission status bar, and PageCacheManager counts unsent pages and
 * reports changes to this activity as its listener. onStop and onStart together enforce a session
 * timeout by storing a stop time and opening login once too much time has passed.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.overview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import app.navigation.Navigator;

import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;
import app.core.TitleBarListener;

import app.cache.CacheListener;
import app.cache.PageCacheManager;

import app.changerequest.ChangeRequest;

import app.config.PreferenceStore;

import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;

import app.track.RouteTrack;

import app.site.manager.SiteManager;
import app.site.manager.SiteRepository;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.cynovia.sitibv.retailsitemanager.MyApplication;
import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.login.LoginActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.PermissionsConflictLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import app.tasks.ResendTask;

import app.manager.AppManager;

import app.permissions.PermissionManager;

import app.widgets.StockSpinnerAdapter;
import app.views.ViewFinder;
import app.views.ViewFinder2;

import errors.ServiceException;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLPeerUnverifiedException;

import app.navigation.BaseActivity;

/**
 * Activity that acts as its own click listener, background Runnable, title-bar and cache listener,
 * and map-ready callback, so all of those callbacks below work on the same fields.
 */
@Instrumented
@SuppressLint("InflateParams")
public class CmdOverview extends BaseActivity implements OnClickListener, Runnable, TitleBarListener, CacheListener, OnMapReadyCallback {

    /**
     * Names the work the next run() call does; the value selects both the background step and the
     * UI refresh in run(), and NONE means no work is queued.
     */
    private enum PendingAction {
        NONE, COMP_SITE_CHANGE, RESUME, CHANGE_REQUEST
    }

    private TitleBarLayout titleBarLayout;
    private ImageButton backButton, homeButton;
    private LinearLayout tabsPanel;
    private TextView detailsTab, changeRequestTab;
    private TableLayout changeRequestContainer;
    private LinearLayout detailsLayout;
    private ProgressDialog progressDialog;
    private PendingAction pendingAction;
    private CmdSiteInfoSection siteInfoSection;
    private Spinner sitesSpinner;
    private RouteTrack site;
    /**
     * True from onCreate until the first COMP_SITE_CHANGE run; while it is true, onResume skips
     * its refresh and run() skips the site fetch.
     */
    private boolean firstLoad;
    PermissionsConflictLayout permissionsConflictLayout;
    /**
     * Spinner positions, which index the filtered site list; previousSiteIndex is where the
     * spinner is put back when loading the newly chosen site fails.
     */
    private int selectedSiteIndex;
    private int previousSiteIndex;
    /**
     * The same object as this activity, kept so anonymous listeners and runnables can pass it as a
     * Context without qualifying this.
     */
    private CmdOverview spinnerOwner;
    private LinearLayout verifiedLayout;
    private ImageView verifiedCheck;
    private TextView verifiedText;
    private ViewFinder viewFinder;
    private TextView latitudeView, longitudeView, updateAtView, locationView, mapViewTitleView, coordinatesView;
    private Button editButton;
    private CmdRankingLayout rankingLayout;
    /**
     * Assigned only after onMapReady has configured the map.
     */
    private GoogleMap googleMap = null;
    private MapFragment mapFragment;
    /**
     * Detached table built by populateChangeRequests; null means the change requests must be
     * rebuilt, and showChangeRequests does nothing while it is null.
     */
    private TableLayout changeRequestsTable = null;

    /**
     * Restores the saved spinner index, registers as cache listener, then builds and binds the
     * views for AppManager's current site; any exception during setup is logged and closes the
     * activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.cmd_overview);
        firstLoad = true;
        pendingAction = PendingAction.NONE;

        try {

            // Only on recreation: PreferenceStore is given this context and the index saved by
            // onSaveInstanceState is written back to AppManager before anything reads it.
            if (savedInstanceState != null) {
                PreferenceStore.getInstance().setContext(this);
                AppManager.getInstance().setSelectedIndex(savedInstanceState.getInt("selectedSiteIndex"));
            }

            startNewRelic();
            PageCacheManager.getInstance(CmdOverview.this).setListener(CmdOverview.this);

            site = AppManager.getInstance().getCurrentSite();
            showConflictIfAny();
            initViews();
            setupSiteSpinner();
            bindSiteSections();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Re-reads the current site, leaves if offline or logged out, re-attaches the shared status
     * bar, starts a background RESUME refresh when one is flagged, and finally redraws the
     * verified banner.
     */
    @Override
    protected void onResume() {

        super.onResume();

        AppManager appm = AppManager.getInstance();

        // When AppManager has lost its current site, it is rebuilt from the site list at the
        // stored selected index.
        if (appm.getCurrentSite() == null) {
            appm.setCurrentSite(appm.getSiteList(this).get(appm.getSelectedIndex()));
            site = AppManager.getInstance().getCurrentSite();
        } else {
            site = AppManager.getInstance().getCurrentSite();
        }

        // finish() only requests closing and does not return, so the rest of this method still
        // runs.
        if ((!AppState.isOnline) || PreferenceStore.getInstance().isLoggedOut(this)) {
            finish();
        }

        PageCacheManager.getInstance(CmdOverview.this).setListener(CmdOverview.this);
        // The status bar is held in AppState, so each resume points it back at this screen's view
        // and resend listener.
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        if (AppState.submissionStatusBar != null) {
            AppState.submissionStatusBar.attachResendListener(CmdOverview.this);
        }

        // Skipped on the first resume because onCreate has already bound the site; the table is
        // dropped so the change-request tab rebuilds from refreshed data.
        if ((!firstLoad) && (AppManager.getInstance().isRefreshPending())) {
            pendingAction = PendingAction.RESUME;
            changeRequestsTable = null;
            progressDialog = ProgressDialog.show(this, "", LocalizationUtils.getTranslatedString(this,"login","label_load"), true);
            new Thread(this).start();
        }

        updateVerifiedSection();
    }

    /**
     * Saves AppManager's selected index so onCreate can restore it if the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedSiteIndex", AppManager.getInstance().getSelectedIndex());
    }

    /**
     * Switches to the change-request tab by attaching the prebuilt table; the details layout is
     * collapsed to height 0 as well as GONE and the container expanded to MATCH_PARENT, the
     * reverse of the details branch in onClick.
     */
    private void showChangeRequests() {

        if (changeRequestsTable != null) {

            tabsPanel.setBackgroundResource(R.drawable.tabs_2_right);
            detailsLayout.setVisibility(View.GONE);
            detailsLayout.getLayoutParams().height = 0;

            // Emptying the container first lets the same table be added again on repeat calls,
            // since a view may have only one parent.
            changeRequestContainer.removeAllViews();
            changeRequestContainer.addView(changeRequestsTable);

            changeRequestContainer.setVisibility(View.VISIBLE);
            changeRequestContainer.getLayoutParams().height = LayoutParams.MATCH_PARENT;

            detailsTab.setTextColor(getResources().getColor(R.color.lightGreyTab));
            changeRequestTab.setTextColor(getResources().getColor(R.color.verydarkred));
        }
    }

    /**
     * Fills the site info and ranking sections, wires their edit buttons to the matching editors,
     * shows the ranking edit button only when both permission checks pass, then fills the location
     * rows and the status bar.
     */
    private void bindSiteSections() {

        siteInfoSection.showSiteInfo(site, this);
        rankingLayout.showRanking(site.getConfig(), this);

        final Activity overview = this;
        siteInfoSection.setEditButtonOnClickLister(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each editor opens only when the site has the data it edits: a provider for site
                // information, a config for the ranking.
                if (site != null && site.getProvider() != null) {
                    Navigator.getInstance().openEditSiteInformation(overview);
                }
            }
        });

        rankingLayout.setEditClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (site != null && site.getConfig() != null) Navigator.getInstance().openEditCmdRanking(overview);
            }
        });

        // Both the general permission and the permission for this site's label2 must hold; if
        // either is false the ranking edit button is set to GONE.
        boolean canEdit = PermissionManager.getInstance(this).hasPermission(524288);

        boolean isEditPermission = PermissionManager.getInstance(this).hasPermissionFor(524288, site.label2);

        if ((canEdit) && (isEditPermission)) {
            rankingLayout.getmEditButton().setVisibility(View.VISIBLE);
        } else {
            rankingLayout.getmEditButton().setVisibility(View.GONE);
        }

        bindLocationData();
        updateSubmissionStatus();

    }

    /**
     * Writes the current site's updated-at time and coordinates, using each view's tag as the
     * template or label prefix set in setupLocationViews, so those tags must exist before this
     * runs.
     */
    private void bindLocationData() {

        // The tag is a template holding {date} and {time} placeholders; both tokens are passed so
        // formatUpdatedAt can replace them.
        updateAtView.setText(StringUtils.formatUpdatedAt(this, AppManager.getInstance().getCurrentSite().getUpdatedAt(), updateAtView.getTag().toString(), "{date}", "{time}"));
        String latitude;
        try {
            // %f gives six decimals in the default locale, so 52.1 shows as 52.100000, or
            // 52,100000 where the comma is the decimal separator; plain concatenation is the
            // fallback if formatting throws.
            latitude = String.format("%f", AppManager.getInstance().getCurrentSite().getLatitude());
        } catch (Exception e) {
            e.printStackTrace();
            latitude = "" + AppManager.getInstance().getCurrentSite().getLatitude();
        }
        // The tag holds the localized latitude label plus ": ", so each bind replaces the text
        // instead of appending to earlier values.
        latitudeView.setText(latitudeView.getTag().toString() + latitude);

        String longitude;
        try {
            longitude = String.format("%f", AppManager.getInstance().getCurrentSite().getLongitude());
        } catch (Exception e) {
            e.printStackTrace();
            longitude = "" + AppManager.getInstance().getCurrentSite().getLongitude();
        }
        longitudeView.setText(longitudeView.getTag().toString() + longitude);

        // The edit button opens the context menu registered for it, whose two entries are built in
        // onCreateContextMenu.
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openContextMenu(v);
            }
        });

        afterLocationBind();
    }

    private void afterLocationBind() {

    }

    /**
     * Starts the New Relic agent with crash reporting only when a token is stored; with an empty
     * token no monitoring starts.
     */
    private void startNewRelic() {
        String key = PreferenceStore.getInstance().getNewRelicKey();
        if (!StringUtils.isEmpty(key)) {
            NewRelic.withApplicationToken(key).withLogLevel(1)
                    .withCrashReportingEnabled(true).start(this);
        }
    }

    /**
     * Acts only when the status bar exists and competitor capture is enabled; offline it defers to
     * onSyncChanged(false), which also closes this screen, and online it shows the unsent count
     * with a resend button once at least one page is waiting.
     */
    private void updateSubmissionStatus() {

        int pageCount = PageCacheManager.getInstance(this).getPageCount();

        if (AppState.submissionStatusBar != null && PreferenceStore.getInstance().isCaptureCompEnabled(getApplicationContext())) {

            AppState.submissionStatusBar.setResendButtonListener(this);
            AppState.submissionStatusBar.setOnClickListener(this);

            if (!AppState.isOnline) {

                onSyncChanged(false);

            } else {

                String msg = LocalizationUtils.getOthersString(CmdOverview.this, "unsent_status_onlineUnsentMessage") + " (" + pageCount + ")";
                AppState.submissionStatusBar.setStatusTextView(msg);

                // With zero pages the text is still set, but visibility stays as it was.
                if (pageCount > 0) {
                    AppState.submissionStatusBar.setVisibility(View.VISIBLE);
                    AppState.submissionStatusBar.setResendVisibility(View.VISIBLE);
                }

            }

        }

    }

    /**
     * A caller marks a permission conflict through the hasConflict intent extra; the conflict
     * panel with its email details is then shown instead of the verified banner.
     */
    private void showConflictIfAny() {
        boolean hasConflict = getIntent().getBooleanExtra("hasConflict", false);
        if (hasConflict) {
            permissionsConflictLayout.setConflictMessage(LocalizationUtils.getOthersString(this, "permission_conflict_2"));
            permissionsConflictLayout.setEmailDetails(LocalizationUtils.getOthersString(this, "permission_email"), LocalizationUtils.getOthersString(this, "permission_email_subject"), LocalizationUtils.getOthersString(this, "site_master_data_conflict"));
            permissionsConflictLayout.setVisibility(View.VISIBLE);
        }
        else {
            updateVerifiedSection();
        }
    }

    /**
     * Lists the filtered sites by display name, selects the entry for the current site, and
     * attaches a listener that starts a background site change on every selection.
     */
    private void setupSiteSpinner() {

        List<String> displayNames = new ArrayList<String>();
        List<RouteTrack> sites = filterSites(AppManager.getInstance().getSiteList(this));

        for (int i = 0; i < sites.size(); i++) {

            // A match needs both label2 and site id to be equal; if several entries match the last
            // one wins, and if none matches the selected index keeps its previous value.
            if (site.label2.equals(sites.get(i).label2) && site.getSiteId().equals(sites.get(i).getSiteId())) {
                AppManager.getInstance().setSelectedIndex(i);
            }
            displayNames.add(sites.get(i).getDisplayName() );
        }

        String[] names = new String[displayNames.size()];
        names = displayNames.toArray(names);
        StockSpinnerAdapter adapter = new StockSpinnerAdapter(this, R.layout.spinner_with_wrapping, names);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_with_wrapping);

        sitesSpinner.setAdapter(adapter);
        sitesSpinner.setSelection(AppManager.getInstance().getSelectedIndex());

        spinnerOwner = this;
        sitesSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // run() ignores the first COMP_SITE_CHANGE through firstLoad, so the first
                // selection reported after creation does not refetch the site bound in onCreate.
                pendingAction = PendingAction.COMP_SITE_CHANGE;
                progressDialog = ProgressDialog.show(spinnerOwner, "", LocalizationUtils.getTranslatedString(spinnerOwner,"login","label_load"), true);
                // Both positions are recorded before the thread starts, because run() reads
                // selectedSiteIndex and its error dialogs restore previousSiteIndex.
                previousSiteIndex = selectedSiteIndex;
                selectedSiteIndex = pos;
                (new Thread(spinnerOwner)).start();

                // Dropping the built table forces ensureSiteLoaded to rebuild the change requests
                // for the new site.
                if (changeRequestsTable != null) {
                    changeRequestsTable.removeAllViews();
                    changeRequestsTable = null;
                }

                if (changeRequestContainer != null) {
                    changeRequestContainer.removeAllViews();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

    }

    /**
     * Finds the location rows, fills their localized labels, stores the label text as tags for
     * bindLocationData, registers the edit button for a context menu and requests the map
     * asynchronously.
     */
    private void setupLocationViews() {

        this.locationView = this.viewFinder.findLabel(R.id.locationView_location);
        this.mapViewTitleView = this.viewFinder.findLabel(R.id.locationView_mapViewTitle);
        this.coordinatesView = this.viewFinder.findLabel(R.id.locationView_coordinates);
        this.updateAtView = this.viewFinder.findTextView(R.id.locationView_updateAt);
        this.latitudeView = this.viewFinder.findTextView(R.id.locationView_latitude);
        this.longitudeView = this.viewFinder.findTextView(R.id.locationView_longitude);

        ViewFinder2 cmdfinder = new ViewFinder2(this, this);
        this.editButton = cmdfinder.findButton(R.id.locationView_edit);

        this.locationView.setText(LocalizationUtils.getTranslatedString(this, "Others", "Location"));
        this.mapViewTitleView.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.smdMapView));
        this.coordinatesView.setText(LocalizationUtils.getTranslatedString (this, "Others", ConfigKeys.smdCoordinates));
        this.latitudeView.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.smdLatitude) + ": ");
        this.longitudeView.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.smdLongitude) + ": ");
        this.editButton.setText(LocalizationUtils.getOthersString(this, ConfigKeys.fuelPricingEdit));

        this.updateAtView.setTag(LocalizationUtils.getTranslatedString(this, "Others", "smd_updated") + " {date} " + LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingAt) + " {time}");
        this.updateAtView.setText("");

        // The tags copy the label text now, before bindLocationData appends coordinates to it.
        this.latitudeView.setTag(this.latitudeView.getText());
        this.longitudeView.setTag(this.longitudeView.getText());

        registerForContextMenu(editButton);

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapView);
        // onMapReady is called once the map loads and reads the current site's coordinates at that
        // point.
        mapFragment.getMapAsync(this);
    }

    /**
     * Looks up and localizes the header, tab, spinner and section views and marks the details tab
     * as selected; the change-request container starts hidden at height 0.
     */
    private void initViews() {

        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);

        permissionsConflictLayout = (PermissionsConflictLayout) findViewById(R.id.permissions_conflict_layout);
        permissionsConflictLayout.setEmailButtonContent(LocalizationUtils.getOthersString(this, "permission_email"));

        titleBarLayout = (TitleBarLayout) findViewById(R.id.cmdHeaderId);
        titleBarLayout.headerText.setText(LocalizationUtils.getOthersString(this, "competitor_site_master_data").toUpperCase(Locale.getDefault()));
        titleBarLayout.setTitleBarListener(this);

        backButton = (ImageButton) findViewById(R.id.backImageButtonId);
        backButton.setOnClickListener(this);
        homeButton = (ImageButton) findViewById(R.id.homeButtonId);
        homeButton.setOnClickListener(this);

        tabsPanel = (LinearLayout) findViewById(R.id.masterDataTabsPanel);
        changeRequestContainer = (TableLayout) findViewById(R.id.masterDataLayoutChangeRequest);
        changeRequestContainer.setVisibility(View.GONE);
        changeRequestContainer.getLayoutParams().height = 0;

        detailsLayout = (LinearLayout) findViewById(R.id.masterDataLayoutDetails);
        viewFinder = new ViewFinder(this, this);
        detailsTab = viewFinder.findTextView(R.id.masterDataHeaderPanelTab1);
        detailsTab.setText(LocalizationUtils.getOthersString(this, "Site_Details"));
        detailsTab.setOnClickListener(this);

        changeRequestTab = viewFinder.findTextView(R.id.masterDataHeaderPanelTab2);
        changeRequestTab.setText(LocalizationUtils.getOthersString(this, "smd_changeRequest"));
        changeRequestTab.setOnClickListener(this);

        detailsTab.setTextColor(getResources().getColor(R.color.verydarkred));
        changeRequestTab.setTextColor(getResources().getColor(R.color.lightGreyTab));

        sitesSpinner = (Spinner) findViewById(R.id.cmd_sitesList);
        siteInfoSection = (CmdSiteInfoSection) findViewById(R.id.cmd_site_info_layout);
        rankingLayout = (CmdRankingLayout) findViewById(R.id.ranking_layout_id);

        setupLocationViews();

    }

    /**
     * Runs on the background thread: loads full site data once, as tracked by AppManager's
     * siteLoaded flag, then sorts and builds the change-request table only if it is not already
     * built.
     */
    private void ensureSiteLoaded() {

        if (!AppManager.getInstance().isSiteLoaded()) {
            try {
                // A failed load is logged and siteLoaded stays false, so the next call tries
                // again; the change requests are still built from whatever AppManager holds.
                AppManager.getInstance().loadSite(this, AppManager.getInstance().getCurrentSite().getSiteId());
                AppManager.getInstance().setSiteLoaded(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (changeRequestsTable == null) {
            sortChangeRequests(AppManager.getInstance().getCurrentSite());
            populateChangeRequests();
        }

    }

    /**
     * Keeps the sites whose repository record, looked up by user name and each site's label2, has
     * the same site id as AppState.currentSite, ignoring case; source order is kept, so spinner
     * positions index this result.
     */
    private List<RouteTrack> filterSites(List<RouteTrack> source) {

        List<RouteTrack> sites = new ArrayList<RouteTrack>();

        for (int i = 0; i < source.size(); i++) {

            RouteTrack site = source.get(i);

            if (SiteRepository.getInstance().getSite(this, PreferenceStore.getInstance().getUsername(this), site.label2).getSiteId().equalsIgnoreCase(AppState.currentSite.getSiteId())) {
                sites.add(site);
            }
        }
        return sites;
    }

    /**
     * UI-thread rebind after a site change or resume: clears and refills site info, ranking and
     * location from AppManager's current site, and a failure in one part is only logged so the
     * others still update.
     */
    private void refreshSiteViews() {

        site = AppManager.getInstance().getCurrentSite();

        siteInfoSection.clearSiteInfo();
        rankingLayout.resetRanking(this);
        siteInfoSection.showSiteInfo(site, this);

        try {
            // Labels are reset to their bare text so that bindLocationData writes fresh values.
            updateAtView.setText(LocalizationUtils.getTranslatedString(this, "Others", "smd_updated"));
            latitudeView.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.smdLatitude) + ": ");
            longitudeView.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.smdLongitude) + ": ");
            editButton.setOnClickListener(null);
            bindLocationData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            rankingLayout.showRanking(site.getConfig(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cache callback for connectivity: going offline closes the screen after showing the offline
     * count, coming online with unsent pages asks whether to send them, and online with nothing
     * pending hides the status bar.
     */
    @Override
    public void onSyncChanged(boolean isOnline) {
        try {
            if (isOnline == false) {
                // finish() only requests closing, so the status bar is still updated below.
                finish();
                if (AppState.submissionStatusBar != null && PreferenceStore.getInstance().isCaptureCompEnabled(getApplicationContext())) {
                    AppState.submissionStatusBar.setVisibility(View.VISIBLE);
                    String msg = LocalizationUtils.getOthersString(CmdOverview.this, "unsent_status_offlineUnsentMessage") + " (" + PageCacheManager.getInstance(this).getPageCount() + ")";
                    AppState.submissionStatusBar.setStatusTextView(msg);
                    AppState.submissionStatusBar.setResendVisibility(View.GONE);
                }
            } else if (PageCacheManager.getInstance(getApplicationContext()).getPageCount() > 0) {
                // With pages waiting, the status text is set here and the confirm dialog is posted
                // through runOnUiThread, so it is shown on the UI thread whichever thread calls
                // this.
                final CmdOverview overview = this;
                String msg = LocalizationUtils.getOthersString(overview, "unsent_status_onlineUnsentMessage") + " (" + PageCacheManager.getInstance(this).getPageCount() + ")";
                AppState.submissionStatusBar.setStatusTextView(msg);
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        android.app.Activity activity = (Activity) overview;
                        // The first listener only shows the resend button with the current count;
                        // the second sends the cached pages at once through ResendTask.
                        AppUtils.showConfirmDialog(activity, LocalizationUtils.getOthersString(activity, "Submit_Q_Title"), LocalizationUtils.getOthersString(overview, "Connection_restored_alert"), LocalizationUtils.getOthersString(overview, "No"), LocalizationUtils.getOthersString(overview, "Yes"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (AppState.submissionStatusBar != null) {
                                    AppState.submissionStatusBar.setVisibility(View.VISIBLE);
                                    String msg = LocalizationUtils.getOthersString(overview, "unsent_status_onlineUnsentMessage") + " (" + PageCacheManager.getInstance(overview).getPageCount() + ")";
                                    AppState.submissionStatusBar.setStatusTextView(msg);
                                    AppState.submissionStatusBar.setResendVisibility(View.VISIBLE);
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AsyncTaskInstrumentation.execute(new ResendTask((android.app.Activity) overview), PageCacheManager.getInstance(overview).collectStats(AppState.siteArray));
                            }
                        });
                    }
                });
            } else {
                if (AppState.submissionStatusBar != null) AppState.submissionStatusBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds a new detached table with one row per change request from AppManager, in the list's
     * current order, for showChangeRequests to attach later; with a null or empty list the table
     * stays empty.
     */
    @SuppressWarnings("deprecation")
    public void populateChangeRequests() {

        changeRequestsTable = new TableLayout(this);
        ArrayList<ChangeRequest> requests = AppManager.getInstance().getChangeRequests();
        if (requests != null) {
            if (requests.size() > 0) {
                int count = requests.size();
                for (int i = 0; i < count; i++) {
                    ChangeRequest request = requests.get(i);
                    LayoutInflater inflater = LayoutInflater.from(this);
                    LinearLayout requestView = (LinearLayout) inflater.inflate(R.layout.change_request_list_item, null);

                    // The request title is a key, translated through the names table.
                    String translation = LocalizationUtils.getGsdString(CmdOverview.this, "names", request.getTitle());

                    ViewFinder2 finder = new ViewFinder2(this);
                    finder.setRootView(requestView);
                    TextView header = finder.findTextView(R.id.changeRequestheader);
                    String requestStatus = request.getStatusText();

                    // The header reads the status text, the translated title and, if present, the
                    // comment, as "status: title - comment".
                    if (StringUtils.isEmpty(request.getComment())) {
                        requestStatus = requestStatus + ": " + translation;
                    } else {
                        requestStatus = requestStatus + ": " + translation + " - " + request.getComment();
                    }

                    header.setText(requestStatus);
                    TextView statusLabel = finder.findTextView(R.id.statusLabelId);
                    statusLabel.setText(LocalizationUtils.getOthersString(CmdOverview.this, "unsent_competitors_status"));
                    TextView statusValue = finder.findTextView(R.id.statusValueId);
                    statusValue.setTextColor(getResources().getColor(getStatusColor(request.getState())));
                    // Negative states also blank the status label, which changes the request
                    // object itself.
                    if (request.getState() < 0) {
                        request.setStatusLabel("");
                    }
                    statusValue.setText(request.getStatusLabel());
                    finder.findDetailText(R.id.changeRequestTimeStamp).setText(LocalizationUtils.getOthersString(CmdOverview.this, "smd_sent") + " " + request.getDate());
                    // The row's tag is its index in AppManager's list, which openCmdChangeRequest
                    // receives; sortChangeRequests sorts that same list in place, so index and row
                    // stay aligned.
                    requestView.setTag(i);
                    final CmdOverview overview = this;
                    requestView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Navigator.getInstance().openCmdChangeRequest(overview, (Integer) v.getTag());
                        }
                    });
                    changeRequestsTable.addView(requestView);
                }
            }
        }
    }

    /**
     * Sorts AppManager's change-request list in place; compareDates gets the second request's end
     * time first, so the order is the reverse of compareDates' own ordering.
     */
    public void sortChangeRequests(RouteTrack routeTrack) {
        ArrayList<ChangeRequest> requests = AppManager.getInstance().getChangeRequests();
        if (requests != null) {
            // sort it by end Time
            Collections.sort(requests, new Comparator() {
                public int compareRequests(final ChangeRequest request1, final ChangeRequest request2) {
                    int result = StringUtils.compareDates(request2.getEndTime(), request1.getEndTime());
                    return result;
                }

                @Override
                public int compare(Object obj1, Object obj2) {
                    ChangeRequest request1 = (ChangeRequest) obj1;
                    ChangeRequest request2 = (ChangeRequest) obj2;
                    return compareRequests(request1, request2);
                }
            });
        }
    }

    /**
     * Maps a request state to a colour resource: 0 to 5 each have their own colour, 201 to 230 use
     * the rejected colour, and any other value, negative ones included, uses dark grey; for
     * example state 3 gives overwritten, 215 gives rejected and 7 gives dark grey.
     */
    int getStatusColor(int state) {

        int colorId = R.color.darkGrey;

        switch (state) {
            case 0:
                colorId = R.color.new_color;
                break;
            case 1:
                colorId = R.color.Approved_color;
                break;
            case 2:
                colorId = R.color.rejected_color;
                break;
            case 3:
                colorId = R.color.overwritten_color;
                break;
            case 4:
                colorId = R.color.cancelled_color;
                break;
            case 5:
                colorId = R.color.implemented_color;
                break;
        }

        // fix the error color
        switch (state) {
            case 201:
            case 202:
            case 203:
            case 204:
                colorId = R.color.rejected_color;
                break;
        }

        // Every state from 201 through 230 maps to rejected here; 200 and 231 keep the colour set
        // above.
        if (state > 200 && state < 231) {
            colorId = R.color.rejected_color;
        }
        return colorId;
    }

    /**
     * Shows a red mark-as-verified banner for an unflagged site and hides it for a flagged one;
     * tapping the check marks the site, switches the banner to a thank-you state, and after one
     * second fades it out on the UI thread.
     */
    void updateVerifiedSection() {

        // A flagged site counts as already verified, so the banner is hidden and no listener is
        // set.
        if ((site != null) && (site.isFlagged())) {
            verifiedLayout = (LinearLayout) findViewById(R.id.data_verified_layout);
            verifiedLayout.setVisibility(View.GONE);
            return;
        }
        verifiedLayout = (LinearLayout) findViewById(R.id.data_verified_layout);

        final LinearLayout separator = (LinearLayout) findViewById(R.id.data_verified_seprator);
        verifiedCheck = (ImageView) findViewById(R.id.data_verified_check);

        viewFinder = new ViewFinder(this, this);
        verifiedText = viewFinder.findLabel(R.id.data_verified_text);

        verifiedLayout.setBackgroundColor(getResources().getColor(R.color.red));
        verifiedCheck.setImageDrawable(getResources().getDrawable(R.drawable.guidedsetup_untick));
        verifiedText.setText(LocalizationUtils.getOthersString(CmdOverview.this, "smd_mark"));

        verifiedLayout.setVisibility(View.VISIBLE);
        verifiedCheck.setVisibility(View.VISIBLE);
        verifiedText.setVisibility(View.VISIBLE);
        verifiedText.setTextColor(getResources().getColor(R.color.white));

        separator.setVisibility(View.GONE);

        // Each click creates a new Timer whose task fires once, after 1000 ms.
        verifiedCheck.setOnClickListener(new OnClickListener() {
            private Timer timer;
            private TimerTask timerTask;

            @Override
            public void onClick(View v) {
                markSiteVerified();
                timer = new Timer();
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // A TimerTask runs on the Timer's own thread, so the animation is posted
                        // to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Animation animation = AnimationUtils.loadAnimation(spinnerOwner, R.anim.fadeout_guide_setup);
                                verifiedLayout.startAnimation(animation);
                                animation.setAnimationListener(new AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }

                                    // After the fade the layout is hidden, then the move-up
                                    // animation runs on the same layout, found again by id.
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        verifiedLayout.setVisibility(View.GONE);
                                        verifiedLayout.clearAnimation();
                                        Animation animation1 = AnimationUtils.loadAnimation(spinnerOwner, R.anim.moveup_guide_setup);
                                        final LinearLayout view = (LinearLayout) findViewById(R.id.data_verified_layout);
                                        view.startAnimation(animation1);
                                        animation1.setAnimationListener(new AnimationListener() {

                                            @Override
                                            public void onAnimationStart(Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                view.clearAnimation();
                                            }
                                        });
                                    }
                                });
                            }
                        });

                    }
                };
                timer.schedule(timerTask, 1000);
                // The thank-you state is shown at once and stays for the second before the fade
                // starts.
                verifiedLayout.setBackgroundColor(spinnerOwner.getResources().getColor(R.color.white));
                verifiedCheck.setImageDrawable(spinnerOwner.getResources().getDrawable(R.drawable.guidedsetup_tick));
                verifiedText.setText(LocalizationUtils.getOthersString(spinnerOwner, "thank_you"));
                verifiedText.setTextColor(spinnerOwner.getResources().getColor(R.color.green));
                separator.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Cache callback with the new unsent count: shows the bar with the online or offline message
     * and hides the resend button; exceptions are swallowed.
     */
    @Override
    public void onCountChanged(int totalCount) {
        try {

            if (AppState.submissionStatusBar != null) {
                String msg = LocalizationUtils.getOthersString(CmdOverview.this, "unsent_status_offlineUnsentMessage") + " (" + totalCount + ")";
                if (AppState.isOnline) {
                    msg = LocalizationUtils.getOthersString(CmdOverview.this, "unsent_status_onlineUnsentMessage") + " (" + totalCount + ")";
                }
                AppState.submissionStatusBar.setStatusTextView(msg);
                AppState.submissionStatusBar.setResendVisibility(View.GONE);
                AppState.submissionStatusBar.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The title bar's back action closes the screen without clearing AppManager's current site,
     * unlike onBackPressed.
     */
    @Override
    public void onBackClicked() {
        finish();
    }

    /**
     * Runs the default back handling, then sets the slide-out transition and clears AppManager's
     * current site before finishing.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        AppManager.getInstance().clearCurrentSite();
        this.finish();
    }

    /**
     * Routes clicks by view id: the two tabs, back, home, the site picker, and the status bar or
     * its resend button.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == detailsTab.getId()) {
            // Switches only when details are hidden; sizes change as well as visibility, the
            // reverse of showChangeRequests.
            if (detailsLayout.getVisibility() == View.GONE) {
                tabsPanel.setBackgroundResource(R.drawable.tabs_2_left);
                changeRequestContainer.setVisibility(View.GONE);
                changeRequestContainer.getLayoutParams().height = 0;
                detailsLayout.setVisibility(View.VISIBLE);
                detailsLayout.getLayoutParams().height = LayoutParams.MATCH_PARENT;
                detailsTab.setTextColor(getResources().getColor(R.color.verydarkred));
                changeRequestTab.setTextColor(getResources().getColor(R.color.lightGreyTab));
            }
        } else if (v.getId() == changeRequestTab.getId()) {

            // When the change-request container is hidden, the requests are loaded on the
            // background thread first; when it is already showing, the built table is just
            // attached again.
            if (changeRequestContainer.getVisibility() == View.GONE) {
                pendingAction = PendingAction.CHANGE_REQUEST;
                progressDialog = ProgressDialog.show(this, "", LocalizationUtils.getTranslatedString(CmdOverview.this, "login", "label_load"), true);
                (new Thread(this)).start();
            } else {
                showChangeRequests();
            }

        } else if (v.getId() == backButton.getId()) {
            onBackPressed();
        } else if (v.getId() == homeButton.getId()) {
            // Home opens the home screen with a zoom transition and closes this screen.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Navigator.getInstance().openHomeScreen(CmdOverview.this);
                    overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
                }
            });
            finish();
        } else if (v.getId() == R.id.cmd_sitesListPicker) {
            sitesSpinner.performClick();
        } else if ((AppState.submissionStatusBar != null) && (v.getId() == AppState.submissionStatusBar.getResendImageButton().getId() || v.getId() == AppState.submissionStatusBar.getId())) {
            // Resending starts only when online; offline taps do nothing.
            if (AppState.isOnline) {
                AsyncTaskInstrumentation.execute(new ResendTask((android.app.Activity) this), PageCacheManager.getInstance(this).collectStats(AppState.siteArray));
            }
        }
    }

    /**
     * Both menu entries share the edit button's id, so the order set in onCreateContextMenu tells
     * them apart: 0 opens the map-based location editor and 1 the coordinate entry screen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getOrder() == 0) {
            final CmdOverview overView = this;
            runOnUiThread(new Runnable() {
                public void run() {
                    Navigator.getInstance().openCompetitorMasterDataLocation(overView);
                }
            });

        } else if (item.getOrder() == 1) {
            final CmdOverview overView = this;
            runOnUiThread(new Runnable() {
                public void run() {
                    Navigator.getInstance().openCmdAddCoordinates(overView, 1);
                }
            });
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, v.getId(), 0, LocalizationUtils.getOthersString(CmdOverview.this, "use_map"));
        menu.add(Menu.NONE, v.getId(), 1, LocalizationUtils.getOthersString(CmdOverview.this, "Enter_coordinates"));
    }

    /**
     * Makes the map a static preview: every gesture and control is turned off, the camera centres
     * on the current site's coordinates at zoom 15, and a pin marker anchored at its centre is
     * placed there.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        googleMap.getUiSettings().setAllGesturesEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setScrollGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setZoomGesturesEnabled(false);

        LatLng latLng = new LatLng(AppManager.getInstance().getCurrentSite().getLatitude(), AppManager.getInstance().getCurrentSite().getLongitude());
        Bitmap pin = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.cmd_map_pin);
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(latLng).title("").snippet("").icon(BitmapDescriptorFactory.fromBitmap(pin)));
        this.googleMap = googleMap;
    }

    /**
     * Background worker for pendingAction: COMP_SITE_CHANGE fetches the selected site, except on
     * the first run; CHANGE_REQUEST loads site data and builds the change requests; RESUME does no
     * background work. Each action then refreshes views on the UI thread, resets pendingAction and
     * dismisses the progress dialog its caller showed.
     */
    @Override
    public void run() {
        if (pendingAction != PendingAction.NONE) {

            if (pendingAction == PendingAction.COMP_SITE_CHANGE) {

                if (!firstLoad) {

                    try {

                        AppManager.getInstance().clearCurrentSite();
                        site = new RouteTrack();

                        // selectedSiteIndex is a position in the spinner, which lists the filtered
                        // sites, so it indexes the filtered site list here.
                        site = filterSites(AppManager.getInstance().getSiteList(spinnerOwner)).get(selectedSiteIndex);

                        String name = site.getDisplayName();
                        // The fetched record takes the list entry's display name, set both on
                        // itself and on its provider, and the entry's flagged state.
                        site = AppManager.getInstance().fetchSite(this, site.getSiteId(), site.label2);
                        site.setName(name);
                        site.getProvider().name = name;
                        site.setFlagged(filterSites(AppManager.getInstance().getSiteList(spinnerOwner)).get(selectedSiteIndex).isFlagged());

                        AppManager.getInstance().setCurrentSite(site);
                        AppManager.getInstance().setSelectedIndex(selectedSiteIndex);

                        // With the change-request tab open, full site data is loaded now so the
                        // tab can be refilled below.
                        if (changeRequestContainer.getVisibility() == View.VISIBLE) {
                            String siteId = AppManager.getInstance().getCurrentSite().getSiteId();
                            AppManager.getInstance().loadSite(this, siteId);
                        }

                    } catch (SocketTimeoutException e) {
                        // Timeouts and SSL peer failures show the same communication-error alert;
                        // on OK the spinner goes back to previousSiteIndex, which fires the
                        // selection listener and loads that site again.
                        AppUtils.showAlertWithButton(this, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"), LocalizationUtils.getOthersString(this, "Ok"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        sitesSpinner.setSelection(previousSiteIndex);
                                    }
                                });
                            }
                        });
                    } catch (SSLPeerUnverifiedException e) {
                        AppUtils.showAlertWithButton(this, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"), LocalizationUtils.getOthersString(this, "Ok"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        sitesSpinner.setSelection(previousSiteIndex);
                                    }
                                });
                            }
                        });
                    } catch (ServiceException e) {
                        // A negative error code is shown as an empty title.
                        String errorCode = e.getErrorCode() >= 0 ? (e.getErrorCode() + "") : "";

                        AppUtils.showAlertWithButton(this, errorCode, e.getErrorMessage(), LocalizationUtils.getOthersString(this, "Ok"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        sitesSpinner.setSelection(previousSiteIndex);
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showErrorWithListener(e, this, false, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        sitesSpinner.setSelection(previousSiteIndex);
                                    }
                                });
                            }
                        });
                    }

                    if (changeRequestContainer.getVisibility() == View.VISIBLE) {
                        try {
                            ensureSiteLoaded();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Cleared on every COMP_SITE_CHANGE run, so only the first one is skipped.
                firstLoad = false;

            } else if (pendingAction == PendingAction.CHANGE_REQUEST) {
                try {
                    ensureSiteLoaded();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A site change refills the change-request tab only when that tab is open.
                    if (pendingAction == PendingAction.COMP_SITE_CHANGE) {
                        refreshSiteViews();
                        if (changeRequestContainer.getVisibility() == View.VISIBLE) {
                            try {
                                showChangeRequests();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (pendingAction == PendingAction.RESUME) {
                        refreshSiteViews();
                    } else if (pendingAction == PendingAction.CHANGE_REQUEST) {
                        try {
                            showChangeRequests();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A change-request load leaves AppManager's refresh flag as it is; site
                    // changes and resumes clear it.
                    if (pendingAction != PendingAction.CHANGE_REQUEST) {
                        AppManager.getInstance().setRefreshPending(false);
                    }
                    pendingAction = PendingAction.NONE;
                    updateVerifiedSection();
                    // Each caller shows progressDialog before starting the thread, so it is set by
                    // the time this runs.
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Session timeout: onStop stores the stop time, and if at least AppState.updateIntervalMillis
     * has passed since then, the login screen starts on a cleared task; for example, with a stop
     * at 1,000 ms and an interval of 600,000 ms, a start at 601,000 ms or later opens login.
     */
    @Override
    protected void onStart() {

        long startSession = PreferenceStore.getInstance().getLogoutSession(this);
        long currentSession = System.currentTimeMillis();

        if (startSession != 0) {
            if ((currentSession - startSession) >= AppState.updateIntervalMillis) {

                PreferenceStore.getInstance().setLogoutSession(MyApplication.getInstance().getAppContext(), 0);
                Intent intent = new Intent(MyApplication.getInstance().getAppContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getInstance().getAppContext().startActivity(intent);
            }

            // The stored time is reset whenever one existed, whether or not it timed out, so the
            // next stop starts a new period.
            PreferenceStore.getInstance().setLogoutSession(this, 0);
        }
        super.onStart();
    }

    /**
     * Stores the stop time only when none is stored, so the earliest stop since the last start is
     * the one that counts.
     */
    @Override
    protected void onStop() {

        if (PreferenceStore.getInstance().getLogoutSession(this) <= 0) {
            PreferenceStore.getInstance().setLogoutSession(this, System.currentTimeMillis());
        }

        super.onStop();
    }

    /**
     * Sets the flag on this screen's site, on AppManager's current site and on the first
     * filtered-list entry with the same site id, then saves the site locally, so later redraws
     * keep the banner hidden.
     */
    protected void markSiteVerified() {

        site.setFlagged(true);
        AppManager.getInstance().getCurrentSite().setFlagged(true);

        List<RouteTrack> sites = filterSites(AppManager.getInstance().getSiteList(this));

        for (int i = 0; i < sites.size(); i++) {
            if (sites.get(i).getSiteId().equals(site.getSiteId())) {
                sites.get(i).setFlagged(true);
                break;
            }
        }
        SiteManager.getInstance().saveSiteLocally(this, site);
    }
}
