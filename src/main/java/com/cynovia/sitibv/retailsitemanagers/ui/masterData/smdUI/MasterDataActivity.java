/*
 * Shows one site's master data: facilities, available fuels, address and contact fields, and a
 * location with a static map. A second tab lists the site's change requests, for the site picked
 * in a spinner over AppState.siteArray. onCreate binds the views and fills every section from the
 * AppContext singleton. Site changes, the change-request tab and resume reloads set requestState
 * and start this activity itself as a Runnable on a new thread; run() loads data, then refreshes
 * the views on the UI thread and dismisses the shared progressDialog. A submission status bar
 * reports unsent cached pages, and onStart/onStop send the user back to login after a long pause.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.newrelic.agent.android.NewRelic;
import com.cynovia.sitibv.retailsitemanager.MyApplication;
import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.login.LoginActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.PermissionsConflictLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import app.changerequest.ChangeRequest;
import app.changerequest.ChangeRequestGroup;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLPeerUnverifiedException;

import app.model2.Address;
import app.model2.AddressInfo;
import app.model2.Annotation;
import app.model2.Contact;
import app.model2.KeyValuePair;
import app.model2.TextFlag;

import app.cache.CacheListener;
import app.cache.PageCacheManager;

import org.json.JSONException;

import app.core.AppUtils;
import app.core.AppState;
import app.core.Constants;
import app.core.StringUtils;

import app.session.NameComparator;
import app.context.AppContext;
import errors.ApiException;
import app.permissions.PermissionManager;
import app.site.manager.SiteRepository;
import app.site2.SiteRequest;
import app.config2.LocalizationUtils;
import app.config2.ConfigKeys;
import app.navigation.Navigator;
import app.config.PreferenceStore;
import app.tasks.ResendTask;
import app.views.ButtonFinder;
import app.views.ViewFinder;
import app.widgets.WrappingSpinnerAdapter;

/**
 * InflateParams is suppressed because every row here is inflated with a null parent and then added
 * to a table by hand.
 */
@SuppressLint("InflateParams")
public class MasterDataActivity extends FragmentActivity implements OnClickListener, Runnable, CacheListener, OnMapReadyCallback {
    /**
     * Reference to this activity, used as the context in anonymous listeners and as the Runnable
     * handed to new Thread(self).
     */
    private MasterDataActivity self;
    /**
     * True until the first SITE_CHANGE pass through run(). While it is set, run() skips the site
     * reload and onResume skips RESUME reloads, so creating the activity does not fetch the site
     * again.
     */
    private boolean initialLoad;
    /**
     * Tells run() which load to perform. It is set on the UI thread just before a worker thread
     * starts and reset to NONE by the UI-thread step that ends run(), so a load started before
     * that step overwrites the earlier value.
     */
    private RequestState requestState;
    /**
     * Shared loading dialog. Each load replaces it through ProgressDialog.show; the edit buttons
     * reuse whichever instance is current, and error paths dismiss it.
     */
    private ProgressDialog progressDialog;
    private TitleBarLayout titleBar;
    private TextView headerText;
    private ImageButton homeButton, backButton;

    private TextView detailsTab, changeRequestTab;
    private Spinner sitesSpinner;
    private ImageView sitesPicker;
    private LinearLayout tabsPanel, detailsLayout, verifiedLayout;
    private TableLayout facilitiesTable, fuelsTable, changeRequestTable;
    private TextView facilitiesUpdatedAt, locationMapTitle, locationTitle, locationCoordinates, locationUpdatedAt, locationLatitude, locationLongitude,
    fuelsUpdatedAt, fuelsTitle, addressTitle, addressCity, addressLine, addressPostCode, addressCountry,
    addressTelephone, addressFax, addressSiteId, addressSiteName, addressDescription;
    private ImageView verifiedIcon;
    private TextView verifiedText, telephoneLabel, faxLabel, siteIdLabel, siteNameLabel, descriptionLabel;
    private Button facilitiesEditButton, fuelsEditButton, locationEditButton;
    /**
     * Spinner index of the last site that loaded without an exception; failure handlers in run()
     * put the spinner back on it.
     */
    private int lastSiteIndex;
    private GoogleMap googleMap=null;
    /**
     * Change-request rows built off-screen by buildChangeRequestList. Null means they must be
     * rebuilt, which loadSiteData checks before building again.
     */
    private TableLayout changeRequestList = null;
    /**
     * Site shown on screen. It is set from AppState or AppContext in onCreate and onResume,
     * replaced by run() after a site change, and read by markVerified and showVerifiedBanner.
     */
    private ChangeRequestGroup currentSite;
    private MapFragment mapFragment;
    /**
     * Compared with each Contact's getEmail() in buildFacilities; matching entries are removed
     * before any rows are built.
     */
    private String excludedFacilities[]={"Trading_Hours_Qty","Site_Car_Wash_Type","Site_ATM_Service_Type_Name","Site Restaurant Type Name","Bank note acceptor","Canopy","Car rental","Fast Food - Food Service","Fast-food Counter- attended","Lottery","Parking Place","Paypoint","Transponder","Two-stroke pre-mix","CRT (Commerical Road Transportation)","Discount","Co Locator","Motorway service","CRT"};
    FirebaseAnalytics analytics;
    private ViewFinder viewFinder;
    PermissionsConflictLayout permissionsConflictLayout;

    /**
     * Sets up the header, tabs, spinner picker and status bar, and fixes AppState's site selection
     * from the intent. It needs viewFinder created first, and it must run before checkConflict,
     * which uses the permissionsConflictLayout found here.
     */
    @SuppressLint("NewApi")
    private void initViews() {
        permissionsConflictLayout = (PermissionsConflictLayout)findViewById(R.id.permissions_conflict_layout);
        permissionsConflictLayout.setEmailButtonContent(LocalizationUtils.getOthersString(this, "permission_email"));

        // Relaxes the UI thread's StrictMode policy so that disk or network calls made on it are
        // not reported as violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        self = this;
        initialLoad = true;
        requestState = RequestState.NONE;
        // Clears the reload flag; onResume starts a RESUME load only when this flag is set and
        // initialLoad is false.
        AppState.reloadRequired = false;

        // The caller must pass SELECTED_SITE_INDEX; getExtras() returns null when there are no
        // extras at all, and the index must be valid for AppState.siteArray.
        int position = getIntent().getExtras().getInt(Constants.shellSiteIndexKey);
        AppState.siteIndex = position;
        // The intent's index overrides any index restored in onCreate, and it is the index
        // populateSitesSpinner selects later.
        AppState.currentSite = AppState.siteArray[AppState.siteIndex];
        sitesSpinner = (Spinner) findViewById(R.id.masterData_sitesList);


        // spinner picker
        sitesPicker = (ImageView) findViewById(R.id.masterData_sitesListPicker);
        // The picker icon only forwards to the spinner: onClick calls performClick on it to open
        // its list.
        sitesPicker.setOnClickListener(this);

        backButton = (ImageButton) findViewById(R.id.backImageButtonId);
        headerText = (TextView) findViewById(R.id.headerTextViewId);
        homeButton = (ImageButton) findViewById(R.id.homeButtonId);
        headerText.setText(LocalizationUtils.getTranslatedString(this, "Menu", "site_master_data"));
        backButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);

        tabsPanel = (LinearLayout) findViewById(R.id.masterDataTabsPanel);
        changeRequestTable = (TableLayout) findViewById(R.id.masterDataLayoutChangeRequest);
        changeRequestTable.setVisibility(View.GONE);
        // Setting the height to zero as well as GONE keeps the hidden table from taking space.
        // Both tab handlers swap heights between this table and detailsLayout whenever they swap
        // visibility.
        changeRequestTable.getLayoutParams().height = 0;

        detailsLayout = (LinearLayout) findViewById(R.id.masterDataLayoutDetails);

