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
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.captureCompetitors.ResendUnsentTask;
import com.cynovia.sitibv.retailsitemanagers.ui.login.LoginActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.PermissionsConflictLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import offers.ChangeRequest;
import offers.OfferBankItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLPeerUnverifiedException;

import sitemodel.FacilityItem;
import sitemodel.FacilityValue;
import sitemodel.FuelItem;
import sitemodel.FuelType;
import sitemodel.OfferSummary;
import sitemodel.OpeningHours;
import sitemodel.SiteAddress;

import unsent.ConnectionListener;
import unsent.SubmissionQueue;

import org.json.JSONException;

import common.AnalyticsUtils;
import app.core.AppState;
import common.IntentKeys;
import app.core.StringUtils;
import common.SubmissionListener;

import comparators.ChangeRequestComparator;
import app.data.DataManager;
import errors.AuthException;
import features.FeatureChecker;
import forms.FormLoader;
import loaders.SiteLoader;
import localization.LocalizedStrings;
import localization.StringKeys;
import navigation.AppNavigator;
import session.SessionManager;
import app.views.ButtonFinder;
import app.views.ViewFinder;
import viewutils.WrappingAdapter;

@SuppressLint("InflateParams")
public class MasterDataActivity extends FragmentActivity implements OnClickListener, Runnable, SubmissionListener, ConnectionListener, OnMapReadyCallback {
    private MasterDataActivity self;
    private boolean initialLoad;
    private RequestState requestState;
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
    private int lastSiteIndex;
    private GoogleMap googleMap=null;
    private TableLayout changeRequestList = null;
    private OfferBankItem currentSite;
    private MapFragment mapFragment;
    private String excludedFacilities[]={"Trading_Hours_Qty","Site_Car_Wash_Type","Site_ATM_Service_Type_Name","Site Restaurant Type Name","Bank note acceptor","Canopy","Car rental","Fast Food - Food Service","Fast-food Counter- attended","Lottery","Parking Place","Paypoint","Transponder","Two-stroke pre-mix","CRT (Commerical Road Transportation)","Discount","Co Locator","Motorway service","CRT"};
    FirebaseAnalytics analytics;
    private ViewFinder viewFinder;
    PermissionsConflictLayout permissionsConflictLayout;

    @SuppressLint("NewApi")
    private void initViews() {
        permissionsConflictLayout = (PermissionsConflictLayout)findViewById(R.id.permissions_conflict_layout);
        permissionsConflictLayout.setEmailButtonContent(LocalizedStrings.get(this, "permission_email"));

        // permitAll lifts the thread policy that would flag disk and network work done on the main
        // thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        self = this;
        initialLoad = true;
        requestState = RequestState.NONE;
        AppState.reloadRequired = false;

        // The caller must pass SELECTED_SITE_INDEX; getExtras() returns null when there are no
        // extras at all, and the index must be valid for AppState.sites.
        int position = getIntent().getExtras().getInt(IntentKeys.SELECTED_SITE_INDEX);
        AppState.selectedSiteIndex = position;
        AppState.selectedSite = AppState.sites[AppState.selectedSiteIndex];
        sitesSpinner = (Spinner) findViewById(R.id.masterData_sitesList);


        // spinner picker
        sitesPicker = (ImageView) findViewById(R.id.masterData_sitesListPicker);
        sitesPicker.setOnClickListener(this);

        backButton = (ImageButton) findViewById(R.id.backImageButtonId);
        headerText = (TextView) findViewById(R.id.headerTextViewId);
        homeButton = (ImageButton) findViewById(R.id.homeButtonId);
        headerText.setText(LocalizedStrings.getInSection(this, "Menu", "site_master_data"));
        backButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);

        tabsPanel = (LinearLayout) findViewById(R.id.masterDataTabsPanel);
        changeRequestTable = (TableLayout) findViewById(R.id.masterDataLayoutChangeRequest);
        changeRequestTable.setVisibility(View.GONE);
        // Setting height to 0 as well as GONE keeps the hidden tab from taking space. The tab
        // switchers restore MATCH_PARENT when they show it.
        changeRequestTable.getLayoutParams().height = 0;

        detailsLayout = (LinearLayout) findViewById(R.id.masterDataLayoutDetails);

        detailsTab = viewFinder.findTextView(R.id.masterDataHeaderPanelTab1);
        detailsTab.setText(LocalizedStrings.get(this, "Site_Details"));
        detailsTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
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
        changeRequestTab.setText(LocalizedStrings.get(this, "smd_changeRequest"));
        changeRequestTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.onUserAction();
                analytics.setUserProperty("RSMA_Tracking", "Site Master Data Details");
                Bundle params = new Bundle();
                params.putString("category", "Site Master Data Details");
                params.putString("action", "Select Change Request History in site master data overview");
                params.putString("label", AppState.selectedSite.getSiteId());
                params.putString("content_type", "Text");
                analytics.logEvent("androidEvents",params);

