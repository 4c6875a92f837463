/*
 * Shows the competitor sites tied to the current site as a table, lets the user mark every
 * unverified one as verified with one tap, and opens a tapped site's overview after loading its
 * data on a worker thread. onCreate builds the views and calls reloadSites, which fetches sites
 * from AppManager, keeps those that resolve to AppState.currentSite, sorts them and renders the
 * rows, or shows a conflict panel when none remain. onResume calls refreshVerifiedLayout on every
 * resume but the first after creation, as set by justCreated. Tapping a row stores the site in
 * AppManager and calls selectSite, which starts this activity's run on a new thread. run then
 * either shows an alert or navigates to the overview.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.navigation.BaseActivity;

import app.navigation.Navigator;

import app.config.PreferenceStore;
import app.core.AppState;

import app.core.AppUtils;

import app.core.StringUtils;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.PermissionsConflictLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLPeerUnverifiedException;

import app.track.RouteTrack;

import app.changerequest.ChangeRequestGroup;

import app.views.ViewFinder2;

import app.config2.LocalizationUtils;

import app.site.manager.SiteRepository;

import app.site.manager.SiteManager;

import app.cache.PageCacheManager;

import app.manager.AppManager;

import app.permissions.PermissionManager;

import app.tasks.ResendTask;

import errors.ServiceException;

/**
 * CMSD main page
 */
@SuppressLint("InflateParams")
@Instrumented
public class CompetitorSiteMasterDataList extends BaseActivity implements Runnable {

    /**
     * Chooses between the two conflict messages in reloadSites when filtering leaves no sites; it
     * is private and only read in this class.
     */
    private boolean permissionsDenied;
    private PermissionsConflictLayout permissionsConflictLayout;
    private LinearLayout headerMenu;
    private Button addNewSiteButton;
    private TextView tabOneTitle;
    private TableLayout sitesList;
    private LinearLayout tabsPanel;
    private String competitorsSubTitle;

    /**
     * Index into sites of the row last tapped, set by selectSite before the load thread starts.
     */
    public int selectedSiteIndex;
    /**
     * A new timer and task are made each time the verify check is tapped; the task fades the
     * verified header out one second later.
     */
    protected Timer hideTimer;
    protected TimerTask hideTask;
    private LinearLayout verifiedLayout;
    /**
     * Holds the verification TextView of each row in the same order as sites, so index n in both
     * lists refers to the same site; refreshVerifiedLayout and the check handlers rely on that
     * pairing.
     */
    private ArrayList verifiedLabels;
    private ImageView verifiedCheck;
    private TextView verifiedText;
    /**
     * True once any shown site is unverified; decides whether the verified header with its check
     * button stays visible.
     */
    private boolean hasUnverifiedSite;
    /**
     * Progress dialog shown by selectSite and dismissed by run when the site change ends or fails,
     * and also by reloadSites.
     */
    private ProgressDialog loadingDialog;

    /**
     * Raw list of RouteTrack objects, replaced by filterSitesForUser on each reload and sorted in
     * place by sortSites.
     */
    private List sites;

    /**
     * AZ sorts by name after collapsing entries with the same id; GROUPED_BY_SITE sorts by site
     * name, then name.
     */
    public enum SortOrder {AZ, GROUPED_BY_SITE}

    ;
    private SortOrder sortOrder;
    /**
     * Order re-applied on the UI thread by run when loadAction is NONE.
     */
    private SortOrder lastSortOrder;
    private Resources resources;
    /**
     * True from onCreate until the end of the first onResume, so rows just built by
     * showVerifiedSites are not checked again at once.
     */
    private boolean justCreated;
    /**
     * Used inside anonymous listeners and worker threads, where this would refer to the inner
     * object instead of the activity.
     */
    CompetitorSiteMasterDataList activity;

    /**
     * Tells run what to do on the worker thread: SITE_CHANGE loads the selected site, NONE
     * re-applies lastSortOrder on the UI thread.
     */
    private enum LoadAction {NONE, SITE_CHANGE}