        detailsTab = viewFinder.findTextView(R.id.masterDataHeaderPanelTab1);
        detailsTab.setText(LocalizationUtils.getOthersString(this, "Site_Details"));
        detailsTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when the details tab is hidden, so tapping the tab that is already
                // active does nothing.
                if (detailsLayout.getVisibility() == View.GONE) {
                    tabsPanel.setBackgroundResource(R.drawable.tabs_2_left);
                    changeRequestTable.setVisibility(View.GONE);
                    detailsTab.setTextColor(getResources().getColor(R.color.verydarkred));
                    changeRequestTab.setTextColor(getResources().getColor(R.color.lightGreyTab));
                    changeRequestTable.getLayoutParams().height = 0;
                    detailsLayout.setVisibility(View.VISIBLE);
                    detailsLayout.getLayoutParams().height = LayoutParams.MATCH_PARENT;
                }
            }
        });

        changeRequestTab = viewFinder.findTextView(R.id.masterDataHeaderPanelTab2);
        changeRequestTab.setText(LocalizationUtils.getOthersString(this, "smd_changeRequest"));
        changeRequestTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserInteraction();
                analytics.setUserProperty("RSMA_Tracking", "Site Master Data Details");
                Bundle params = new Bundle();
                params.putString("category", "Site Master Data Details");
                params.putString("action", "Select Change Request History in site master data overview");
                params.putString("label", AppState.currentSite.getSiteId());
                params.putString("content_type", "Text");
                analytics.logEvent("androidEvents",params);

                // While the table is hidden, the change requests are first loaded on a worker
                // thread and run() then shows the tab on the UI thread. When the table is already
                // showing, the tab is re-shown from the cached list.
                if (changeRequestTable.getVisibility() == View.GONE) {
                    requestState = RequestState.CHANGE_REQUEST;
                    progressDialog = ProgressDialog.show(self, "", LocalizationUtils.getTranslatedString(self, "login", "label_load"), true);
                    new Thread(self).start();
                } else {
                    showChangeRequestTab();
                }
            }
        });
        detailsTab.setTextColor(getResources().getColor(R.color.verydarkred));
        changeRequestTab.setTextColor(getResources().getColor(R.color.lightGreyTab));

        titleBar = (TitleBarLayout) findViewById(R.id.masterDataHeaderId);
        titleBar.headerText.setText(LocalizationUtils.getTranslatedString(this, "Menu", "site_master_data").toUpperCase());
        titleBar.setTitleBarListener(MasterDataActivity.this);

        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        // register listener
        PageCacheManager.getInstance(this).setListener(this);
    }

    /**
     * The updated-at view's tag holds a template with {date} and {time} placeholders, which
     * buildFacilities fills from the site data; until then the text is cleared. Any error while
     * setting the localized strings is ignored, which leaves the layout's own text in place.
     */
    private void bindFacilitiesViews() {
        TextView facilitiesTitle = viewFinder.findLabelView(R.id.facilitiesTitle);
        facilitiesUpdatedAt = viewFinder.findTextView(R.id.facilitiesUpdateAt);
        facilitiesTable = (TableLayout) findViewById(R.id.facilitiesTable);

        ButtonFinder bf = new ButtonFinder(this, this);
        facilitiesEditButton = bf.findButton(R.id.facilitiesEdit);

        try{
        if (facilitiesTitle != null)
            facilitiesTitle.setText(LocalizationUtils.getOthersString(this, "smd_facilities"));

        // The template goes into the tag rather than the text, so every rebuild formats it again
        // from the unchanged pattern.
        facilitiesUpdatedAt.setTag(LocalizationUtils.getOthersString(this, "smd_updated") + " {date} " + LocalizationUtils.getOthersString(this, ConfigKeys.fuelPricingAt) + " {time}");
        facilitiesEditButton.setText(LocalizationUtils.getOthersString(this, ConfigKeys.fuelPricingEdit));
        }catch(Exception e){}
        facilitiesUpdatedAt.setText("");
    }

    /**
     * Same pattern as bindFacilitiesViews for the fuels section: labels, an updated-at template in
     * the tag for buildFuels, and the edit button, with localization errors ignored.
     */
    private void bindFuelsViews() {
        fuelsTitle = viewFinder.findLabelView(R.id.fuelsAvailableTitle);
        fuelsUpdatedAt = viewFinder.findTextView(R.id.fuelsAvailableUpdateAt);
        fuelsTable = (TableLayout) findViewById(R.id.fuelsAvailableTable);

        ButtonFinder bf = new ButtonFinder(this, this);
        fuelsEditButton = bf.findButton(R.id.fuelsAvailableEdit);

        try {
            fuelsTitle.setText(LocalizationUtils.getOthersString(this, ConfigKeys.smdFuelsAvailable));
            fuelsUpdatedAt.setTag(LocalizationUtils.getTranslatedString(this, "Others", "smd_updated") + " {date} " +
                    LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingAt) + " {time}");
            fuelsEditButton.setText(LocalizationUtils.getOthersString(this, ConfigKeys.fuelPricingEdit));
        } catch (Exception e) {}
        fuelsUpdatedAt.setText("");
    }

    /**
     * Finds the address value views and sets the localized labels. Failures while labelling are
     * printed and ignored, so fillSiteDetails can still fill the values.
     */
    private void bindAddressViews() {
        addressCity = viewFinder.findTextView(R.id.addressAndContactNumberCity);
        addressLine = viewFinder.findTextView(R.id.addressAndContactNumberAddress);
        addressPostCode = viewFinder.findTextView(R.id.addressAndContactNumberPostCode);
        addressCountry = viewFinder.findTextView(R.id.addressAndContactNumberCountry);
        addressTelephone = viewFinder.findTextView(R.id.addressAndContactNumberTelephone);
        addressFax = viewFinder.findTextView(R.id.addressAndContactNumberFax);
        addressSiteId = viewFinder.findTextView(R.id.addressAndContactNumberSiteId);
        addressSiteName = viewFinder.findTextView(R.id.addressAndContactNumberSiteName);
        addressDescription = viewFinder.findTextView(R.id.addressAndContactNumberDescription);

        try {
            addressTitle = viewFinder.findLabelView(R.id.addressAndContactNumberTitle);
            telephoneLabel = viewFinder.findLabelView(R.id.addressAndContactNumberTelephoneLabel);
            faxLabel = viewFinder.findLabelView(R.id.addressAndContactNumberFaxLabel);
            siteIdLabel = viewFinder.findLabelView(R.id.addressAndContactNumberSiteIdLabel);
            siteNameLabel = viewFinder.findLabelView(R.id.addressAndContactNumberSiteNameLabel);
            descriptionLabel = viewFinder.findLabelView(R.id.addressAndContactNumberDescriptionLabel);

            addressTitle.setText(LocalizationUtils.getTranslatedString(this ,"Others", ConfigKeys.smdAddress));
            telephoneLabel.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.smdTelephone));
            faxLabel.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.smdFax)+": ");
            siteIdLabel.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.smdSiteId)+": ");
            siteNameLabel.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.smdSiteName)+": ");
            descriptionLabel.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.smdDescription)+" ");

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Binds the location section, wires its edit button to a context menu and requests the map,
     * which onMapReady receives later.
     */
    private void bindLocationViews() {
        locationTitle = viewFinder.findLabelView(R.id.locationView_location);
        locationMapTitle = viewFinder.findLabelView(R.id.locationView_mapViewTitle);
        locationCoordinates = viewFinder.findLabelView(R.id.locationView_coordinates);

        locationUpdatedAt = viewFinder.findTextView(R.id.locationView_updateAt);
        locationLatitude = viewFinder.findTextView(R.id.locationView_latitude);
        locationLongitude = viewFinder.findTextView(R.id.locationView_longitude);

        ButtonFinder bf = new ButtonFinder(this, this);
        locationEditButton = bf.findButton(R.id.locationView_edit);

        try {
            locationTitle.setText(LocalizationUtils.getTranslatedString(this, "Others", "Location"));
            locationMapTitle.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.smdMapView));
            locationCoordinates.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.smdCoordinates));

            locationLatitude.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.smdLatitude)+": ");
            locationLongitude.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.smdLongitude)+": ");

            locationEditButton.setText(LocalizationUtils.getOthersString(this, ConfigKeys.fuelPricingEdit));

            locationUpdatedAt.setTag(LocalizationUtils.getTranslatedString(this, "Others", "smd_updated") + " {date} " +
                    LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingAt) + " {time}");
        } catch (Exception e) {}
        locationUpdatedAt.setText("");
        // The localized labels just set are saved in the tags, so bindLocation can rebuild each
        // line as label plus number on every refresh without appending twice.
        locationLatitude.setTag(locationLatitude.getText());
        locationLongitude.setTag(locationLongitude.getText());

        // onCreateContextMenu builds this button's menu, and the click listener set in onCreate
        // opens it.
        registerForContextMenu(locationEditButton);

        mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.mapView));
        Log.d("Map Trigger","Maps got triggered");
        // The call is asynchronous; onMapReady places the marker once the map is available.
        mapFragment.getMapAsync(this);

        // The button is hidden after being wired, so its context menu cannot be reached from this
        // screen while it stays GONE.
        locationEditButton.setVisibility(View.GONE);
    }

    /**
     * Shows the unsent-submission bar only when the bar exists and capture is enabled in
     * PreferenceStore. Offline, it delegates to onSyncChanged(false). Online, it sets the count
     * text; with 3 cached pages the online message is followed by (3). The bar and its resend
     * button become visible only when the count is above zero.
     */
    protected void setupSubmissionBar() {
        int unsentCount =
                PageCacheManager.getInstance(this).getPageCount();

        if (AppState.submissionStatusBar != null && PreferenceStore.getInstance().isCaptureCompEnabled(getApplicationContext())) {
            AppState.submissionStatusBar.setResendButtonListener(this);
            AppState.submissionStatusBar.setOnClickListener(this);
            if (!AppState.isOnline) {
                // phone offline
                onSyncChanged(false);
            } else {
                // phone online, but has unsent data
                String statusMsg = LocalizationUtils.getOthersString(this, "unsent_status_onlineUnsentMessage") + " (" + unsentCount + ")";
                AppState.submissionStatusBar.setStatusTextView(statusMsg);
                if (unsentCount > 0) {
                    AppState.submissionStatusBar.setVisibility(View.VISIBLE);
                    AppState.submissionStatusBar.setResendVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Connectivity callback. Offline, the activity is finished and the bar shows the offline
     * message with the cached page count and no resend button. Online with cached pages, a confirm
     * dialog appears: the first button shows the bar with resend, and the second logs an analytics
     * event and resends through ResendTask. With nothing cached the bar is hidden. Any exception
     * is dropped.
     */
    @Override
    public void onSyncChanged(boolean isConnected) {
        try {
            if (!isConnected) {
                // finish() only schedules the close, so the status bar below is still updated.
                finish();
                // phone offline
                if(AppState.submissionStatusBar!=null && PreferenceStore.getInstance().isCaptureCompEnabled(getApplicationContext())){
                    AppState.submissionStatusBar.setVisibility(View.VISIBLE);
                    String statusMsg = LocalizationUtils.getOthersString(this, "unsent_status_offlineUnsentMessage") + " (" + PageCacheManager.getInstance(this).getPageCount() + ")";
                    AppState.submissionStatusBar.setStatusTextView(statusMsg);
                    AppState.submissionStatusBar.setResendVisibility(View.GONE);
                }
            }
            else {
                if (PageCacheManager.getInstance(getApplicationContext()).getPageCount() > 0) {
                    String statusMsg = LocalizationUtils.getOthersString(this, "unsent_status_onlineUnsentMessage") + " (" + PageCacheManager.getInstance(this).getPageCount() + ")";
                    AppState.submissionStatusBar.setStatusTextView(statusMsg);
                    final MasterDataActivity host = this;
                    // The dialog is posted with runOnUiThread, so it is built on the UI thread
                    // whichever thread delivers this callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showConfirmDialog(host,
                                    LocalizationUtils.getOthersString(host, "Submit_Q_Title"), LocalizationUtils.getOthersString(host, "Connection_restored_alert"), LocalizationUtils.getOthersString(host, "No"), LocalizationUtils.getOthersString(host, "Yes"),
									new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (AppState.submissionStatusBar!=null) {
                                                AppState.submissionStatusBar.setVisibility(View.VISIBLE);
                                                String statusMsg = LocalizationUtils.getOthersString(host, "unsent_status_onlineUnsentMessage") + " (" + PageCacheManager.getInstance(host).getPageCount() + ")";
                                                AppState.submissionStatusBar.setStatusTextView(statusMsg);
                                                AppState.submissionStatusBar.setResendVisibility(View.VISIBLE);
                                            }
                                        }
                                    },
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											analytics.setUserProperty("RSMA_Tracking", "Competitors");
											Bundle params = new Bundle();
											params.putString("category", "Competitors");
											params.putString("action", "Saved change submitted - from offline to online");
                                            params.putString("label", AppState.currentSite.getSiteId());
											params.putString("content_type", "Text");
											analytics.logEvent("androidEvents",params);

											// The same resend call that onClick makes for a manual
											// resend from the status bar.
											new ResendTask(host).execute(PageCacheManager.getInstance(host).collectStats(AppState.siteArray));
										}
									});
                        }
                    });
                } else {
                    if (AppState.submissionStatusBar != null)
                        AppState.submissionStatusBar.setVisibility(View.GONE);
                }
            }
        }catch (Exception e){}
    }

    /**
     * Builds a detached TableLayout with one inflated row per change request in AppContext, in
     * list order; with no requests it stays empty. Each row shows a header, a coloured status and
     * the sent date. Example: details D, title T and time range R give the header D: followed by
     * the looked-up T, then - R.
     */
    public void buildChangeRequestList(){
        changeRequestList = new TableLayout(self);
        List<ChangeRequest> changeRequests = AppContext.getInstance().getRequests();
        // fill in fields
        if (changeRequests != null && changeRequests.size() > 0) {
            int count = changeRequests.size();
            for (int i = 0; i < count; i++) {
                ChangeRequest changeRequest = changeRequests.get(i);
                LinearLayout row = (LinearLayout) LayoutInflater.from(self).inflate(R.layout.change_request_list_item, null);
                ButtonFinder bf = new ButtonFinder(self);
                bf.setRoot(row);
                TextView headerField = bf.findLabelView(R.id.changeRequestheader);

                String header = changeRequest.getDetails() + ": " + LocalizationUtils.getGsdString(self, "names", changeRequest.getTitle());

                if (!StringUtils.isEmpty(changeRequest.getTimeRange())) {
                    header += " - "+changeRequest.getTimeRange();
                }

                headerField.setText(header);

                TextView statusLabel = bf.findLabelView(R.id.statusLabelId);
                statusLabel.setText(LocalizationUtils.getOthersString(this, "unsent_competitors_status"));

                TextView statusValue = bf.findLabelView(R.id.statusValueId);
                // The colour comes from getStatusColor, keyed by the request's numeric state.
                statusValue.setTextColor(getResources().getColor(getStatusColor(changeRequest.getState())));
                statusValue.setText(changeRequest.getStatusLabel());

                TextView timestampField = bf.findTextView(R.id.changeRequestTimeStamp);
                timestampField.setText(LocalizationUtils.getOthersString(this, "smd_sent") + " " + changeRequest.getDate());
                // The tag holds the position in AppContext's list, which the click handler below
                // passes on. The list must therefore already be sorted, as loadSiteData ensures,
                // for the index to match what the user tapped.
                row.setTag(i);
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Navigator.getInstance().openChangeRequestDetails(self, (Integer) v.getTag());
                    }
                });

                changeRequestList.addView(row);
            }
        }
    }

    /**
     * Sorts AppContext's request list in place by start time, newest first: the comparator passes
     * rhs before lhs, which reverses compareDates' order. Row indexes built afterwards refer to
     * this order.
     */
    public void sortChangeRequests(ChangeRequestGroup site) {
        List<ChangeRequest> changeRequests = AppContext.getInstance().getRequests();
        if (changeRequests != null) {
            Collections.sort(changeRequests, new Comparator<ChangeRequest>() {
                @Override
                public int compare(ChangeRequest lhs, ChangeRequest rhs) {
                    return StringUtils.compareDates(rhs.getStartTime(), lhs.getStartTime());
                }
            });
        }
    }

    /**
     * Runs on a worker thread started by the facilities edit button. It loads the current site's
     * facilities into AppContext, then on the UI thread dismisses the dialog and opens the editor.
     * Timeout, TLS peer and API failures dismiss the dialog and show an alert; JSON, I/O and other
     * failures only dismiss it and print the trace.
     */
    void openFacilitiesEditor() {
        try {
            AppContext.getInstance().loadFacilities(this, AppContext.getInstance().getCurrentSite().getSiteId(), false);
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    Navigator.getInstance().openFacilitiesEdit(MasterDataActivity.this);
                }
            });
        } catch (SocketTimeoutException te) {
            progressDialog.dismiss();
            AppUtils.showAlert(self, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
        } catch (SSLPeerUnverifiedException e) {
            progressDialog.dismiss();
            AppUtils.showAlert(self, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
        } catch (ApiException e) {
            progressDialog.dismiss();
            AppUtils.showError(e, self, false);
        } catch (JSONException e) {
            progressDialog.dismiss();
            e.printStackTrace();
        } catch (IOException e) {
            progressDialog.dismiss();
            e.printStackTrace();
        } catch (Exception e) {
            progressDialog.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Same flow as openFacilitiesEditor, for fuels; it also refreshes the stored site form before the fuels
     * editor opens.
     */
    void openFuelsEditor() {
        try {
            AppContext.getInstance().loadFuels(this, AppContext.getInstance().getCurrentSite().getSiteId(), false);
            // Runs after loadFuels succeeds; its own failures are swallowed, so the editor still
            // opens.
            refreshSubmissions();
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    Navigator.getInstance().openFuelsAvailableEdit(MasterDataActivity.this);
                }
            });
        } catch (SocketTimeoutException te) {
            progressDialog.dismiss();
            AppUtils.showAlert(self, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
        } catch (SSLPeerUnverifiedException e) {
            progressDialog.dismiss();
            AppUtils.showAlert(self, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
        } catch (ApiException e) {
            progressDialog.dismiss();
            AppUtils.showError(e, self, false);
        } catch (JSONException e) {
            progressDialog.dismiss();
            e.printStackTrace();
        } catch (IOException e) {
            progressDialog.dismiss();
            e.printStackTrace();
        } catch (Exception e) {
            progressDialog.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Fetches the site list for currentSite's ID with the stored token and copies the first
     * result's tags into AppContext as tank records. It needs currentSite set. An empty result
     * throws on get(0), and that or any other failure leaves the tank records unchanged.
     */
    private void refreshSubmissions() {
        try {
            ArrayList<?> sites = new SiteRequest(this, AppState.loadSiteDetails(this).getToken(), currentSite.getSiteId()).fetchList(this);
            AppContext.getInstance().setTankRecords(((ChangeRequestGroup) sites.get(0)).tags);
        } catch (Exception e) {
            // NOTE do nothing
        }
    }

    /**
     * Runs on the worker thread from run(). It reloads the change requests only when AppContext
     * flags a refresh, and clears the flag only after a successful load, so a failed load is
     * retried on the next call. Rows are rebuilt only when changeRequestList is null, and they are
     * sorted first so that row indexes match the list.
     */
    private void loadSiteData() {
        if (AppContext.getInstance().isRefreshNeeded()) {
            try {
                AppContext.getInstance().loadChangeRequests(this, AppContext.getInstance().getCurrentSite().getSiteId());
                AppContext.getInstance().setRefreshNeeded(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (changeRequestList == null) {
            sortChangeRequests(AppContext.getInstance().getCurrentSite());
            buildChangeRequestList();
        }
    }

    /**
     * Rebuilds facilities, location, fuels and address from AppContext, each in its own try, so
     * one failing section does not stop the rest. It changes views, so callers run it on the UI
     * thread.
     */
    private void refreshAllSections() {
        try {
            buildFacilities();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            bindLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            buildFuels();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        try {
            fillSiteDetails();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to the change-request tab: details is hidden with GONE and zero height, and the
     * prebuilt list is attached. It does nothing until buildChangeRequestList has produced a list.
     * removeAllViews runs first so the same list is never added twice.
     */
    private void showChangeRequestTab() {
        if (changeRequestList != null) {
            tabsPanel.setBackgroundResource(R.drawable.tabs_2_right);
            detailsLayout.setVisibility(View.GONE);
            detailsLayout.getLayoutParams().height = 0;
            changeRequestTable.removeAllViews();
            changeRequestTable.addView(changeRequestList);
            changeRequestTable.setVisibility(View.VISIBLE);
            changeRequestTable.getLayoutParams().height = LayoutParams.MATCH_PARENT;
            detailsTab.setTextColor(getResources().getColor(R.color.lightGreyTab));
            changeRequestTab.setTextColor(getResources().getColor(R.color.verydarkred));
        }
    }

    /**
     * Maps a state key to a colour resource: keys 0 to 5 each have their own colour, any key from
     * 201 to 230 gets the rejected colour, and every other key gets dark grey. Example: 215
     * matches no case and falls to dark grey, then the range check replaces it with the rejected
     * colour; 231 stays dark grey.
     */
    int getStatusColor(int statusKey) {
        int statusColorResource;

        switch (statusKey) {
            case 0:
                statusColorResource = R.color.new_color;
                break;
            case 1:
                statusColorResource = R.color.Approved_color;
                break;
            case 2:
                statusColorResource = R.color.rejected_color;
                break;
            case 3:
                statusColorResource = R.color.overwritten_color;
                break;
            case 4:
                statusColorResource = R.color.cancelled_color;
                break;
            case 5:
                statusColorResource = R.color.implemented_color;
                break;
            case 201:
            case 202:
            case 203:
            case 204:
                statusColorResource = R.color.rejected_color;
                break;
            default:
                statusColorResource = R.color.darkGrey;
        }
        if (statusKey > 200 && statusKey < 231) {
             statusColorResource = R.color.rejected_color;
        }

        return statusColorResource;
    }

    /**
     * Receives the new unsent count and picks the online or offline message from
     * AppState.isOnline, with the count appended in brackets. It shows the bar with resend hidden,
     * even when the count is zero. Errors are ignored.
     */
    @Override
    public void onCountChanged(int unsentCount) {
        try {
            if (AppState.submissionStatusBar != null) {
                // phone offline
                String statusMsg = LocalizationUtils.getOthersString(this, "unsent_status_offlineUnsentMessage") + " (" + unsentCount + ")";
                if (AppState.isOnline) {
                    // phone online, but has unsent data
                    statusMsg = LocalizationUtils.getOthersString(this, "unsent_status_onlineUnsentMessage") + " (" + unsentCount + ")";
                }
                AppState.submissionStatusBar.setStatusTextView(statusMsg);
                AppState.submissionStatusBar.setResendVisibility(View.GONE);
                AppState.submissionStatusBar.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows a red verify banner unless the current site is locked; it is also shown when either
     * site reference is null. Tapping the icon calls markVerified and switches the banner at once
     * to a white thank-you state. After one second the banner fades out and the content slides up.
     * A locked site gets the banner hidden.
     */
    void showVerifiedBanner() {
        if (AppState.currentSite == null || currentSite == null || !currentSite.isLocked()) {
            verifiedLayout = (LinearLayout) findViewById(R.id.data_verified_layout);
            LinearLayout verifiedSeparatorLayout = (LinearLayout) findViewById(R.id.data_verified_seprator);

            verifiedIcon = (ImageView) findViewById(R.id.data_verified_check);
            verifiedText = viewFinder.findLabelView(R.id.data_verified_text);
            verifiedLayout.setBackgroundColor(self.getResources().getColor(R.color.red));
            verifiedIcon.setImageDrawable(self.getResources().getDrawable(R.drawable.guidedsetup_untick));
            verifiedText.setText(LocalizationUtils.getOthersString(self, "smd_mark"));
            verifiedLayout.setVisibility(View.VISIBLE);
            verifiedIcon.setVisibility(View.VISIBLE);
            verifiedText.setVisibility(View.VISIBLE);
            verifiedText.setTextColor(self.getResources().getColor(R.color.white));

            verifiedSeparatorLayout.setVisibility(View.GONE);
            verifiedIcon.setOnClickListener(new OnClickListener() {
                private Timer timer;
                private TimerTask timerTask;

                @Override
                public void onClick(View view) {
                    markVerified();
                    // A Timer fires on its own thread, so the animations are posted back to the UI
                    // thread with runOnUiThread.
                    timer = new Timer();
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Animation fadeOut = AnimationUtils.loadAnimation(self, R.anim.fadeout_guide_setup);
                                    verifiedLayout.startAnimation(fadeOut);
                                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            // The banner is hidden at the end of the fade, and the
                                            // scroll container is then animated up, so the content
                                            // moves into the freed space.
                                            verifiedLayout.setVisibility(View.GONE);
                                            verifiedLayout.clearAnimation();

                                            Animation moveUp = AnimationUtils.loadAnimation(self, R.anim.moveup_guide_setup);
                                            final LinearLayout scrollView = (LinearLayout) findViewById(R.id.MasterDataOverScrollView);
                                            scrollView.startAnimation(moveUp);
                                            moveUp.setAnimationListener(new Animation.AnimationListener() {
                                                @Override
                                                public void onAnimationStart(Animation animation) {
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animation animation) {
                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation) {
                                                    scrollView.clearAnimation();
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    };
                    // Delay in milliseconds: the thank-you state stays on screen for one second
                    // before the fade starts.
                    timer.schedule(timerTask, 1000);

                    verifiedLayout.setBackgroundColor(self.getResources().getColor(R.color.white));
                    verifiedIcon.setImageDrawable(self.getResources().getDrawable(R.drawable.guidedsetup_tick));
                    verifiedText.setText(LocalizationUtils.getOthersString(self, "thank_you"));
                    verifiedText.setTextColor(self.getResources().getColor(R.color.green));
                    verifiedSeparatorLayout.setVisibility(View.VISIBLE);
                }
            });
        } else {
            verifiedLayout = (LinearLayout) findViewById(R.id.data_verified_layout);
            verifiedLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the verified flag on the current site and on the matching entry in AppState.siteArray,
     * matched by site ID, so the site list shows the same state. The flag is then saved for this
     * user.
     */
    protected void markVerified() {
        currentSite.setLocked(true);

        for (int i = 0; i < AppState.siteArray.length; i++) {
            if (AppState.siteArray[i].getSiteId().equals(currentSite.getSiteId())) {
                AppState.siteArray[i].setLocked(true);
                break;
            }
        }
        SiteRepository.getInstance().setSiteFlag(self, AppState.loadSiteDetails(self).getUserName(), currentSite.getSiteId(), currentSite.isLocked());
        // AppContext's current site is set to this same object, so later reads from AppContext see
        // the locked flag.
        AppContext.getInstance().setCurrentSite(currentSite);
    }

    /**
     * Closes the screen without setting the refresh flag or the slide transition that
     * onBackPressed uses.
     */
    public void onBackRequested() {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Flags AppContext so that the next loadSiteData reloads the change requests.
        AppContext.getInstance().setRefreshNeeded(true);
        // Called after super.onBackPressed has requested the finish, so the right-slide animation
        // replaces the default exit.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }

    /**
     * Shared click handler for the header buttons, the spinner picker and the status bar. Home
     * posts the navigation to the home screen and finishes this activity. The resend branch fires
     * only when the bar exists, the click came from the bar or its resend button, and the device
     * is online.
     */
    @Override
    public void onClick(View v) {
        backButton = (ImageButton) findViewById(R.id.backImageButtonId);
        homeButton = (ImageButton) findViewById(R.id.homeButtonId);

            if (v.getId() == R.id.backImageButtonId) {
                onBackPressed();
            } else if (v.getId() == R.id.homeButtonId) {
                MasterDataActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Navigator.getInstance().openHomeScreen(MasterDataActivity.this);
                        overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
                    }
                });
                finish();
            } else  if (v.getId() == R.id.masterData_sitesListPicker) {
                sitesSpinner.performClick();
            } else if (AppState.submissionStatusBar != null && (v.getId() == AppState.submissionStatusBar.getResendImageButton().getId() || v.getId() == AppState.submissionStatusBar.getId()) && AppState.isOnline) {
                // phone online, has unsent data, manual resend
                new ResendTask(MasterDataActivity.this).execute(PageCacheManager.getInstance(MasterDataActivity.this).collectStats(AppState.siteArray));
            }

    }

    /**
     * Both menu items carry the clicked view's id, so the order set in onCreateContextMenu is what
     * tells them apart.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // 0 = edit by using the map
        // 1 = edit by using latitude and longitude
        if (item.getOrder() == 0) {
            analytics.setUserProperty("RSMA_Tracking", "Site Master Data Details");
            Bundle params = new Bundle();
            params.putString("category", "Site Master Data Details");
            params.putString("action", "Select Location");
            params.putString("label", "[Use of Location function]");
            params.putString("content_type", "Text");
            analytics.logEvent("androidEvents",params);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Navigator.getInstance().openLocation(MasterDataActivity.this, currentSite.getSiteName());
                }
            });
        } else if (item.getOrder() == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Navigator.getInstance().openCoordinatesEditMode(MasterDataActivity.this);
                }
            });
        } else {
            return false;
        }
        return true;
    }

    /**
     * On recreation, restores the site index and, if AppState lost its site list, rebuilds it.
     * Entries are kept when bit 2 of their rights position is set, then sorted by site name:
     * position 6 (binary 110) passes, 4 (100) does not. Views are then bound in dependency order
     * and every section is filled. Errors during binding are printed, and the status bar is still
     * set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces the first loadSiteData to fetch the change requests.
        AppContext.getInstance().setRefreshNeeded(true);
        if (savedInstanceState != null) {
            AppState.siteIndex = savedInstanceState.getInt("selectedSiteIndex");
            if (AppState.siteArray == null) {
                ChangeRequestGroup[] offerItems = AppState.getSiteEntries(this);
                ArrayList<ChangeRequestGroup> filteredList = new ArrayList<ChangeRequestGroup>();
                for (ChangeRequestGroup si : offerItems) {
                    if ((PermissionManager.getInstance(this).getSiteRights(si.getSiteId()).position & 2) == 2) {
                        filteredList.add(si);
                    }
                }
                if (filteredList.size() > 0) {

                    Collections.sort(filteredList, new Comparator<ChangeRequestGroup>() {
                        @Override
                        public int compare(ChangeRequestGroup lhs, ChangeRequestGroup rhs) {
                            return lhs.getSiteName().compareTo(rhs.getSiteName());
                        }
                    });

                    AppState.siteArray = filteredList.toArray(new ChangeRequestGroup[filteredList.size()]);
                    // The restored index is used as is against the filtered, sorted list.
                    AppState.currentSite = AppState.siteArray[AppState.siteIndex];
                    currentSite = AppState.currentSite;
                }
            }
        }
        // New Relic is started before the layout is set, so the agent runs for the rest of
        // creation.
        initNewRelic();
        setContentView(R.layout.master_data_layout);
        initAnalytics();
        try {
            // viewFinder must exist before initViews, which uses it for the tab views.
            viewFinder = new ViewFinder(this ,this);
            initViews();
            if (currentSite == null) {
                currentSite = AppContext.getInstance().getCurrentSite();
            }

            // checkConflict shows either the permissions panel or the verified banner, and the
            // banner reads currentSite, so currentSite is resolved first.
            checkConflict();

            // The spinner is filled before its listener is attached. Any selection callback
            // delivered while initialLoad is still true makes run() skip the reload and only clear
            // the flag.
            populateSitesSpinner();

            lastSiteIndex = AppState.siteIndex;
            sitesSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Each selection starts a SITE_CHANGE load on a worker thread, including the
                    // reset to lastSiteIndex after a failed load when that index differs. The
                    // built change-request rows are dropped so they are rebuilt for the new site.
                    AppState.siteIndex = position;

                    requestState = RequestState.SITE_CHANGE;
                    progressDialog = ProgressDialog.show(self, "", LocalizationUtils.getTranslatedString(self, "login", "label_load"), true);
                    new Thread(self).start();

                    if (changeRequestList != null) {
                        changeRequestList.removeAllViews();
                        changeRequestList = null;
                    }
                    if (changeRequestTable != null) {
                        changeRequestTable.removeAllViews();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            bindLocationViews();

            locationEditButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onUserInteraction();
                    openContextMenu(v);
                }
            });

            bindFacilitiesViews();

            facilitiesEditButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                        // Reuses the progressDialog created by the last load; openFacilitiesEditor
                        // dismisses it on every path.
                        progressDialog.show();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                openFacilitiesEditor();
                            }
                        }).start();
                }
            });

            bindFuelsViews();

            fuelsEditButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                        // Same pattern as the facilities button; openFuelsEditor dismisses the
                        // dialog.
                        progressDialog.show();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                openFuelsEditor();
                            }
                        }).start();
                }
            });

            // Address views are bound last because refreshAllSections fills all four sections
            // straight away.
            bindAddressViews();
            refreshAllSections();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Placed outside the try, so the bar is set up even when binding failed.
        setupSubmissionBar();
    }

    /**
     * Adds two items with the clicked view's id; the order values 0 and 1 are what
     * onContextItemSelected switches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, v.getId(), 0, LocalizationUtils.getOthersString(this, "use_map"));
        menu.add(Menu.NONE, v.getId(), 1, LocalizationUtils.getOthersString(this, "Enter_coordinates"));
    }

    /**
     * Turns the map into a static preview with every gesture and control switched off. A marker
     * centred on the current site's coordinates is added (anchor 0.5, 0.5 centres the icon on the
     * point), and the camera animates to zoom 15. Errors, for example when AppContext has no
     * current site, are printed and ignored.
     */
    @Override
    public void onMapReady(GoogleMap map){
        try {

            map.getUiSettings().setAllGesturesEnabled(false);
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setRotateGesturesEnabled(false);
            map.getUiSettings().setScrollGesturesEnabled(false);
            map.getUiSettings().setTiltGesturesEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setZoomGesturesEnabled(false);
            googleMap = map;
            LatLng siteLocation = new LatLng(AppContext.getInstance().getCurrentSite().getLatitude(), AppContext.getInstance().getCurrentSite().getLongitude());
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.addMarker(new MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .position(siteLocation)
                    .title("")
                    .snippet("")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pecten_location2)));
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(siteLocation, 15));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Recovers currentSite from AppContext when it has one; otherwise it rebuilds a missing
     * AppState.siteArray the same way onCreate does. It then updates the banner, logs the screen,
     * finishes when offline or logged out, and re-registers the cache listener and status bar. A
     * RESUME reload starts when a reload was requested after the first load.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (AppContext.getInstance().getCurrentSite() == null){
            if (AppState.siteArray == null) {
                ChangeRequestGroup[] offerItems = AppState.getSiteEntries(this);
                ArrayList<ChangeRequestGroup> filteredList = new ArrayList<ChangeRequestGroup>();
                for (ChangeRequestGroup si : offerItems) {
                    if ((PermissionManager.getInstance(this).getSiteRights(si.getSiteId()).position & 2) == 2) {
                        filteredList.add(si);
                    }
                }
                if (filteredList.size() > 0) {

                    Collections.sort(filteredList, new Comparator<ChangeRequestGroup>() {
                        @Override
                        public int compare(ChangeRequestGroup lhs, ChangeRequestGroup rhs) {
                            return lhs.getSiteName().compareTo(rhs.getSiteName());
                        }
                    });

                    AppState.siteArray = filteredList.toArray(new ChangeRequestGroup[filteredList.size()]);
                    AppState.currentSite = AppState.siteArray[AppState.siteIndex];
                    currentSite = AppState.currentSite;
                }
            }
        }else {
            currentSite = AppContext.getInstance().getCurrentSite();
        }
        showVerifiedBanner();
        analytics.setCurrentScreen(this, getLocalClassName(), null);
        // check status
        if (!AppState.isOnline || PreferenceStore.getInstance().isLoggedOut(this)) {
            // finish() does not return from onResume, so the remaining steps still run.
            finish();
        }

        // register listener
        PageCacheManager.getInstance(this).setListener(this);

        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        if (AppState.submissionStatusBar != null) {
            AppState.submissionStatusBar.attachResendListener(MasterDataActivity.this);
        }

        if (!initialLoad && AppState.reloadRequired) {
            requestState = RequestState.RESUME;
            // Cleared so the change-request rows are rebuilt on the next loadSiteData.
            changeRequestList = null;
            progressDialog = ProgressDialog.show(self, "", LocalizationUtils.getTranslatedString(self, "login", "label_load"), true);
            new Thread(self).start();
        }
    }

    /**
     * onCreate reads this key back on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedSiteIndex", AppState.siteIndex);
    }

    /**
     * Session check: onStop stores the time the screen went to the background. If that time is set
     * and at least AppState.updateIntervalMillis has passed, the stored time is cleared and login
     * opens over a cleared task. Example: with an interval of 600000 ms, a stored 1000 and a
     * current 601000 open login, while 600999 does not. The stored time is reset to 0 either way.
     */
    @Override
    protected void onStart() {
        // check session time
        long pauseTime = PreferenceStore.getInstance().getLogoutSession(this);
        long sessionTime = System.currentTimeMillis();

        if (pauseTime != 0) {
            if ((sessionTime - pauseTime) >= AppState.updateIntervalMillis) {
                PreferenceStore.getInstance().setLogoutSession(MyApplication.getInstance().getContext(), 0);

                Intent intent = new Intent(MyApplication.getInstance().getContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getInstance().getContext().startActivity(intent);
            }
            PreferenceStore.getInstance().setLogoutSession(this, 0);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Records the time only when none is stored, so an earlier background time is never
        // overwritten.
        long pauseTime = PreferenceStore.getInstance().getLogoutSession(this);
        if (pauseTime <= 0) {
            // app is in background
            PreferenceStore.getInstance().setLogoutSession(this, System.currentTimeMillis());
        }
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    /**
     * Worker-thread body shared by all loads; requestState picks the work. SITE_CHANGE after the
     * first pass clears AppContext and loads the chosen site, then its change requests or its
     * details depending on the visible tab. It shows the permissions panel when no site came back.
     * Any failure dismisses the dialog and returns the spinner to lastSiteIndex. CHANGE_REQUEST
     * loads the list, and RESUME reloads a site whose details are missing.
     */
    @Override
    public void run() {
        if (requestState == RequestState.NONE) {
            return;
        }

        if (requestState == RequestState.SITE_CHANGE) {
            if (!initialLoad) {
                try {
                    try {
                        AppContext.getInstance().clear();

                        AppContext.getInstance().setSite(AppState.siteArray[AppState.siteIndex]);
                        currentSite = AppContext.getInstance().loadSite(this, AppState.siteArray[AppState.siteIndex].getSiteId());
                        AppContext.getInstance().setCurrentSite(currentSite);

                        if (changeRequestTable.getVisibility() == View.VISIBLE) {
                            AppContext.getInstance().loadChangeRequests(this, AppContext.getInstance().getCurrentSite().getSiteId());
                        } else {
                            AppContext.getInstance().loadSiteDetails(this, AppContext.getInstance().getCurrentSite().getSiteId());
                        }
                        if (currentSite == null) {
                            permissionsConflictLayout.setConflictMessage(LocalizationUtils.getOthersString(this, "permission_conflict_2"));
                            permissionsConflictLayout.setEmailDetails(LocalizationUtils.getOthersString(this, "permission_email"), LocalizationUtils.getOthersString(this, "permission_email_subject"), LocalizationUtils.getOthersString(this,"site_master_data_conflict"));
                            permissionsConflictLayout.setVisibility(View.VISIBLE);
                        } else {
                            permissionsConflictLayout.setVisibility(View.GONE);
                        }

                        // Updated only after a load that throws nothing, so failures return the
                        // spinner to the last good site.
                        lastSiteIndex = AppState.siteIndex;
                    } catch (SocketTimeoutException te) {
                        progressDialog.dismiss();
                        AppUtils.showAlertWithButton(this, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"), LocalizationUtils.getOthersString(this, "Ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Changing the selection back fires onItemSelected again
                                        // when the index differs, which starts a fresh load of the
                                        // previous site.
                                        sitesSpinner.setSelection(lastSiteIndex); }
                                });
                            }
                        });
                    } catch (SSLPeerUnverifiedException e) {
                        progressDialog.dismiss();
                        AppUtils.showAlertWithButton(this, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"), LocalizationUtils.getOthersString(this, "Ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() { sitesSpinner.setSelection(lastSiteIndex); }
                                });
                            }
                        });
                    } catch (IllegalStateException e) {
                        progressDialog.dismiss();
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sitesSpinner.setSelection(lastSiteIndex); }
                        });
                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() { sitesSpinner.setSelection(lastSiteIndex); }
                        });
                    } catch (IOException e) {
                        progressDialog.dismiss();
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {sitesSpinner.setSelection(lastSiteIndex); }
                        });
                    } catch (ApiException e) {
                        progressDialog.dismiss();
                        AppUtils.showErrorWithListener(e, self, false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sitesSpinner.setSelection(lastSiteIndex); }
                                });
                            }
                        });
                    }
                } catch (Exception e) {
                    progressDialog.dismiss();
                    AppUtils.showErrorWithListener(e, self, false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sitesSpinner.setSelection(lastSiteIndex); }
                            });
                        }
                    });
                }
                // After a site change with the change-request tab open, the new site's list is
                // also rebuilt; the selection listener already set changeRequestList to null.
                if (changeRequestTable.getVisibility() == View.VISIBLE) {
                    try {
                        loadSiteData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Also reached on the first selection, where the load above was skipped.
            initialLoad = false;
        } else if (requestState == RequestState.CHANGE_REQUEST) {
            try {
                loadSiteData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestState == RequestState.RESUME) {
            if (!initialLoad) {
                if (currentSite.getDetails() == null) {
                    // last load failed
                    try {
                        currentSite = AppContext.getInstance().loadSite(this, currentSite.getSiteId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Views are updated on the UI thread. requestState is read there before it is reset, so it
        // still names this load.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requestState == RequestState.SITE_CHANGE) {
                    refreshAllSections();
                    if (changeRequestTable.getVisibility() == View.VISIBLE) {
                        try {
                            showChangeRequestTab();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (requestState == RequestState.RESUME) {
        	    	refreshAllSections();
                } else if (requestState == RequestState.CHANGE_REQUEST) {
                    try {
                        showChangeRequestTab();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A CHANGE_REQUEST load leaves AppState.reloadRequired as it was, because it does
                // not refresh the site sections.
                if (requestState != RequestState.CHANGE_REQUEST) {
                    AppState.reloadRequired = false;
                }
                requestState = RequestState.NONE;

        		showVerifiedBanner();

                // Dismissed here on every path, including after an error handler has already
                // dismissed it.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Writes the address and contact block from AppContext's current site and its handler. Empty
     * fields are set to "" on those objects before use. Example: city C and region R give the line
     * "C, R," with each part passed through getGsdString; with no region it is "C,". The street
     * line gets the site code appended the same way.
     */
    private void fillSiteDetails(){
        currentSite = AppContext.getInstance().getCurrentSite();
        AddressInfo sa = AppContext.getInstance().getCurrentSite().getHandler();
        // Log.d rejects a null message, so getCity() must return a value here.
        Log.d("Address",sa.getCity());
        Log.d("Address","values");
        Log.d("Address", LocalizationUtils.getGsdString(self, "values", sa.getCity()) + ",");
        addressCity.setText(LocalizationUtils.getGsdString(self, "values", sa.getCity()) + ",");
        if(StringUtils.isEmpty(sa.getRegion()))
            sa.setRegion("");
        if (!sa.getRegion().equals(""))
            addressCity.setText(addressCity.getText().toString() + " " + LocalizationUtils.getGsdString(self, "values", sa.getRegion()) + ",");

        if(StringUtils.isEmpty(sa.getStreet()))
            sa.setStreet("");
        addressLine.setText(LocalizationUtils.getGsdString(self, "values", sa.getStreet())+",");

        if(StringUtils.isEmpty(AppContext.getInstance().getCurrentSite().getCode()))
            AppContext.getInstance().getCurrentSite().setCode("");
        if (!currentSite.getCode().equals(""))
            addressLine.setText(addressLine.getText().toString() + " " + LocalizationUtils.getGsdString(self, "values", AppContext.getInstance().getCurrentSite().getCode()) + ",");

        if(StringUtils.isEmpty(sa.getPostalCode()))
            sa.setPostalCode("");
        addressPostCode.setText(sa.getPostalCode());
        if(StringUtils.isEmpty(sa.getCountryName()))
            sa.setCountryName("");

        addressCountry.setText(LocalizationUtils.getGsdString(self, "values", sa.getCountryName()));
        if(StringUtils.isEmpty(AppContext.getInstance().getCurrentSite().getFromDate()))
            AppContext.getInstance().getCurrentSite().setFromDate("");
        // Without a to-date, only a space and the from-date are shown.
        if (AppContext.getInstance().getCurrentSite().getToDate() != null)
            addressTelephone.setText(AppContext.getInstance().getCurrentSite().getToDate() + " " + AppContext.getInstance().getCurrentSite().getFromDate());
        else
            addressTelephone.setText(" " + AppContext.getInstance().getCurrentSite().getFromDate());
        if(StringUtils.isEmpty(AppContext.getInstance().getCurrentSite().getGroupName()))
            AppContext.getInstance().getCurrentSite().setGroupName("");
        addressFax.setText(LocalizationUtils.getGsdString(self, "values", AppContext.getInstance().getCurrentSite().getGroupName()));
        if(StringUtils.isEmpty(AppContext.getInstance().getCurrentSite().getSiteId()))
            AppContext.getInstance().getCurrentSite().setTitle("");
        addressSiteId.setText(LocalizationUtils.getGsdString(self, "values", AppContext.getInstance().getCurrentSite().getSortOrder()));
        if(StringUtils.isEmpty(AppContext.getInstance().getCurrentSite().getStatus()))
            AppContext.getInstance().getCurrentSite().setStatus("");
        addressSiteName.setText(LocalizationUtils.getGsdString(self, "values", AppContext.getInstance().getCurrentSite().getStatus()));
        if(StringUtils.isEmpty(AppContext.getInstance().getCurrentSite().getSearchText()))
            AppContext.getInstance().getCurrentSite().setSearchText("");
        addressDescription.setText(" "+LocalizationUtils.getGsdString(self, "values", AppContext.getInstance().getCurrentSite().getSearchText()));
    }

    private void populateSitesSpinner() {
        // Needs AppState.siteArray to be set; the selection is applied even when the list is empty.
        int count = AppState.siteArray.length;
        if (count > 0) {
            String[] sites = new String[count];
            for (int i = 0; i < sites.length; i++) {
                sites[i] = AppState.siteArray[i].getSiteName();
            }

            ArrayAdapter<String> adapter = new WrappingSpinnerAdapter(this,  R.layout.spinner_with_wrapping, sites);

            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_with_wrapping);
            sitesSpinner.setAdapter(adapter);
        }

        sitesSpinner.setSelection(AppState.siteIndex);
    }

    /**
     * Rebuilds the facilities table from AppContext's facilities. It sorts them with
     * NameComparator, fills the updated-at template, removes excluded names, then adds at most one
     * row per facility that has something to show. A choice row reads Name: v1, v2 from the
     * flagged values.
     */
    private void buildFacilities(){
        clearTable(facilitiesTable);
        ArrayList<Contact> facilities = AppContext.getInstance().getFacilities();
        Collections.sort(facilities, new NameComparator());
        String updatedAtText = facilitiesUpdatedAt.getTag().toString();
        // add dates and times
        updatedAtText = StringUtils.formatDateTime(this, AppContext.getInstance().getCurrentSite().getMaxCount(), updatedAtText, "{date}", "{time}");
        facilitiesUpdatedAt.setText(updatedAtText);

        for(int i=0;i<facilities.size();i++){
            facilities.get(i).getEntries();
            // Example: with excluded entries at indexes 2 and 3, removing index 2 shifts the next
            // entry into 2, and the decrement makes the loop test index 2 again instead of
            // skipping it.
            if (Arrays.asList(excludedFacilities).contains(facilities.get(i).getEmail())) {
                facilities.remove(i);
                // the next item moved into this index
                i--;
            }
        }
        int facilitiesCount = facilities.size();
        for (int i = 0; i < facilitiesCount; i++){
            Contact fi = facilities.get(i);
            ArrayList<Annotation> fv = fi.getEntries();

            // A primary Commercial facility always gets a row headed by its name; any other
            // Commercial facility gets one only when at least one value is flagged.
            if (fi.getParentId().equalsIgnoreCase("Commercial")) {
                int subCount = fv.size();
                TableRow row = null;
                boolean hasChoicePointSelection = false;

                String name = "";
                boolean first = true;

                if(fi.isPrimary()) {
                    hasChoicePointSelection = true;
                    name = LocalizationUtils.getGsdString(self, "names", fi.getEmail()) + ": ";
                	row = (TableRow) LayoutInflater.from(this).inflate(R.layout.facilities_row, null);
                }
                for(int j = 0; j < subCount; j++) {
                    Annotation value = fv.get(j);
                    if(value.getFlagged()) {
                        if(!hasChoicePointSelection) {
                        	name = LocalizationUtils.getGsdString(self, "names", fi.getEmail()) + ": ";
                            hasChoicePointSelection = true;                        
                        	row = (TableRow) LayoutInflater.from(this).inflate(R.layout.facilities_row, null);
                        }
                        if (!first)
                        	name += getString(R.string.commaSeparator) + " ";

                        name += LocalizationUtils.getGsdString(self, "values", value.getText());
                        first = false;
                    }
                }

                if(hasChoicePointSelection && row != null){
                    ButtonFinder bf = new ButtonFinder(this);
                    bf.setRoot(row);
                    TextView rowName = bf.findTextView(R.id.facilitiesTableRowName);
                    // Trims the trailing colon and space when no values were added; for example, a
                    // primary facility with nothing flagged shows just its name.
                    if (name.endsWith(": ")) {
                    	name = name.substring(0, name.length() - 2);
                    }
                    rowName.setText(name);
                    facilitiesTable.addView(row);
                }
            } else if (fi.getLevel() < 0 && !fi.getActive()) {
                // attribute, shown only when it is a checked checkbox
                if(fi.getLevel() == -1 && !fi.getActive() && fv.get(0).getReviewed()){
                    // Reached only when getReviewed() is true on the first entry, so these
                    // facilities need at least one entry.
                    TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.facilities_row, null);
                    ButtonFinder bf = new ButtonFinder(this);
                    bf.setRoot(row);
                    TextView rowName = bf.findTextView(R.id.facilitiesTableRowName);
                    rowName.setText(LocalizationUtils.getGsdString(self, "names", fi.getEmail()));

                    facilitiesTable.addView(row);
                }
            } else {
                int subCount = fv.size();
                TableRow row = null;
                boolean hasChoicePointSelection = false;
                String name = "";
                boolean first = true;

                // Considered when primary is true with level 0 or above, or primary is null with
                // level -1. isPrimary() is a Boolean here, so it is checked for null before
                // unboxing. A null primary never starts a row by itself, so it needs a flagged
                // value.
                if((fi.isPrimary() != null && fi.isPrimary() && fi.getLevel() >= 0)||(fi.isPrimary() == null && fi.getLevel() == -1)){
                    if(Boolean.TRUE.equals(fi.isPrimary())) {
                        hasChoicePointSelection = true;
                        name = LocalizationUtils.getGsdString(self, "names", fi.getEmail()) + ": ";
                    	row = (TableRow) LayoutInflater.from(this).inflate(R.layout.facilities_row, null);
                    }
                    for(int j = 0; j < subCount; j++) {
                        Annotation value = fv.get(j);
                        if(value.getFlagged()) {
                            if(!hasChoicePointSelection) {
                            	name = LocalizationUtils.getGsdString(self, "names", fi.getEmail()) + ": ";
                                hasChoicePointSelection = true;                        
                            	row = (TableRow) LayoutInflater.from(this).inflate(R.layout.facilities_row, null);
                            }
                            if (!first)
                            	name += getString(R.string.commaSeparator) + " ";

                            name += LocalizationUtils.getGsdString(self, "values", value.getText());
                            first = false;
                        }
                    }
                }

                if(hasChoicePointSelection && row != null){
                    ButtonFinder bf = new ButtonFinder(this);
                    bf.setRoot(row);

                    TextView rowName = bf.findTextView(R.id.facilitiesTableRowName);
                    if (name.endsWith(": ")) {
                    	name = name.substring(0, name.length() - 2);
                    }
                    rowName.setText(name);
                    facilitiesTable.addView(row);
                }
            }
        }
    }

    /**
     * The updated-at line comes from the site's getTotalCount value and the template in the tag.
     * Then each flagged fuel whose text equals a key in AppState.fuelTypes gets one row labelled
     * with that type's value. The inner loop stops at the first match, and a fuel with no matching
     * key adds no row. When either list is null, the table stays empty but the date is still
     * shown.
     */
    private void buildFuels(){
        clearTable(fuelsTable);
        fuelsUpdatedAt.setText("Test");
        String updatedAtText = fuelsUpdatedAt.getTag().toString();
        updatedAtText = StringUtils.formatDateTime(this, AppContext.getInstance().getCurrentSite().getTotalCount(), updatedAtText, "{date}", "{time}");
        fuelsUpdatedAt.setText(updatedAtText);

        ArrayList<TextFlag> fuels = AppContext.getInstance().getFuelEntries();
        if(fuels == null || AppState.fuelTypes == null)
            return;

        for(TextFlag fuel : fuels){
            for(KeyValuePair fuelType : AppState.fuelTypes){
                if(fuelType.getKey().equals(fuel.getText()) && fuel.isFlagged()){
                    TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.fuelsavailable_edit_row2, null);
                    ButtonFinder bf = new ButtonFinder(this);
                    bf.setRoot(row);
                    TextView rowTitle = bf.findTextView(R.id.fuelsAvailableEditRowTitle2);
                    rowTitle.setText(fuelType.getValue());
                    fuelsTable.addView(row);
                    break;
                }
            }
        }
    }

    /**
     * Returns street, city, region and postal code of the Address as four strings in that order,
     * after changing any field equal to -- into 00 on the Address itself. Example: street 08, city
     * --, region 17, postal code 30 return 08, 00, 17, 30, and the city field becomes 00. All four
     * fields must be non-null.
     */
    public static String[] getTimeParts(Address ohValue) {
        String[] timesText = {"","","",""};
        if(ohValue.getStreet().equals("--"))
            ohValue.setStreet("00");
        if(ohValue.getCity().equals("--"))
            ohValue.setCity("00");
        if(ohValue.getRegion().equals("--"))
            ohValue.setRegion("00");
        if(ohValue.getPostalCode().equals("--"))
            ohValue.setPostalCode("00");

        timesText[0] = ohValue.getStreet();
        timesText[1] = ohValue.getCity();
        timesText[2] = ohValue.getRegion();
        timesText[3] = ohValue.getPostalCode();
        return timesText;
    }

    /**
     * Fills the location section from the current site: the updated-at line from getCoordinateTime
     * and the tag template, then each coordinate after its stored label. %f gives six decimals, so
     * 51.5 becomes 51.500000 with the default locale's decimal separator. If formatting throws,
     * plain concatenation is used instead.
     */
    private void bindLocation(){
    	locationUpdatedAt.setText(StringUtils.formatDateTime(this, AppContext.getInstance().getCurrentSite().getCoordinateTime(), locationUpdatedAt.getTag().toString(), "{date}", "{time}"));
    	
    	AppContext.getInstance().getCurrentSite().getLatitude();
        String latText;

    	try {
    		latText = String.format("%f", AppContext.getInstance().getCurrentSite().getLatitude());
        } catch (Exception e) {
        	latText = ""+AppContext.getInstance().getCurrentSite().getLatitude();
        }
    	locationLatitude.setText(locationLatitude.getTag().toString()+latText);

    	AppContext.getInstance().getCurrentSite().getLongitude();
        String longText;

    	try {
    		longText = String.format("%f", AppContext.getInstance().getCurrentSite().getLongitude());
        } catch (Exception e) {
        	longText = ""+AppContext.getInstance().getCurrentSite().getLongitude();
        }
    	locationLongitude.setText(locationLongitude.getTag().toString()+longText);
    }

    /**
     * Called before each rebuild, so rows do not accumulate across refreshes.
     */
    private void clearTable(TableLayout table) {
        table.removeAllViews();
    }

    /**
     * Work requested from run(); with NONE, run() returns at once.
     */
    private enum RequestState {
        NONE,
        SITE_CHANGE,
        RESUME,
        CHANGE_REQUEST
    }

    /**
     * Starts New Relic with crash reporting only when the stored token is not empty by
     * StringUtils.isEmpty.
     */
    private void initNewRelic() {
        String apiKey = PreferenceStore.getInstance().getNewRelicKey();
        if (!StringUtils.isEmpty(apiKey))
			      NewRelic.withApplicationToken(apiKey).withLogLevel(1).withCrashReportingEnabled(true).start(this);

    }

    /**
     * Listeners and onResume use the analytics field, so it is set right after the layout and
     * before any of them can run.
     */
    private void initAnalytics() {
        analytics = MyApplication.getInstance().getAnalytics();
    }

    /**
     * Reads the hasConflict intent extra, which is false when absent. A conflict shows the
     * permissions panel with its message and mail details instead of the verified banner.
     */
    private void checkConflict() {
        boolean conflicted = getIntent().getBooleanExtra("hasConflict", false);
        if (conflicted) {
            permissionsConflictLayout.setConflictMessage(LocalizationUtils.getOthersString(this, "permission_conflict_2"));
            permissionsConflictLayout.setEmailDetails(LocalizationUtils.getOthersString(this,"permission_email"), LocalizationUtils.getOthersString(this,"permission_email_subject"), LocalizationUtils.getOthersString(this,"site_master_data_conflict"));
            permissionsConflictLayout.setVisibility(View.VISIBLE);
        } else {
            showVerifiedBanner();
        }
    }
}