                // The first open loads data off the main thread; when the table is already
                // showing, the existing list is only reattached.
                if (changeRequestTable.getVisibility() == View.GONE) {
                    requestState = RequestState.CHANGE_REQUEST;
                    progressDialog = ProgressDialog.show(self, "", LocalizedStrings.getInSection(self, "login", "label_load"), true);
                    new Thread(self).start();
                } else {
                    showChangeRequestTab();
                }
            }
        });
        detailsTab.setTextColor(getResources().getColor(R.color.verydarkred));
        changeRequestTab.setTextColor(getResources().getColor(R.color.lightGreyTab));

        titleBar = (TitleBarLayout) findViewById(R.id.masterDataHeaderId);
        titleBar.titleText.setText(LocalizedStrings.getInSection(this, "Menu", "site_master_data").toUpperCase());
        titleBar.setTitleBarListener(MasterDataActivity.this);

        AppState.statusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        // register listener
        SubmissionQueue.getInstance(this).setListener(this);
    }

    private void bindFacilitiesViews() {
        TextView facilitiesTitle = viewFinder.findLabelView(R.id.facilitiesTitle);
        facilitiesUpdatedAt = viewFinder.findTextView(R.id.facilitiesUpdateAt);
        facilitiesTable = (TableLayout) findViewById(R.id.facilitiesTable);

        ButtonFinder bf = new ButtonFinder(this, this);
        facilitiesEditButton = bf.findButton(R.id.facilitiesEdit);

        try{
        if (facilitiesTitle != null)
            facilitiesTitle.setText(LocalizedStrings.get(this, "smd_facilities"));

        // The tag stores a template with {date} and {time} placeholders, which buildFacilities
        // fills from the site's timestamp.
        facilitiesUpdatedAt.setTag(LocalizedStrings.get(this, "smd_updated") + " {date} " + LocalizedStrings.get(this, StringKeys.AT) + " {time}");
        facilitiesEditButton.setText(LocalizedStrings.get(this, StringKeys.EDIT));
        }catch(Exception e){}
        facilitiesUpdatedAt.setText("");
    }

    private void bindFuelsViews() {
        fuelsTitle = viewFinder.findLabelView(R.id.fuelsAvailableTitle);
        fuelsUpdatedAt = viewFinder.findTextView(R.id.fuelsAvailableUpdateAt);
        fuelsTable = (TableLayout) findViewById(R.id.fuelsAvailableTable);

        ButtonFinder bf = new ButtonFinder(this, this);
        fuelsEditButton = bf.findButton(R.id.fuelsAvailableEdit);

        try {
            fuelsTitle.setText(LocalizedStrings.get(this, StringKeys.FUELS_AVAILABLE));
            fuelsUpdatedAt.setTag(LocalizedStrings.getInSection(this, "Others", "smd_updated") + " {date} " +
                    LocalizedStrings.getInSection(this, "Others", StringKeys.AT) + " {time}");
            fuelsEditButton.setText(LocalizedStrings.get(this, StringKeys.EDIT));
        } catch (Exception e) {}
        fuelsUpdatedAt.setText("");
    }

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

            addressTitle.setText(LocalizedStrings.getInSection(this ,"Others", StringKeys.ADDRESS_TITLE));
            telephoneLabel.setText(LocalizedStrings.getInSection(this, "Others", StringKeys.TELEPHONE));
            faxLabel.setText(LocalizedStrings.getInSection(this, "Others", StringKeys.FAX)+": ");
            siteIdLabel.setText(LocalizedStrings.getInSection(this, "Others", StringKeys.SITE_ID)+": ");
            siteNameLabel.setText(LocalizedStrings.getInSection(this, "Others", StringKeys.SITE_NAME)+": ");
            descriptionLabel.setText(LocalizedStrings.getInSection(this, "Others", StringKeys.DESCRIPTION)+" ");

        }catch(Exception e){
            e.printStackTrace();
        }
    }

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
            locationTitle.setText(LocalizedStrings.getInSection(this, "Others", "Location"));
            locationMapTitle.setText(LocalizedStrings.getInSection(this, "Others", StringKeys.MAP_VIEW));
            locationCoordinates.setText(LocalizedStrings.getInSection(this, "Others", StringKeys.COORDINATES));

            locationLatitude.setText(LocalizedStrings.getInSection(this, "Others", StringKeys.LATITUDE)+": ");
            locationLongitude.setText(LocalizedStrings.getInSection(this, "Others", StringKeys.LONGITUDE)+": ");

            locationEditButton.setText(LocalizedStrings.get(this, StringKeys.EDIT));

            locationUpdatedAt.setTag(LocalizedStrings.getInSection(this, "Others", "smd_updated") + " {date} " +
                    LocalizedStrings.getInSection(this, "Others", StringKeys.AT) + " {time}");
        } catch (Exception e) {}
        locationUpdatedAt.setText("");
        // The label text is kept in the tag so bindLocation can append a new coordinate each time
        // without the label building up.
        locationLatitude.setTag(locationLatitude.getText());
        locationLongitude.setTag(locationLongitude.getText());

        registerForContextMenu(locationEditButton);

        mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.mapView));
        Log.d("Map Trigger","Maps got triggered");
        mapFragment.getMapAsync(this);

        // The edit button is hidden here, so the context menu registered above is reached only if
        // it is made visible again.
        locationEditButton.setVisibility(View.GONE);
    }

    protected void setupSubmissionBar() {
        int unsentCount =
                SubmissionQueue.getInstance(this).getUnsentCount();

        if (AppState.statusBar != null && SessionManager.getInstance().isStatusBarEnabled(getApplicationContext())) {
            AppState.statusBar.setResendButtonListener(this);
            AppState.statusBar.setOnClickListener(this);
            if (!AppState.isOnline) {
                // phone offline
                onConnectionChanged(false);
            } else {
                // phone online, but has unsent data
                String statusMsg = LocalizedStrings.get(this, "unsent_status_onlineUnsentMessage") + " (" + unsentCount + ")";
                AppState.statusBar.setStatusTextView(statusMsg);
                if (unsentCount > 0) {
                    AppState.statusBar.setVisibility(View.VISIBLE);
                    AppState.statusBar.setResendVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
        try {
            if (!isConnected) {
                // Going offline closes this screen first, and the status-bar update below still
                // runs on the finishing activity.
                finish();
                // phone offline
                if(AppState.statusBar!=null && SessionManager.getInstance().isStatusBarEnabled(getApplicationContext())){
                    AppState.statusBar.setVisibility(View.VISIBLE);
                    String statusMsg = LocalizedStrings.get(this, "unsent_status_offlineUnsentMessage") + " (" + SubmissionQueue.getInstance(this).getUnsentCount() + ")";
                    AppState.statusBar.setStatusTextView(statusMsg);
                    AppState.statusBar.setResendVisibility(View.GONE);
                }
            }
            else {
                if (SubmissionQueue.getInstance(getApplicationContext()).getUnsentCount() > 0) {
                    String statusMsg = LocalizedStrings.get(this, "unsent_status_onlineUnsentMessage") + " (" + SubmissionQueue.getInstance(this).getUnsentCount() + ")";
                    AppState.statusBar.setStatusTextView(statusMsg);
                    // The dialog must be shown on the UI thread, since connection changes may come
                    // from another thread.
                    final MasterDataActivity host = this;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AnalyticsUtils.showConfirmDialog(host,
                                    LocalizedStrings.get(host, "Submit_Q_Title"), LocalizedStrings.get(host, "Connection_restored_alert"), LocalizedStrings.get(host, "No"), LocalizedStrings.get(host, "Yes"),
									new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (AppState.statusBar!=null) {
                                                AppState.statusBar.setVisibility(View.VISIBLE);
                                                String statusMsg = LocalizedStrings.get(host, "unsent_status_onlineUnsentMessage") + " (" + SubmissionQueue.getInstance(host).getUnsentCount() + ")";
                                                AppState.statusBar.setStatusTextView(statusMsg);
                                                AppState.statusBar.setResendVisibility(View.VISIBLE);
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
                                            params.putString("label", AppState.selectedSite.getSiteId());
											params.putString("content_type", "Text");
											analytics.logEvent("androidEvents",params);

											new ResendUnsentTask(host).execute(SubmissionQueue.getInstance(host).getUnsentItems(AppState.unsentQueueKey));
										}
									});
                        }
                    });
                } else {
                    if (AppState.statusBar != null)
                        AppState.statusBar.setVisibility(View.GONE);
                }
            }
        }catch (Exception e){}
    }

    public void buildChangeRequestList(){
        // Builds a fresh table each time; rows are tagged with their list position, which
        // openChangeRequest uses to pick the entry.
        changeRequestList = new TableLayout(self);
        ArrayList<ChangeRequest> changeRequests = DataManager.getInstance().getChangeRequests();
        // fill in fields
        if (changeRequests != null && changeRequests.size() > 0) {
            int count = changeRequests.size();
            for (int i = 0; i < count; i++) {
                ChangeRequest changeRequest = changeRequests.get(i);
                LinearLayout row = (LinearLayout) LayoutInflater.from(self).inflate(R.layout.change_request_list_item, null);
                ButtonFinder bf = new ButtonFinder(self);
                bf.setRoot(row);
                TextView headerField = bf.findLabelView(R.id.changeRequestheader);

                // Header shape: "<id>: <translated field name>", plus " - <new value>" only when a
                // new value is set.
                String header = changeRequest.getRequestId() + ": " + LocalizedStrings.translate(self, "names", changeRequest.getFieldName());

                if (!StringUtils.isEmpty(changeRequest.getNewValue())) {
                    header += " - "+changeRequest.getNewValue();
                }

                headerField.setText(header);

                TextView statusLabel = bf.findLabelView(R.id.statusLabelId);
                statusLabel.setText(LocalizedStrings.get(this, "unsent_competitors_status"));

                TextView statusValue = bf.findLabelView(R.id.statusValueId);
                statusValue.setTextColor(getResources().getColor(getStatusColor(changeRequest.getStatusCode())));
                statusValue.setText(changeRequest.getStatusText());

                TextView timestampField = bf.findTextView(R.id.changeRequestTimeStamp);
                timestampField.setText(LocalizedStrings.get(this, "smd_sent") + " " + changeRequest.getSentDate());
                row.setTag(i);
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppNavigator.getInstance().openChangeRequest(self, (Integer) v.getTag());
                    }
                });

                changeRequestList.addView(row);
            }
        }
    }

    public void sortChangeRequests(OfferBankItem site) {
        ArrayList<ChangeRequest> changeRequests = DataManager.getInstance().getChangeRequests();
        if (changeRequests != null) {
            Collections.sort(changeRequests, new Comparator<ChangeRequest>() {
                @Override
                public int compare(ChangeRequest lhs, ChangeRequest rhs) {
                    // Arguments are swapped, so the newest timestamp comes first.
                    return StringUtils.compareDates(rhs.getTimestamp(), lhs.getTimestamp());
                }
            });
        }
    }

    /**
     * Loads facilities in the background and then opens the facilities editor on the UI thread.
     * Every failure path dismisses the dialog so it is never left showing.
     */
    void saveSite() {
        try {
            DataManager.getInstance().loadFacilities(this, DataManager.getInstance().getCurrentSite().getSiteId(), false);
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    AppNavigator.getInstance().openFacilitiesEdit(MasterDataActivity.this);
                }
            });
        } catch (SocketTimeoutException te) {
            progressDialog.dismiss();
            AnalyticsUtils.showErrorDialog(self, LocalizedStrings.get(this, "communication_error"), LocalizedStrings.getInSection(this, "ERRORS", "ERROR_112"));
        } catch (SSLPeerUnverifiedException e) {
            progressDialog.dismiss();
            AnalyticsUtils.showErrorDialog(self, LocalizedStrings.get(this, "communication_error"), LocalizedStrings.getInSection(this, "ERRORS", "ERROR_112"));
        } catch (AuthException e) {
            progressDialog.dismiss();
            AnalyticsUtils.handleException(e, self, false);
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
     * Same flow as saveSite, for fuels; it also refreshes the stored site form before the fuels
     * editor opens.
     */
    void submitSite() {
        try {
            DataManager.getInstance().loadFuels(this, DataManager.getInstance().getCurrentSite().getSiteId(), false);
            refreshSubmissions();
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    AppNavigator.getInstance().openFuelsEdit(MasterDataActivity.this);
                }
            });
        } catch (SocketTimeoutException te) {
            progressDialog.dismiss();
            AnalyticsUtils.showErrorDialog(self, LocalizedStrings.get(this, "communication_error"), LocalizedStrings.getInSection(this, "ERRORS", "ERROR_112"));
        } catch (SSLPeerUnverifiedException e) {
            progressDialog.dismiss();
            AnalyticsUtils.showErrorDialog(self, LocalizedStrings.get(this, "communication_error"), LocalizedStrings.getInSection(this, "ERRORS", "ERROR_112"));
        } catch (AuthException e) {
            progressDialog.dismiss();
            AnalyticsUtils.handleException(e, self, false);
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

    private void refreshSubmissions() {
        try {
            ArrayList<?> sites = new SiteLoader(this, AppState.getAccount(this).getToken(), currentSite.getSiteId()).load(this);
            // Assumes the loader returns at least one site; an empty result throws and is ignored
            // by the catch below.
            FormLoader.getInstance().saveSite(this, AppState.getAccount(this).getUserName(), (OfferBankItem) sites.get(0));
        } catch (Exception e) {
            // NOTE do nothing
        }
    }

    private void loadSiteData() {
        DataManager.getInstance();
        // Change requests are fetched again only when they were never loaded or are marked out of
        // date; the flags are set only after a fetch succeeds.
        if (!DataManager.isChangeRequestsLoaded() || DataManager.getInstance().isChangeRequestsOutdated()) {
            try {
                DataManager.getInstance().loadChangeRequests(this, DataManager.getInstance().getCurrentSite().getSiteId());
                DataManager.setChangeRequestsLoaded(true);
                DataManager.getInstance().setChangeRequestsOutdated(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The list is rebuilt only when none exists; callers null it to force a rebuild.
        if (changeRequestList == null) {
            sortChangeRequests(DataManager.getInstance().getCurrentSite());
            buildChangeRequestList();
        }
    }

    /**
     * Each section is built in its own try, so a failure in one still lets the rest display.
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

    private void showChangeRequestTab() {
        // Without a built list the tab stays as it is, so a failed load leaves the details view
        // showing.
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
     * Maps a change-request status code to a color resource. Unknown codes outside 201 to 230 fall
     * back to dark grey.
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
        // Any status from 201 to 230 shows as rejected, which overrides the default for codes the
        // switch did not list; 201 to 204 are therefore covered twice.
        if (statusKey > 200 && statusKey < 231) {
             statusColorResource = R.color.rejected_color;
        }

        return statusColorResource;
    }

    @Override
    public void onUnsentCountChanged(int unsentCount) {
        try {
            if (AppState.statusBar != null) {
                // phone offline
                String statusMsg = LocalizedStrings.get(this, "unsent_status_offlineUnsentMessage") + " (" + unsentCount + ")";
                if (AppState.isOnline) {
                    // phone online, but has unsent data
                    statusMsg = LocalizedStrings.get(this, "unsent_status_onlineUnsentMessage") + " (" + unsentCount + ")";
                }
                AppState.statusBar.setStatusTextView(statusMsg);
                AppState.statusBar.setResendVisibility(View.GONE);
                AppState.statusBar.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    void showVerifiedBanner() {
        // The unverified banner shows whenever the site is unknown or not yet verified. Tapping
        // the tick marks the site verified and then fades the banner out after one second.
        if (AppState.selectedSite == null || currentSite == null || !currentSite.isVerified()) {
            verifiedLayout = (LinearLayout) findViewById(R.id.data_verified_layout);
            LinearLayout verifiedSeparatorLayout = (LinearLayout) findViewById(R.id.data_verified_seprator);

            verifiedIcon = (ImageView) findViewById(R.id.data_verified_check);
            verifiedText = viewFinder.findLabelView(R.id.data_verified_text);
            verifiedLayout.setBackgroundColor(self.getResources().getColor(R.color.red));
            verifiedIcon.setImageDrawable(self.getResources().getDrawable(R.drawable.guidedsetup_untick));
            verifiedText.setText(LocalizedStrings.get(self, "smd_mark"));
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
                    // The 1000 ms delay lets the "thank you" state show before the fade starts.
                    // The timer thread posts the animation back to the UI thread.
                    timer.schedule(timerTask, 1000);

                    verifiedLayout.setBackgroundColor(self.getResources().getColor(R.color.white));
                    verifiedIcon.setImageDrawable(self.getResources().getDrawable(R.drawable.guidedsetup_tick));
                    verifiedText.setText(LocalizedStrings.get(self, "thank_you"));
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
     * Updates the verified flag on the current site and on the matching entry in AppState.sites,
     * matched by site ID, so the site list shows the same state. The flag is then saved for this
     * user.
     */
    protected void markVerified() {
        currentSite.setVerified(true);

        for (int i = 0; i < AppState.sites.length; i++) {
            if (AppState.sites[i].getSiteId().equals(currentSite.getSiteId())) {
                AppState.sites[i].setVerified(true);
                break;
            }
        }
        FormLoader.getInstance().saveVerified(self, AppState.getAccount(self).getUserName(), currentSite.getSiteId(), currentSite.isVerified());
        DataManager.getInstance().setCurrentSite(currentSite);
    }

    @Override
    public void onBackRequested() {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Resetting the flag makes the next Master Data screen fetch its change requests again.
        DataManager.setChangeRequestsLoaded(false);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }

    @Override
    public void onClick(View v) {
        // The buttons are looked up again on each click so the IDs below are compared against the
        // current views.
        backButton = (ImageButton) findViewById(R.id.backImageButtonId);
        homeButton = (ImageButton) findViewById(R.id.homeButtonId);

            if (v.getId() == R.id.backImageButtonId) {
                onBackPressed();
            } else if (v.getId() == R.id.homeButtonId) {
                MasterDataActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppNavigator.getInstance().openHome(MasterDataActivity.this);
                        overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
                    }
                });
                finish();
            } else  if (v.getId() == R.id.masterData_sitesListPicker) {
                sitesSpinner.performClick();
            } else if (AppState.statusBar != null && (v.getId() == AppState.statusBar.getResendImageButton().getId() || v.getId() == AppState.statusBar.getId()) && AppState.isOnline) {
                // phone online, has unsent data, manual resend
                new ResendUnsentTask(MasterDataActivity.this).execute(SubmissionQueue.getInstance(MasterDataActivity.this).getUnsentItems(AppState.unsentQueueKey));
            }

    }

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
                    AppNavigator.getInstance().openMapLocation(MasterDataActivity.this, currentSite.getSiteName());
                }
            });
        } else if (item.getOrder() == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppNavigator.getInstance().openCoordinatesEdit(MasterDataActivity.this);
                }
            });
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing the flag forces change requests to be fetched again for this screen instead of
        // reusing another site's list.
        DataManager.setChangeRequestsLoaded(false);
        // After process recreation AppState's static fields may be empty, so the site list is
        // rebuilt from storage. It keeps only sites whose permission flags have bit 2 set and
        // sorts them by name, so the saved index points into the same order.
        if (savedInstanceState != null) {
            AppState.selectedSiteIndex = savedInstanceState.getInt("selectedSiteIndex");
            if (AppState.sites == null) {
                OfferBankItem[] offerItems = AppState.loadSites(this);
                ArrayList<OfferBankItem> filteredList = new ArrayList<OfferBankItem>();
                for (OfferSummary si : offerItems) {
                    // flags & 2 tests a single permission bit; a site is kept only when that bit
                    // is set.
                    if ((FeatureChecker.getInstance(this).getPermissions(si.getSiteId()).flags & 2) == 2) {
                        filteredList.add((OfferBankItem) si);
                    }
                }
                if (filteredList.size() > 0) {

                    Collections.sort(filteredList, new Comparator<OfferBankItem>() {
                        @Override
                        public int compare(OfferBankItem lhs, OfferBankItem rhs) {
                            return lhs.getSiteName().compareTo(rhs.getSiteName());
                        }
                    });

                    AppState.sites = filteredList.toArray(new OfferBankItem[filteredList.size()]);
                    // Assumes the restored index is still in range of the filtered list; fewer
                    // permitted sites than before would make this throw.
                    AppState.selectedSite = AppState.sites[AppState.selectedSiteIndex];
                    currentSite = AppState.selectedSite;
                }
            }
        }
        initNewRelic();
        setContentView(R.layout.master_data_layout);
        initAnalytics();
        try {
            viewFinder = new ViewFinder(this ,this);
            initViews();
            // When currentSite was not restored from saved state above, it falls back to the
            // cache's current site.
            if (currentSite == null) {
                currentSite = DataManager.getInstance().getCurrentSite();
            }

            checkConflict();

            populateSitesSpinner();

            // Stored before the listener is attached, so failure handlers have a valid site to
            // return to.
            lastSiteIndex = AppState.selectedSiteIndex;
            sitesSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    AppState.selectedSiteIndex = position;

                    requestState = RequestState.SITE_CHANGE;
                    progressDialog = ProgressDialog.show(self, "", LocalizedStrings.getInSection(self, "login", "label_load"), true);
                    new Thread(self).start();

                    // The old site's change-request list is thrown away so loadSiteData builds a
                    // new one for the new site.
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
                    AnalyticsUtils.onUserAction();
                    openContextMenu(v);
                }
            });

            bindFacilitiesViews();

            facilitiesEditButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                        // Reuses the last dialog made by ProgressDialog.show; this assumes one was
                        // made before, by the start-up spinner selection.
                        progressDialog.show();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                saveSite();
                            }
                        }).start();
                }
            });

            bindFuelsViews();

            fuelsEditButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                        progressDialog.show();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                submitSite();
                            }
                        }).start();
                }
            });

            bindAddressViews();
            refreshAllSections();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs outside the try, so the status bar is set up even when view setup failed.
        setupSubmissionBar();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, v.getId(), 0, LocalizedStrings.get(this, "use_map"));
        menu.add(Menu.NONE, v.getId(), 1, LocalizedStrings.get(this, "Enter_coordinates"));
    }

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
            // Reads the coordinates from the cache's current site; the camera then centres on that
            // marker at zoom level 15.
            LatLng siteLocation = new LatLng(DataManager.getInstance().getCurrentSite().getLatitude(), DataManager.getInstance().getCurrentSite().getLongitude());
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



    @Override
    protected void onResume() {
        super.onResume();

        if (DataManager.getInstance().getCurrentSite() == null){
            if (AppState.sites == null) {
                OfferBankItem[] offerItems = AppState.loadSites(this);
                ArrayList<OfferBankItem> filteredList = new ArrayList<OfferBankItem>();
                for (OfferSummary si : offerItems) {
                    if ((FeatureChecker.getInstance(this).getPermissions(si.getSiteId()).flags & 2) == 2) {
                        filteredList.add((OfferBankItem) si);
                    }
                }
                if (filteredList.size() > 0) {

                    Collections.sort(filteredList, new Comparator<OfferBankItem>() {
                        @Override
                        public int compare(OfferBankItem lhs, OfferBankItem rhs) {
                            return lhs.getSiteName().compareTo(rhs.getSiteName());
                        }
                    });

                    AppState.sites = filteredList.toArray(new OfferBankItem[filteredList.size()]);
                    AppState.selectedSite = AppState.sites[AppState.selectedSiteIndex];
                    currentSite = AppState.selectedSite;
                }
            }
        }else {
            currentSite = DataManager.getInstance().getCurrentSite();
        }
        showVerifiedBanner();
        analytics.setCurrentScreen(this, getLocalClassName(), null);
        // check status
        if (!AppState.isOnline || SessionManager.getInstance().isSessionExpired(this)) {
            finish();
        }

        // register listener
        SubmissionQueue.getInstance(this).setListener(this);

        AppState.statusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        if (AppState.statusBar != null) {
            AppState.statusBar.attach(MasterDataActivity.this);
        }

        // On the first resume after onCreate, initialLoad is still true and the data is already
        // shown; the reload runs only on later resumes flagged by another screen.
        if (!initialLoad && AppState.reloadRequired) {
            requestState = RequestState.RESUME;
            // Nulling the list forces loadSiteData to rebuild the change requests after the
            // reload.
            changeRequestList = null;
            progressDialog = ProgressDialog.show(self, "", LocalizedStrings.getInSection(self, "login", "label_load"), true);
            new Thread(self).start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedSiteIndex", AppState.selectedSiteIndex);
    }

    @Override
    protected void onStart() {
        // check session time
        long pauseTime = SessionManager.getInstance().getPauseTime(this);
        long sessionTime = System.currentTimeMillis();

        // A pause time of 0 means no background stop has been recorded. The timeout is checked
        // only when the app comes back from onStop.
        if (pauseTime != 0) {
            if ((sessionTime - pauseTime) >= AppState.sessionTimeout) {
                // Cleared before LoginActivity starts, so the same expired pause does not trigger
                // the redirect again.
                SessionManager.getInstance().setPauseTime(MyApplication.getInstance().getContext(), 0);

                Intent intent = new Intent(MyApplication.getInstance().getContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getInstance().getContext().startActivity(intent);
            }
            SessionManager.getInstance().setPauseTime(this, 0);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        long pauseTime = SessionManager.getInstance().getPauseTime(this);
        // Records only the first stop; an existing pause time is kept so the session age counts
        // from when the app first went to the background.
        if (pauseTime <= 0) {
            // app is in background
            SessionManager.getInstance().setPauseTime(this, System.currentTimeMillis());
        }
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    /**
     * Background worker started by new Thread(self). requestState picks the job; network loads run
     * here, and all view updates are posted to the UI thread at the end.
     */
    @Override
    public void run() {
        // NONE means no job was queued, for example a thread started after the previous run
        // already reset the state.
        if (requestState == RequestState.NONE) {
            return;
        }

        if (requestState == RequestState.SITE_CHANGE) {
            // The spinner fires onItemSelected once at start-up for the preselected site. That
            // first call skips the reload because onCreate has already shown the current site's
            // data.
            if (!initialLoad) {
                try {
                    try {
                        // The cache is cleared before loading so the new site's data is never
                        // mixed with the previous site's.
                        DataManager.getInstance().clear();

                        currentSite = DataManager.getInstance().loadSite(this, AppState.sites[AppState.selectedSiteIndex].getSiteId());
                        DataManager.getInstance().setCurrentSite(currentSite);

                        // Loads only the data for the tab being shown: change requests if that tab
                        // is open, otherwise the site details.
                        if (changeRequestTable.getVisibility() == View.VISIBLE) {
                            DataManager.getInstance().loadChangeRequests(this, DataManager.getInstance().getCurrentSite().getSiteId());
                        } else {
                            DataManager.getInstance().loadSiteDetails(this, DataManager.getInstance().getCurrentSite().getSiteId());
                        }
                        // A null site here means the load returned nothing for this site, which is
                        // shown as a permissions conflict instead of an error.
                        if (currentSite == null) {
                            permissionsConflictLayout.setConflictMessage(LocalizedStrings.get(this, "permission_conflict_2"));
                            permissionsConflictLayout.setEmailDetails(LocalizedStrings.get(this, "permission_email"), LocalizedStrings.get(this, "permission_email_subject"), LocalizedStrings.get(this,"site_master_data_conflict"));
                            permissionsConflictLayout.setVisibility(View.VISIBLE);
                        } else {
                            permissionsConflictLayout.setVisibility(View.GONE);
                        }

                        // Updated only after a successful load, so every failure path can put the
                        // spinner back to the last site that loaded.
                        lastSiteIndex = AppState.selectedSiteIndex;
                    } catch (SocketTimeoutException te) {
                        progressDialog.dismiss();
                        AnalyticsUtils.showErrorDialogWithAction(this, LocalizedStrings.get(this, "communication_error"), LocalizedStrings.getInSection(this, "ERRORS", "ERROR_112"), LocalizedStrings.get(this, "Ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Setting the selection from a failure handler fires
                                        // onItemSelected again, which reloads the previous site.
                                        sitesSpinner.setSelection(lastSiteIndex); }
                                });
                            }
                        });
                    } catch (SSLPeerUnverifiedException e) {
                        progressDialog.dismiss();
                        AnalyticsUtils.showErrorDialogWithAction(this, LocalizedStrings.get(this, "communication_error"), LocalizedStrings.getInSection(this, "ERRORS", "ERROR_112"), LocalizedStrings.get(this, "Ok"), new DialogInterface.OnClickListener() {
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
                    } catch (AuthException e) {
                        progressDialog.dismiss();
                        AnalyticsUtils.handleExceptionWithAction(e, self, false, new DialogInterface.OnClickListener() {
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
                    AnalyticsUtils.handleExceptionWithAction(e, self, false, new DialogInterface.OnClickListener() {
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
                if (changeRequestTable.getVisibility() == View.VISIBLE) {
                    try {
                        loadSiteData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Cleared after the first SITE_CHANGE pass, whether or not a load ran, so later
            // selections do reload.
            initialLoad = false;
        } else if (requestState == RequestState.CHANGE_REQUEST) {
            try {
                loadSiteData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestState == RequestState.RESUME) {
            if (!initialLoad) {
                // A site without details means the earlier load failed, so the site is fetched
                // again on resume.
                if (currentSite.getDetails() == null) {
                    // last load failed
                    try {
                        currentSite = DataManager.getInstance().loadSite(this, currentSite.getSiteId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // requestState is read on the UI thread after the worker has finished; it is reset
                // to NONE only after the branch below has used it.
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
                // A change-request load refreshes just that tab, so a pending full reload is left
                // flagged for the next resume.
                if (requestState != RequestState.CHANGE_REQUEST) {
                    AppState.reloadRequired = false;
                }
                requestState = RequestState.NONE;

        		showVerifiedBanner();

                // Every path through run() reaches this, so the dialog opened before the thread
                // started is always dismissed, even when a catch branch already dismissed it.
                progressDialog.dismiss();
            }
        });
    }

    private void fillSiteDetails(){
        currentSite = DataManager.getInstance().getCurrentSite();
        // Assumes the site has an address. Empty parts are normalised to "" in the model itself,
        // so later string comparisons cannot meet null.
        SiteAddress sa = DataManager.getInstance().getCurrentSite().getAddress();
        Log.d("Address",sa.getCity());
        Log.d("Address","values");
        Log.d("Address", LocalizedStrings.translate(self, "values", sa.getCity()) + ",");
        addressCity.setText(LocalizedStrings.translate(self, "values", sa.getCity()) + ",");
        if(StringUtils.isEmpty(sa.getRegion()))
            sa.setRegion("");
        // Region is appended only when present, giving "City, Region," or just "City,".
        if (!sa.getRegion().equals(""))
            addressCity.setText(addressCity.getText().toString() + " " + LocalizedStrings.translate(self, "values", sa.getRegion()) + ",");

        if(StringUtils.isEmpty(sa.getStreet()))
            sa.setStreet("");
        addressLine.setText(LocalizedStrings.translate(self, "values", sa.getStreet())+",");

        if(StringUtils.isEmpty(DataManager.getInstance().getCurrentSite().getHouseNumber()))
            DataManager.getInstance().getCurrentSite().setHouseNumber("");
        if (!currentSite.getHouseNumber().equals(""))
            addressLine.setText(addressLine.getText().toString() + " " + LocalizedStrings.translate(self, "values", DataManager.getInstance().getCurrentSite().getHouseNumber()) + ",");

        if(StringUtils.isEmpty(sa.getPostCode()))
            sa.setPostCode("");
        addressPostCode.setText(sa.getPostCode());
        if(StringUtils.isEmpty(sa.getCountry()))
            sa.setCountry("");

        addressCountry.setText(LocalizedStrings.translate(self, "values", sa.getCountry()));
        if(StringUtils.isEmpty(DataManager.getInstance().getCurrentSite().getPhoneNumber()))
            DataManager.getInstance().getCurrentSite().setPhoneNumber("");
        // Without a prefix, a leading space is kept so the number lines up the same as "prefix
        // number".
        if (DataManager.getInstance().getCurrentSite().getPhonePrefix() != null)
            addressTelephone.setText(DataManager.getInstance().getCurrentSite().getPhonePrefix() + " " + DataManager.getInstance().getCurrentSite().getPhoneNumber());
        else
            addressTelephone.setText(" " + DataManager.getInstance().getCurrentSite().getPhoneNumber());
        if(StringUtils.isEmpty(DataManager.getInstance().getCurrentSite().getFax()))
            DataManager.getInstance().getCurrentSite().setFax("");
        addressFax.setText(LocalizedStrings.translate(self, "values", DataManager.getInstance().getCurrentSite().getFax()));
        if(StringUtils.isEmpty(DataManager.getInstance().getCurrentSite().getSiteId()))
            DataManager.getInstance().getCurrentSite().setSiteId("");
        addressSiteId.setText(LocalizedStrings.translate(self, "values", DataManager.getInstance().getCurrentSite().getDisplaySiteId()));
        if(StringUtils.isEmpty(DataManager.getInstance().getCurrentSite().getDisplayName()))
            DataManager.getInstance().getCurrentSite().setDisplayName("");
        addressSiteName.setText(LocalizedStrings.translate(self, "values", DataManager.getInstance().getCurrentSite().getDisplayName()));
        if(StringUtils.isEmpty(DataManager.getInstance().getCurrentSite().getDescription()))
            DataManager.getInstance().getCurrentSite().setDescription("");
        addressDescription.setText(" "+LocalizedStrings.translate(self, "values", DataManager.getInstance().getCurrentSite().getDescription()));
    }

    private void populateSitesSpinner() {
        // Needs AppState.sites to be set; the selection is applied even when the list is empty.
        int count = AppState.sites.length;
        if (count > 0) {
            String[] sites = new String[count];
            for (int i = 0; i < sites.length; i++) {
                sites[i] = AppState.sites[i].getSiteName();
            }

            ArrayAdapter<String> adapter = new WrappingAdapter(this,  R.layout.spinner_with_wrapping, sites);

            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_with_wrapping);
            sitesSpinner.setAdapter(adapter);
        }

        sitesSpinner.setSelection(AppState.selectedSiteIndex);
    }

    private void buildFacilities(){
        clearTable(facilitiesTable);
        ArrayList<FacilityItem> facilities = DataManager.getInstance().getFacilities();
        // Sorts the list held by DataManager in place, so the facilities order seen elsewhere
        // changes too.
        Collections.sort(facilities, new ChangeRequestComparator());
        // The tag holds the "{date} ... {time}" template set in bindFacilitiesViews; the visible
        // text is overwritten with the formatted result, so the template must be read from the tag
        // and not from the text.
        String updatedAtText = facilitiesUpdatedAt.getTag().toString();
        // add dates and times
        updatedAtText = StringUtils.formatDateTime(this, DataManager.getInstance().getCurrentSite().getFacilitiesUpdated(), updatedAtText, "{date}", "{time}");
        facilitiesUpdatedAt.setText(updatedAtText);

        for(int i=0;i<facilities.size();i++){
            ((FacilityItem) facilities.get(i)).getValues();
            // Removing while iterating forward, so the index is stepped back after each removal;
            // otherwise the item that slides into slot i would be skipped. With names [Canopy,
            // Lottery, Shop], both excluded entries go and only Shop remains.
            if (Arrays.asList(excludedFacilities).contains(((FacilityItem) facilities.get(i)).getName())) {
                // This removes from DataManager's own list, not a copy, so excluded facilities are
                // gone for every later reader until the list is loaded again.
                facilities.remove(i);
                // the next item moved into this index
                i--;
            }
        }
        int facilitiesCount = facilities.size();
        for (int i = 0; i < facilitiesCount; i++){
            FacilityItem fi = facilities.get(i);
            ArrayList<FacilityValue> fv = fi.getValues();

            // Commercial facilities get one row listing the facility name followed by every
            // selected value, comma separated. A row is made only when the facility itself or at
            // least one value is selected.
            if (fi.getType().equalsIgnoreCase("Commercial")) {
                int subCount = fv.size();
                TableRow row = null;
                boolean hasChoicePointSelection = false;

                String name = "";
                boolean first = true;

                if(fi.isSelected()) {
                    hasChoicePointSelection = true;
                    name = LocalizedStrings.translate(self, "names", fi.getName()) + ": ";
                	row = (TableRow) LayoutInflater.from(this).inflate(R.layout.facilities_row, null);
                }
                for(int j = 0; j < subCount; j++) {
                    FacilityValue value = fv.get(j);
                    if(value.isSelected()) {
                        if(!hasChoicePointSelection) {
                        	name = LocalizedStrings.translate(self, "names", fi.getName()) + ": ";
                            hasChoicePointSelection = true;                        
                        	row = (TableRow) LayoutInflater.from(this).inflate(R.layout.facilities_row, null);
                        }
                        if (!first)
                        	name += getString(R.string.commaSeparator) + " ";

                        name += LocalizedStrings.translate(self, "values", value.getName());
                        first = false;
                    }
                }

                if(hasChoicePointSelection && row != null){
                    ButtonFinder bf = new ButtonFinder(this);
                    bf.setRoot(row);
                    TextView rowName = bf.findTextView(R.id.facilitiesTableRowName);
                    // When the facility is selected but none of its values are, only "Name: " was
                    // built; the trailing ": " is cut so the row shows just the name.
                    if (name.endsWith(": ")) {
                    	name = name.substring(0, name.length() - 2);
                    }
                    rowName.setText(name);
                    facilitiesTable.addView(row);
                }
            } else if (fi.getSelectedIndex() < 0 && !fi.isMultiChoice()) {
                // attribute, shown only when it is a checked checkbox
                if(fi.getSelectedIndex() == -1 && !fi.isMultiChoice() && fv.get(0).isChecked()){
                    TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.facilities_row, null);
                    ButtonFinder bf = new ButtonFinder(this);
                    bf.setRoot(row);
                    TextView rowName = bf.findTextView(R.id.facilitiesTableRowName);
                    rowName.setText(LocalizedStrings.translate(self, "names", fi.getName()));

                    facilitiesTable.addView(row);
                }
            } else {
                int subCount = fv.size();
                TableRow row = null;
                boolean hasChoicePointSelection = false;
                String name = "";
                boolean first = true;

                // Either an explicit selection with a valid index, or an unset selection flag with
                // index -1. isSelected() returns a boxed Boolean, so the null check must come
                // before unboxing.
                if((fi.isSelected() != null && fi.isSelected() && fi.getSelectedIndex() >= 0)||(fi.isSelected() == null && fi.getSelectedIndex() == -1)){
                    // This unboxes again; if isSelected() is null, the right side of the condition
                    // above let control reach here.
                    if(fi.isSelected()) {
                        hasChoicePointSelection = true;
                        name = LocalizedStrings.translate(self, "names", fi.getName()) + ": ";
                    	row = (TableRow) LayoutInflater.from(this).inflate(R.layout.facilities_row, null);
                    }
                    for(int j = 0; j < subCount; j++) {
                        FacilityValue value = fv.get(j);
                        if(value.isSelected()) {
                            if(!hasChoicePointSelection) {
                            	name = LocalizedStrings.translate(self, "names", fi.getName()) + ": ";
                                hasChoicePointSelection = true;                        
                            	row = (TableRow) LayoutInflater.from(this).inflate(R.layout.facilities_row, null);
                            }
                            if (!first)
                            	name += getString(R.string.commaSeparator) + " ";

                            name += LocalizedStrings.translate(self, "values", value.getName());
                            first = false;
                        }
                    }
                }

                // row is only inflated together with setting hasChoicePointSelection, so the null
                // check here is a second guard for the same state.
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

    private void buildFuels(){
        clearTable(fuelsTable);
        // This placeholder text is replaced two lines below by the formatted date.
        fuelsUpdatedAt.setText("Test");
        String updatedAtText = fuelsUpdatedAt.getTag().toString();
        updatedAtText = StringUtils.formatDateTime(this, DataManager.getInstance().getCurrentSite().getFuelsUpdated(), updatedAtText, "{date}", "{time}");
        fuelsUpdatedAt.setText(updatedAtText);

        ArrayList<FuelItem> fuels = DataManager.getInstance().getFuels();
        // Returns after the updated-at line is already set, so the header date still shows when
        // there is no fuel list or no fuel-type catalogue.
        if(fuels == null || AppState.fuelTypes == null)
            return;

        for(FuelItem fuel : fuels){
            for(FuelType fuelType : AppState.fuelTypes){
                // Only fuels whose code matches a known fuel type and which are available get a
                // row; the inner break stops duplicate rows when more than one type shares a code.
                if(fuelType.getCode().equals(fuel.getFuelCode()) && fuel.isAvailable()){
                    TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.fuelsavailable_edit_row2, null);
                    ButtonFinder bf = new ButtonFinder(this);
                    bf.setRoot(row);
                    TextView rowTitle = bf.findTextView(R.id.fuelsAvailableEditRowTitle2);
                    rowTitle.setText(fuelType.getName());
                    fuelsTable.addView(row);
                    break;
                }
            }
        }
    }

    /**
     * Replaces "--" placeholders with "00" in the passed object itself and returns open hour, open
     * minute, close hour and close minute in that order. For example, "--" as the open hour
     * becomes "00".
     */
    public static String[] normalizeTimes(OpeningHours ohValue) {
        String[] timesText = {"","","",""};
        if(ohValue.getOpenHour().equals("--"))
            ohValue.setOpenHour("00");
        if(ohValue.getOpenMinute().equals("--"))
            ohValue.setOpenMinute("00");
        if(ohValue.getCloseHour().equals("--"))
            ohValue.setCloseHour("00");
        if(ohValue.getCloseMinute().equals("--"))
            ohValue.setCloseMinute("00");

        timesText[0] = ohValue.getOpenHour();
        timesText[1] = ohValue.getOpenMinute();
        timesText[2] = ohValue.getCloseHour();
        timesText[3] = ohValue.getCloseMinute();
        return timesText;
    }

    private void bindLocation(){
    	locationUpdatedAt.setText(StringUtils.formatDateTime(this, DataManager.getInstance().getCurrentSite().getLocationUpdated(), locationUpdatedAt.getTag().toString(), "{date}", "{time}"));
    	
    	DataManager.getInstance().getCurrentSite().getLatitude();
        String latText;

    	try {
    		// %f gives six decimals using the default locale, for example 51.5 becomes "51.500000"
    		// or "51,500000". The catch falls back to plain string conversion.
    		latText = String.format("%f", DataManager.getInstance().getCurrentSite().getLatitude());
        } catch (Exception e) {
        	latText = ""+DataManager.getInstance().getCurrentSite().getLatitude();
        }
    	locationLatitude.setText(locationLatitude.getTag().toString()+latText);

    	DataManager.getInstance().getCurrentSite().getLongitude();
        String longText;

    	try {
    		longText = String.format("%f", DataManager.getInstance().getCurrentSite().getLongitude());
        } catch (Exception e) {
        	longText = ""+DataManager.getInstance().getCurrentSite().getLongitude();
        }
    	locationLongitude.setText(locationLongitude.getTag().toString()+longText);
    }

    private void clearTable(TableLayout table) {
        table.removeAllViews();
    }

    /**
     * Chooses which job run() does; NONE means nothing is pending.
     */
    private enum RequestState {
        NONE,
        SITE_CHANGE,
        RESUME,
        CHANGE_REQUEST
    }

    private void initNewRelic() {
        String apiKey = SessionManager.getInstance().getNewRelicToken();
        // Monitoring starts only when a token is set.
        if (!StringUtils.isEmpty(apiKey))
			      NewRelic.withApplicationToken(apiKey).withLogLevel(1).withCrashReportingEnabled(true).start(this);

    }

    private void initAnalytics() {
        analytics = MyApplication.getInstance().getAnalytics();
    }

    private void checkConflict() {
        // When the caller flags a conflict, the conflict panel replaces the verified banner.
        boolean conflicted = getIntent().getBooleanExtra("hasConflict", false);
        if (conflicted) {
            permissionsConflictLayout.setConflictMessage(LocalizedStrings.get(this, "permission_conflict_2"));
            permissionsConflictLayout.setEmailDetails(LocalizedStrings.get(this,"permission_email"), LocalizedStrings.get(this,"permission_email_subject"), LocalizedStrings.get(this,"site_master_data_conflict"));
            permissionsConflictLayout.setVisibility(View.VISIBLE);
        } else {
            showVerifiedBanner();
        }
    }
}