    ;
    private LoadAction loadAction;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.competitor_site_master_data_list);
        // The clone gives nearbySites its own array, so reordering one array does not reorder the
        // other; the entries in it are the same objects.
        AppState.nearbySites = AppState.getSiteEntries(this).clone();
        activity = this;

        // Any exception during setup is printed and swallowed, so the activity stays open with
        // whatever views were set up before the failure.
        try {
            initViews();
            // siteList is created empty here if no earlier screen set it.
            if (AppState.siteList == null)
                AppState.siteList = new ArrayList();

            super.setupNavigation();
            PageCacheManager.getInstance(CompetitorSiteMasterDataList.this)
                    .setListener(this);
            // Set before reloadSites so the first onResume skips refreshVerifiedLayout.
            justCreated = true;
            reloadSites();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears sites, updates the add button from the user's site entries, then either renders the
     * filtered, sorted sites or shows a conflict panel. Because the list is cleared first, the
     * size check below always passes and the sites are fetched from AppManager on every call. With
     * no site entries at all the secondary message is shown; with entries but no matching sites
     * the choice depends on permissionsDenied.
     */
    private void reloadSites() {

        sites.clear();
        ChangeRequestGroup[] siteEntries = AppState.getSiteEntries(this);
        updateAddButtonState(siteEntries);

        if (siteEntries.length > 0) {

            if (sites == null || sites.size() <= 0)
                sites = AppManager.getInstance().getSites(this);

            // For example, if AppManager returns five sites and two of them resolve to the current
            // site, sites becomes a new list holding those two.
            sites = filterSitesForUser();
            if (sites.size() > 0) {
                sortSites();
                showVerifiedSites();
            } else {
                if (permissionsDenied) {
                    showSecondaryConflict();
                } else {
                    showPermissionConflict();
                }
            }
        } else {
            showSecondaryConflict();
        }
        // Closes a dialog still open from selectSite when the list is rebuilt, for example through
        // setSortOrder.
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    /**
     * Enables the add button when at least one entry grants permission 262144 for its id; the loop
     * stops at the first match. A null or empty array leaves it disabled with no click listener,
     * so taps on it are ignored.
     */
    private void updateAddButtonState(ChangeRequestGroup[] siteEntries) {
        // Enable / disable Add New Site button

        boolean enableAddSite = false;

        if (siteEntries != null) {
            for (int s = 0; s < siteEntries.length; s++) {
                if (PermissionManager.getInstance(this).hasPermission(
                        262144,
                        siteEntries[s].getId())) {

                    enableAddSite = true;
                    break;
                }
            }
        }

        if (enableAddSite) {
            addNewSiteButton.setEnabled(true);
            addNewSiteButton.setOnClickListener(this);
        } else {
            addNewSiteButton.setEnabled(false);
            addNewSiteButton.setOnClickListener(null);
        }
    }

    /**
     * Shows the panel with the first conflict message and an email prefilled with the localized
     * address, subject and a body made of three strings joined by spaces.
     */
    private void showPermissionConflict() {

        permissionsConflictLayout.setConflictMessage(LocalizationUtils.getOthersString(this, "permission_conflict"));

        // set email launch details
        String msgBody = LocalizationUtils.getOthersString(this, "permission_error") + " "
                + LocalizationUtils.getOthersString(this, "perm_CMSD") + " " + LocalizationUtils.getOthersString(this, "comprice_focal");
        permissionsConflictLayout.setEmailDetails(LocalizationUtils.getOthersString(this, "permission_email"), LocalizationUtils.getOthersString(this, "permission_email_subject"), msgBody);
        permissionsConflictLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Same as showPermissionConflict but with the permission_conflict_2 message; used when the
     * user has no site entries, or when permissionsDenied is set.
     */
    private void showSecondaryConflict() {
        permissionsConflictLayout
                .setConflictMessage(LocalizationUtils.getOthersString(this, "permission_conflict_2"));

        // set email launch details
        String msgBody = LocalizationUtils.getOthersString(this, "permission_error") + " "
                + LocalizationUtils.getOthersString(this, "perm_CMSD") + " " + LocalizationUtils.getOthersString(this, "comprice_focal");
        permissionsConflictLayout.setEmailDetails(LocalizationUtils.getOthersString(this, "permission_email"), LocalizationUtils.getOthersString(this, "permission_email_subject"), msgBody);
        permissionsConflictLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sets up the header, tabs, list and buttons of the page
     */
    private void initViews() {

        // Must run before reloadSites: it creates the sites list and binds addNewSiteButton,
        // tabsPanel, headerMenu and sitesList, which later methods use directly. The status bar is
        // stored in AppState so onClick can compare ids with it.
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);

        titleBar = (TitleBarLayout) findViewById(R.id.compListmasterDataHeader);
        titleBar.headerText.setText(LocalizationUtils.getOthersString(
                this, "competitor_site_master_data").toUpperCase());
        titleBar.setVisibility(View.VISIBLE);
        titleBar.setTitleBarListener(this);

        permissionsConflictLayout = (PermissionsConflictLayout) findViewById(R.id.permissions_conflict_layout);
        permissionsConflictLayout.setEmailButtonContent(LocalizationUtils
                .getOthersString(this, "permission_email"));

        headerMenu = (LinearLayout) findViewById(R.id.CompMasterDataHeaderMenuHeader);
        // Lookups through viewFinder are rooted at headerMenu, so the subtitle and the first tab
        // title are found inside the header.
        ViewFinder2 viewFinder = new ViewFinder2(this);
        viewFinder.setRoot(headerMenu);
        TextView headerTitle = viewFinder
                .findTitle(R.id.captureCompPricesMainSubTitle);
        if (headerTitle != null) {
            headerTitle.setText(LocalizationUtils.getOthersString(this,
                    "competitors_choose_competitor"));
        }

        // tabs panel
        tabsPanel = (LinearLayout) headerMenu
                .findViewById(R.id.CompMasterDataListTabsPanel);

        tabOneTitle = viewFinder.findText(R.id.CompMasterDataListHeaderPanelTab1);
        tabOneTitle.setText(LocalizationUtils.getOthersString(this, "competitors_byAtoZ"));


        // sites starts as an empty list so reloadSites can clear it on the first call.
        sites = new ArrayList();

        sitesList = (TableLayout) findViewById(R.id.compSiteslist);

        // The default order is AZ; setSortOrder changes it and reloads.
        sortOrder = SortOrder.AZ;

        resources = getResources();

        // competitors subtitle, falls back to the resource string
        competitorsSubTitle = LocalizationUtils.getOthersString(this, "competitors");
        // If the localized "competitors" string is blank, the bundled resource string is used
        // instead.
        if (StringUtils.isBlank(competitorsSubTitle))
            competitorsSubTitle = resources.getString(R.string.CaptureCompPricesMainSubTitleTag);

        // The button found here gets this activity as click listener; updateAddButtonState may
        // later remove it.
        ViewFinder2 viewFinder2 = new ViewFinder2(this, this);
        addNewSiteButton = viewFinder2.findButton(R.id.cmd_AddNewSite);
        addNewSiteButton.setText(LocalizationUtils.getOthersString(this,
                "cmd_add_new_site"));
        addNewSiteButton.setOnClickListener(this);
    }

    /**
     * Sorts sites in place for the current sortOrder; an empty list is left untouched.
     */
    private void sortSites() {
        if (sites.size() > 0) {
            if (sortOrder == SortOrder.AZ) {
                // AZ first puts each site in a HashMap keyed by id, so sites sharing an id
                // collapse to the last one seen; ids A, B, A give two entries. HashMap order is
                // arbitrary, so the sort below sets the final order.
                HashMap siteMap = new HashMap();

                //fill the map with the sites
                for (int i = 0; i < sites.size(); i++) {
                    siteMap.put(((RouteTrack) sites.get(i)).getId(),
                            (RouteTrack) sites.get(i));
                }

                sites.clear();
                sites.addAll(siteMap.values());

                // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha", since
                // uppercase letters come first in UTF-16 order.
                Collections.sort(sites, new Comparator() {

                    public int compareByName(RouteTrack o1, RouteTrack o2) {
                        return o1.getName().compareTo(o2.getName());
                    }

                    public int compare(Object obj1, Object obj2) {
                        // Compare by name
                        return compareByName((RouteTrack) obj1, (RouteTrack) obj2);
                    }
                });
            } else if (sortOrder == SortOrder.GROUPED_BY_SITE) {
                // Sort the sites by site name, then by name
                Collections.sort(sites, new Comparator() {

                    // Site name first, then name as tie-break: (North, B) comes before (North, C),
                    // which comes before (South, A). Entries sharing an id are all kept in this
                    // order.
                    public int compareByName(RouteTrack o1, RouteTrack o2) {
                        int r = o1.getSiteName().compareTo(o2.getSiteName());

                        // if the site names are the same, sort by name
                        if (r == 0)
                            r = o1.getName().compareTo(o2.getName());

                        return r;
                    }

                    public int compare(Object obj1, Object obj2) {
                        // Compare by site name
                        return compareByName((RouteTrack) obj1, (RouteTrack) obj2);
                    }
                });
            }
        }
    }

    /**
     * Highlights the left or right tab background and recolours the first tab title, then rebuilds
     * the list in the new order. It touches views, so it has to run on the UI thread, as run does
     * through runOnUiThread.
     */
    private void setSortOrder(SortOrder order) {

        sortOrder = order;

        if (order == SortOrder.AZ) {
            //set tab highlight
            tabsPanel.setBackgroundDrawable(resources.getDrawable(R.drawable.tabs_2_left));
            tabOneTitle.setTextColor(getResources().getColor(R.color.verydarkred));
        } else if (order == SortOrder.GROUPED_BY_SITE) {
            //Set tab highlight
            tabsPanel.setBackgroundDrawable(resources.getDrawable(R.drawable.tabs_2_right));
            tabOneTitle.setTextColor(getResources().getColor(R.color.lightGreyTab));
        }

        reloadSites();
    }

    /**
     * keeps only the sites whose looked-up entry matches the current site
     */
    private List filterSitesForUser() {
        // Looks each site up in SiteRepository by the stored username and its label2, and keeps it
        // when the result's id equals AppState.currentSite's id, ignoring case. One lookup is made
        // per site, and the original order is kept.
        List nearbyEntries = new ArrayList();
        for (int c = 0; c < sites.size(); c++) {
            RouteTrack site = (RouteTrack) sites.get(c);
            if (SiteRepository.getInstance().getSite(this, PreferenceStore.getInstance().getUsername(this), site.label2)
                    .getId().equalsIgnoreCase(AppState.currentSite.getId())) {
                nearbyEntries.add(site);
            }
        }

        return nearbyEntries;
    }

    private void showVerifiedSites() {

        // Removes all rows, then inflates one row and one delimiter per site, and shows the header
        // only if some site is unverified. verifiedLabels is rebuilt in the same order as sites.
        verifiedLayout = (LinearLayout) headerMenu
                .findViewById(R.id.data_verified_layout);
        verifiedLayout.setVisibility(View.VISIBLE);

        clearSitesList(sitesList);

        if (sites != null && sites.size() > 0) {
            int max = sites.size();
            verifiedLabels = new ArrayList();
            hasUnverifiedSite = false;

            ViewFinder2 viewFinder = new ViewFinder2(this);

            for (int i = 0; i < max; i++) {
                RouteTrack site = (RouteTrack) sites.get(i);
                SiteRepository.getInstance().getSite(this, PreferenceStore.getInstance().getUsername(this), site.label2);
                TableRow siteRow = (TableRow) LayoutInflater.from(this).inflate(
                        R.layout.capture_competitor_prices_data_row, null);

                viewFinder.setRoot(siteRow);

                RelativeLayout rl = (RelativeLayout) siteRow.findViewById(R.id.captureCompPricesRow);
                TextView tvTitle = viewFinder.findTitle(R.id.captureCompPricesTitle);
                tvTitle.setText(site.getName());

                // The address line gets a "city, " prefix when a city is set: city Springfield and
                // address "1 High St" give "Springfield, 1 High St". A blank city gives only the
                // address line.
                String city = site.getCity();
                String country = "";
                if (!StringUtils.isBlank(city))
                    country = city + ", ";

                TextView tvCountryCity = viewFinder.findText(R.id.captureCompAddress);
                tvCountryCity.setText(country + site.getAddressLine());

                TextView tvVerified = viewFinder.findText(R.id.compDataVerfification);

                verifiedLabels.add(tvVerified);
                RouteTrack siteChangeRequest = (RouteTrack) sites.get(i);

                // An unverified site shows its label with the site_verified_smd text; a verified
                // one hides it.
                if (!siteChangeRequest.isVerified()) {

                    tvVerified.setVisibility(View.VISIBLE);

                    tvVerified.setText(LocalizationUtils.getOthersString(this, "site_verified_smd"));

                    if (hasUnverifiedSite == false) //if the first in loop
                        hasUnverifiedSite = true;
                } else {
                    tvVerified.setVisibility(View.GONE);
                }

                //Remove the verified box if there are no unverified sites
                if (hasUnverifiedSite == false) {
                    verifiedLayout.setVisibility(View.GONE);
                } else {
                    verifiedLayout.setVisibility(View.VISIBLE);

                    verifiedCheck = (ImageView) headerMenu.findViewById(R.id.data_verified_check);

                    viewFinder.setRoot(headerMenu);
                    verifiedText = viewFinder.findText(R.id.data_verified_text);
                    verifiedText.setText(LocalizationUtils.getOthersString(this, "all_site_verified_smd"));

                    // Tapping the check marks the sites verified, swaps in the tick image and a
                    // green thank-you text, and hides every row label at once. After one second it
                    // fades the header out and plays the move-up animation on the list.
                    verifiedCheck.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {

                            markSitesVerified();

                            // Timer runs its task on a background thread, so the view work is
                            // posted back with runOnUiThread.
                            hideTimer = new Timer();
                            hideTask = new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            //Fade out after the one second delay
                                            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fadeout_guide_setup);
                                            verifiedLayout.startAnimation(anim);
                                            anim.setAnimationListener(new Animation.AnimationListener() {
                                                @Override
                                                public void onAnimationStart(Animation animation) {
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animation animation) {
                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation) {
                                                    //Hide container on completion of invisibility
                                                    verifiedLayout.setVisibility(View.GONE);
                                                    Animation moveUp = AnimationUtils.loadAnimation(activity, R.anim.moveup_guide_setup);
                                                    sitesList.startAnimation(moveUp);
                                                }
                                            });
                                        }
                                    });
                                }
                            };
                            hideTimer.schedule(hideTask, 1000);
                            verifiedCheck.setImageDrawable(activity.getResources().getDrawable(R.drawable.guidedsetup_tick));
                            verifiedText.setText(LocalizationUtils.getOthersString(activity, "thank_you"));
                            verifiedText.setTextColor(activity.getResources().getColor(R.color.green));
                            // The label loop uses the size of sites, so it depends on
                            // verifiedLabels holding one entry per site.
                            int maxLabels = sites.size();

                            for (int i = 0; i < maxLabels; i++) {
                                ((TextView) verifiedLabels.get(i)).setVisibility(View.GONE);
                            }

                        }

                    });

                }

                if (rl != null) {

                    // The row index is stored as a string tag and parsed back in the click
                    // handler, so each listener reads its own position; the third row has tag "2".
                    rl.setTag("" + i);

                    rl.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            // store site details and index in AppManager
                            int index = Integer.valueOf(v.getTag().toString());

                            // The site and index are stored in AppManager before loading, because
                            // run reads the selected site from there.
                            AppManager.getInstance().setSelectedSite((RouteTrack) sites.get(index));
                            AppManager.getInstance().setSelectedIndex(index);

                            selectSite(index);
                        }
                    });

                    // Rows and delimiters are added only when the row layout has
                    // captureCompPricesRow; the row's label is added to verifiedLabels either way.
                    sitesList.addView(siteRow);

                    View delimRow = LayoutInflater.from(this).inflate(
                            R.layout.capture_competitor_prices_data_row_delim, null);

                    sitesList.addView(delimRow);
                }
            }
        }
    }

    /**
     * Shows a modal loading dialog, sets loadAction to SITE_CHANGE and runs this activity's run on
     * a new thread, where the dialog is dismissed.
     */
    public void selectSite(int index) {
        selectedSiteIndex = index;
        loadingDialog = ProgressDialog.show(this, "",
                LocalizationUtils.getTranslatedString(this, "login", "label_load"), true);
        loadAction = LoadAction.SITE_CHANGE;
        new Thread(this).start();
    }

    /**
     * Called on resume to reflect verification changes made on other screens: it rechecks each
     * site's flag, updates that row's label, then shows or hides the header. It expects
     * verifiedLabels to match sites in size. With no sites the header is hidden.
     */
    void refreshVerifiedLayout() {
        if (sites != null && sites.size() > 0) {
            verifiedLayout = (LinearLayout) headerMenu
                    .findViewById(R.id.data_verified_layout);
            verifiedLayout.setVisibility(View.VISIBLE);
            // On the first resume after creation the labels were just built by showVerifiedSites.
            // In that case they are not re-checked here, and hasUnverifiedSite keeps its current
            // value.
            if (justCreated == false) {
                hasUnverifiedSite = false;
                for (int n = 0; n < sites.size(); n++) {
                    TextView tvVerified = (TextView) verifiedLabels.get(n);

                    RouteTrack siteChangeRequest = (RouteTrack) sites.get(n);

                    if (!siteChangeRequest.isVerified()) {

                        if (hasUnverifiedSite == false) //if the first in loop
                            hasUnverifiedSite = true;
                        tvVerified.setVisibility(View.VISIBLE);

                        tvVerified.setText(LocalizationUtils.getOthersString(this, "site_verified_smd"));
                    } else {
                        tvVerified.setVisibility(View.GONE);
                    }
                }
            }
            if (hasUnverifiedSite == false) {
                verifiedLayout.setVisibility(View.GONE);
            } else {
                verifiedLayout.setVisibility(View.VISIBLE);

                verifiedCheck = (ImageView) headerMenu.findViewById(R.id.data_verified_check);

                // Unlike showVerifiedSites, the text view is found directly on headerMenu here.
                verifiedText = (TextView) headerMenu.findViewById(R.id.data_verified_text);
                verifiedText.setText(LocalizationUtils.getOthersString(this, "all_site_verified_smd"));

                // Same handler as in showVerifiedSites; setting it replaces any listener already
                // on the check view.
                verifiedCheck.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        markSitesVerified();

                        hideTimer = new Timer();
                        hideTask = new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //Fade out after the one second delay
                                        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fadeout_guide_setup);
                                        verifiedLayout.startAnimation(anim);
                                        anim.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                //Hide container on completion of invisibility
                                                verifiedLayout.setVisibility(View.GONE);
                                                Animation moveUp = AnimationUtils.loadAnimation(activity, R.anim.moveup_guide_setup);
                                                sitesList.startAnimation(moveUp);
                                            }
                                        });
                                    }
                                });
                            }
                        };
                        hideTimer.schedule(hideTask, 1000);
                        verifiedCheck.setImageDrawable(activity.getResources().getDrawable(R.drawable.guidedsetup_tick));
                        verifiedText.setText(LocalizationUtils.getOthersString(activity, "thank_you"));
                        verifiedText.setTextColor(activity.getResources().getColor(R.color.green));
                        int max = sites.size();

                        for (int i = 0; i < max; i++) {
                            ((TextView) verifiedLabels.get(i)).setVisibility(View.GONE);
                        }

                    }

                });

            }
        } else {
            // With no sites the header is looked up and hidden.
            verifiedLayout = (LinearLayout) headerMenu
                    .findViewById(R.id.data_verified_layout);
            verifiedLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Only sites not yet verified are flagged and passed to updateSite, on a worker thread; a site
     * not opened before is fetched first, as opening it does. Each site sent keeps its mark locally,
     * as the overview's verify does. Sites that are already verified are not sent again.
     */
    protected void markSitesVerified() {
        // The local flags are set on the calling thread before the worker starts, so a refresh
        // right after sees these sites as verified before the server calls finish.
        final List<RouteTrack> unverified = new ArrayList<RouteTrack>();
        for (int i = 0; i < sites.size(); i++) {
            if (!((RouteTrack) sites.get(i)).isVerified()) {
                ((RouteTrack) sites.get(i)).setVerified(true);
                unverified.add((RouteTrack) sites.get(i));
            }
        }
        new Thread(new Runnable() {
            public void run() {
                for (RouteTrack site : unverified) {
                    try {
                        // A site with no provider is replaced by a fetched copy, and that copy is
                        // flagged too, so the site sent to updateSite is marked verified.
                        if (site.getProvider() == null) {
                            site = AppManager.getInstance().fetchSite(activity, site.getId(), site.label2);
                            site.setVerified(true);
                        }
                        SiteManager.getInstance().updateSite(activity, site);
                        SiteManager.getInstance().saveSiteLocally(activity, site);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onUpdateState(boolean hasQueue) {
        super.onUpdateState(hasQueue);

        // If the user has been logged out, the activity returns RESULT_OK and closes.
        if (!AppState.isLoggedIn) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Uses a zoom-out exit transition instead of the default one.
        overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
        finish();
    }

    @Override
    public void onClick(View v) {

        // Did the user click on the submission status bar - if so then issue manual resend
        if (AppState.submissionStatusBar != null) {
            View retryImage = AppState.submissionStatusBar.getResendImageButton();

            if (((v.getId() == retryImage.getId()) ||
                    (v.getId() == AppState.submissionStatusBar.getId())) && AppState.isLoggedIn)
                AsyncTaskInstrumentation.execute(new ResendTask(this), PageCacheManager.getInstance(this).collectStats(AppState.siteArray));

        }


        // Adding a site stores an empty RouteTrack as the selected site before the new site screen
        // opens.
        if (v.getId() == addNewSiteButton.getId()) {// Add new site
            AppManager.getInstance().setSelectedSite(new RouteTrack());
            Navigator.getInstance().openNewSiteInformation(this);

        } else if (v.getId() == titleBar.backButton.getId()) {// Back
            // button
            onBackPressed();
            finish();
        } else if (v.getId() == titleBar.homeButton.getId()) {// home
            // button

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Navigator.getInstance().openHomeScreen(CompetitorSiteMasterDataList.this);
                    overridePendingTransition(R.anim.no_animation,
                            R.anim.zoom_center_out);
                }
            });

            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!AppState.isLoggedIn)
            finish();

        PageCacheManager.getInstance(this).setListener(this);

        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);

        // The resend listener is attached on every resume so status bar taps reach onClick.
        if (AppState.submissionStatusBar != null)
            AppState.submissionStatusBar.attachResendListener(this);

        // The first resume after onCreate is skipped because showVerifiedSites has just built the
        // labels; clearing justCreated afterwards lets later resumes refresh.
        if (justCreated == false)
            refreshVerifiedLayout();
        justCreated = false;

    }

    /**
     * Worker-thread entry started by selectSite. For SITE_CHANGE it calls performSiteChange with
     * the selected site's id and label2; on success it dismisses the dialog and opens the
     * overview.
     */
    public void run() {

        if (loadAction == LoadAction.NONE) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setSortOrder(lastSortOrder);
                }
            });

        } else {

            try {
                // Load the data of the selected site
                AppManager.getInstance().performSiteChange(activity,
                        AppManager.getInstance().getSelectedSite().getId(),
                        AppManager.getInstance().getSelectedSite().label2);


            } catch (SocketTimeoutException e) {

                // Timeouts and SSL peer failures both show the communication error with ERROR_112
                // and return without navigating.
                loadingDialog.dismiss();

                // Connection has been broken between comms
                AppUtils.showAlert(activity, LocalizationUtils.getOthersString(activity, "communication_error"),
                        LocalizationUtils.getTranslatedString(activity, "ERRORS", "ERROR_112"));
                return;

            } catch (SSLPeerUnverifiedException e) {

                loadingDialog.dismiss();

                // Connection has been broken between comms
                AppUtils.showAlert(
                        activity,
                        LocalizationUtils.getOthersString(activity, "communication_error"),
                        LocalizationUtils.getTranslatedString(activity, "ERRORS", "ERROR_112"));
                return;

            } catch (ServiceException e) {

                loadingDialog.dismiss();

                // The service error code becomes the alert title, and a negative code gives an
                // empty title: code 404 shows "404", code -1 shows none.
                String title = e.getCode() + "";
                if (e.getCode() < 0)
                    title = "";
                AppUtils.showAlert(this, title, e.getErrorMessage());
                return;
            } catch (Exception e) {

                // Any other failure goes to AppUtils.showError, and no navigation happens.
                loadingDialog.dismiss();
                // Other error occurred
                AppUtils.showError(e, activity, false);
                return;
            }

            loadingDialog.dismiss();

            // Navigate to the overview
            Navigator.getInstance().openCmdOverview(activity);
        }
    }

    public void clearSitesList(TableLayout pricesList) {

        // Removes every row and delimiter view from the given table.
        pricesList.removeAllViews();
    }

}
