/*
 * Drives the home screen for the selected retail site: it builds a menu of feature rows, shows or
 * hides each row from the online flag and per-site permission codes, and opens the matching screen
 * when a row is tapped. Loads that must finish before navigating run on worker threads through
 * SiteActionTask, which checks the site index and connectivity, calls one loader and dismisses the
 * shared loadingDialog. Each loader then navigates on success or shows a localized alert on
 * failure. Visibility is recomputed by applyOnlineState followed by applyFeatureVisibility, so the
 * second call narrows what the first sets. State is shared through static AppState fields, the
 * pendingAction code and the feedbackRefreshed flag, which UI and worker threads both read and
 * write.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.homeScreen;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.navigation.BaseActivity;
import app.navigation.Navigator;

import app.core.AppState;
import app.core.StringUtils;
import app.core.AppUtils;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TipLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import app.http.ApiCall;
import app.http.ApiCallback;
import app.http.ApiResponse;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONException;

import app.model.ValueEntry;

import app.views.ViewFinder;

import errors.ApiException;
import errors.ServiceException;

import app.manager.AppManager;
import app.track.RouteTrack;
import app.changerequest.ChangeRequestGroup;
import app.config.PreferenceStore;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.cache.PageCacheManager;
import app.feedback.model.FeedbackEntity;
import app.feedback.FeedbackDao;
import app.offers.CustomerOfferModel;
import app.offer.OfferPreferences;
import app.messages2.MessageManager;
import app.parser2.ResponseParser;
import app.site.manager.SiteManager;
import app.site.manager.ShopHoursCache;
import app.site.manager.SiteRepository;
import app.stock.sync.StockManager;
import app.api.ApiClient;
import app.offerdata.OfferResult;
import app.offers2.OffersManager;
import app.transitions.ActivityTransitions;
import app.permissions.PermissionManager;
import app.data.DataManager;
import app.context.AppContext;
import app.wellerel.SiteEventRequest;
import app.network.NetworkUtils;
import session.StockSubmitManager;
import app.sync.LoaderResult;
import session.SiteDataManager;

public class HomeScreenActivity extends BaseActivity implements Runnable {
    private final static String TAG = HomeScreenActivity.class.getSimpleName();
    /**
     * Row views bound in initViews; each feature row is a LinearLayout paired with a TextView
     * separator, and the two are shown or hidden as a pair.
     */
    private TextView tradingHoursSeparator, tradingHoursVerified, siteMasterDataVerified, siteMasterDataSeparator, captureCompetitorSeparator,
            customerFeedbackVerified, offerBankTitle, offerBankVerified, offerBankPendingCount, competitorMasterDataSeparator,
            fuelPricingSeparator, diagnosticToolSeparator, customerFeedbackSeparator, notificationSeparator, unsentPricesSeparator,
            pelraRioSeparator, welleRelSeparator;
    /**
     * Badge on the notification row; refreshNotificationCount writes the count into it and picks
     * the plain or red background.
     */
    TextView notificationEnter;
    private LinearLayout tradingHoursLayout, siteMasterDataLayout, captureCompetitorLayout, competitorMasterDataLayout, fuelPricingLayout,
            pelraRioLayout, customerFeedbackLayout, diagnosticToolLayout, offerBankLayout, notificationLayout, unsentPricesLayout, logoutLayout, welleRelLayout;
    /**
     * Set to this in initViews; worker threads and inner classes use it as their context, so it is
     * null until initViews has run.
     */
    private HomeScreenActivity homeActivity;
    private TipLayout tipLayout;
    private Context appContext;
    /**
     * Blocking progress dialog opened in onClick before a worker thread starts; the path that
     * finishes or fails that work dismisses it. Each tap replaces it, so only the latest dialog is
     * reachable here.
     */
    ProgressDialog loadingDialog;
    /**
     * Rights for the current site, fetched once in onCreate; every isAllowedFor check pairs it
     * with a global isAllowed check of the same code.
     */
    ValueEntry siteRights;
    PermissionManager permissionManager;
    private ProgressBar offersProgressBar;
    /**
     * Once refreshFeedbackCount runs it sets this to true and skips its badge update until another
     * path sets it back to false, such as going online or a failed feedback sync.
     */
    boolean feedbackRefreshed = false;
    private boolean refreshPending = false;
    /**
     * Code of the action waiting for data: run() and processPendingAction handle 1, 2 and 3,
     * syncOfflineData handles 4, and the feedback and notification taps set 4 and 5. Zero means
     * nothing is pending.
     */
    private int pendingAction = 0;

    /**
     * Worker-thread body for rows that load site data before navigating: onClick shows
     * loadingDialog and starts a thread with one of these. The action code picks the loader: 1
     * site master data, 2 fuel pricing, 3 trading hours, 4 stock and delivery, 5 site events.
     */
    private class SiteActionTask implements Runnable {

        int action;

        public SiteActionTask(int action) {
            this.action = action;
        }

        @Override
        public void run() {
            // A siteIndex of -1 leaves no entry to read from AppState.siteArray, which the loaders
            // index, so the task only closes the dialog and stops.
            if (AppState.siteIndex == -1) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception ex) {
                }
                return;
            }
            // Without a connection no loader is tried; the dialog is closed before the alert so
            // the two are not stacked.
            if (!NetworkUtils.isConnected(HomeScreenActivity.this)) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception ex) {
                }
                AppUtils.showSimpleAlert(appContext, "", LocalizationUtils.getOthersString(appContext, "Internet_connection_down"));
            } else {
                try {
                    // A code outside 1 to 5 matches no case and goes straight to the final
                    // dismiss.
                    switch (action) {
                        case 1:
                            loadSiteDetails();
                            break;
                        case 2:
                            loadSelectedSiteDetails();
                            break;
                        case 3:
                            syncSiteDataAndTanks();
                            break;
                        case 4:
                            loadStockAndDelivery();
                            break;
                        case 5:
                            syncSiteData();
                            break;
                    }

                } catch (ApiException e) {
                    // ApiException is caught first so its own error display is used; any other
                    // failure gets the generic ERROR_0 alert. Both return early and skip the
                    // dismiss below.
                    loadingDialog.dismiss();
                    AppUtils.showError(e, HomeScreenActivity.this, false);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    AppUtils.showAlert(HomeScreenActivity.this, getResources().getString(R.string.errorAlertTitle), LocalizationUtils.getTranslatedString(appContext, "ERRORS", "ERROR_0"));
                    return;
                }
                // Reached after a loader returns, including loaders that already closed the dialog
                // on their own error paths; the try keeps a failing dismiss from ending the
                // thread.
                try {
                    loadingDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated, so the site list is reloaded
        // from the stored entries; the array clone means later slot changes to AppState.siteArray
        // do not touch that source array.
        if (savedInstanceState != null) {
            AppState.siteArray = AppState.getSiteEntries(this).clone();
        }

        setContentView(R.layout.home_screen_layout);
        appContext = getApplicationContext();

        permissionManager = PermissionManager.getInstance(HomeScreenActivity.this);
        // siteRights must be read before initViews and refreshContent, which consult it through
        // applyFeatureVisibility.
        siteRights = permissionManager.getSiteRights(AppState.currentSite.getSiteId());

        Log.i(TAG, "Selected Site: " + AppState.currentSite.getSiteId());

        // Order matters: initViews binds every row view, refreshContent then sets visibility and
        // badges on them, and only after that is the activity registered as the page cache
        // listener.
        initViews();
        refreshContent();
        PageCacheManager.getInstance(this).setListener(this);
        initAnalytics();
        refreshNotificationCount();
        // Relies on homeActivity, which initViews set above.
        showFeedbackReminder();
    }

    /**
     * Re-syncs row visibility and the submission status bar with the online flag and the number of
     * unsent cached pages. An empty status text is taken to mean the screen was never filled, so
     * the full refreshContent runs first.
     */
    @Override
    protected void refreshStatus() {
        applyOnlineState(AppState.isOnline);
        applyFeatureVisibility();

        if (StringUtils.isEmpty(AppState.submissionStatusBar.getStatusTextView().getText().toString())) {
            refreshContent();
        }
        // totalcount is the number of pages PageCacheManager still holds; online the bar appears
        // only when it is above zero, offline it always appears.
        int totalcount = PageCacheManager.getInstance(this).getPageCount();

        if (AppState.isOnline) {
            if (totalcount > 0) {
                AppState.submissionStatusBar.setVisibility(View.VISIBLE);
                String message = LocalizationUtils.getOthersString(this, "unsent_status_onlineUnsentMessage");
                // With message text M and 3 pages the bar reads "M (3)".
                AppState.submissionStatusBar.setStatusTextView(message + " (" + totalcount + ")");
            } else {
                AppState.submissionStatusBar.setVisibility(View.GONE);
            }
            // Online the unsent prices row is hidden whatever the count.
            unsentPricesLayout.setVisibility(View.GONE);
            unsentPricesSeparator.setVisibility(View.GONE);
        } else {
            String message = LocalizationUtils.getOthersString(this, "unsent_status_offlineUnsentMessage");
            // Offline the count is read again from PageCacheManager rather than from totalcount,
            // and the resend button is hidden.
            AppState.submissionStatusBar.setStatusTextView(message + " (" + PageCacheManager.getInstance(this).getPageCount() + ")");
            AppState.submissionStatusBar.setResendVisibility(View.GONE);
            AppState.submissionStatusBar.setVisibility(View.VISIBLE);

            // With zero pages this method leaves the unsent row as it was; refreshContent is the
            // path that hides it offline.
            if (totalcount > 0) {
                showUnsentPricesHint();
                unsentPricesLayout.setVisibility(View.VISIBLE);
                unsentPricesSeparator.setVisibility(View.VISIBLE);
                TextView counTextView = (TextView) unsentPricesLayout.findViewById(R.id.unsentPricesCounter);
                counTextView.setText("" + totalcount);
            }

        }

    }

    /**
     * Narrows the rows applyOnlineState set: each feature needs its permission code both globally
     * (isAllowed) and for this site (isAllowedFor on siteRights), and most also need the device
     * online. A row and its separator are always set together.
     */
    private void applyFeatureVisibility() {

        applyCompetitorVisibility();

        // The customer feedback row is checked against code 1048576, and every branch here leaves
        // it and its separator hidden.
        if (permissionManager.isAllowed(1048576)
                && permissionManager.isAllowedFor(1048576, siteRights)) {
            if (AppState.isOnline) {
                customerFeedbackLayout.setVisibility(View.GONE);
                customerFeedbackSeparator.setVisibility(View.GONE);

            } else {
                customerFeedbackLayout.setVisibility(View.GONE);
                customerFeedbackSeparator.setVisibility(View.GONE);
            }
        } else {

            customerFeedbackLayout.setVisibility(View.GONE);
            customerFeedbackSeparator.setVisibility(View.GONE);
        }

        // Fuel pricing uses country and site enablement instead of a permission code: the country
        // code comes from the stored site details, and the row shows only if both checks pass and
        // the device is online.
        if (permissionManager.isCountryEnabled(AppState.loadSiteDetails(this).getCountryCode())
                && permissionManager.isSiteEnabled(siteRights)) {
            if (AppState.isOnline) {
                fuelPricingLayout.setVisibility(View.VISIBLE);
                fuelPricingSeparator.setVisibility(View.VISIBLE);
            } else {
                fuelPricingLayout.setVisibility(View.GONE);
                fuelPricingSeparator.setVisibility(View.GONE);
            }
        } else {
            fuelPricingLayout.setVisibility(View.GONE);
            fuelPricingSeparator.setVisibility(View.GONE);
        }

        // Code 2 controls two rows together, trading hours and site master data.
        if (permissionManager.isAllowed(2)
                && permissionManager.isAllowedFor(2, siteRights)) {
            if (AppState.isOnline) {
                tradingHoursLayout.setVisibility(View.VISIBLE);
                tradingHoursSeparator.setVisibility(View.VISIBLE);
                siteMasterDataLayout.setVisibility(View.VISIBLE);
                siteMasterDataSeparator.setVisibility(View.VISIBLE);
            } else {
                tradingHoursLayout.setVisibility(View.GONE);
                tradingHoursSeparator.setVisibility(View.GONE);
                siteMasterDataLayout.setVisibility(View.GONE);
                siteMasterDataSeparator.setVisibility(View.GONE);
            }
        } else {
            tradingHoursLayout.setVisibility(View.GONE);
            tradingHoursSeparator.setVisibility(View.GONE);
            siteMasterDataLayout.setVisibility(View.GONE);
            siteMasterDataSeparator.setVisibility(View.GONE);
        }

        // This block and the three after it follow one pattern for the pelraRio (8192), welleRel
        // (32768), diagnostic tool (131072) and notification (2097152) rows: shown only when
        // permitted and online.
        if (permissionManager.isAllowed(8192)
                && permissionManager.isAllowedFor(8192, siteRights)) {
            if (AppState.isOnline) {
                pelraRioLayout.setVisibility(View.VISIBLE);
                pelraRioSeparator.setVisibility(View.VISIBLE);
            } else {
                pelraRioLayout.setVisibility(View.GONE);
                pelraRioSeparator.setVisibility(View.GONE);
            }
        } else {
            pelraRioLayout.setVisibility(View.GONE);
            pelraRioSeparator.setVisibility(View.GONE);
        }

        if (permissionManager.isAllowed(32768)
                && permissionManager.isAllowedFor(32768, siteRights)) {
            if (AppState.isOnline) {
                welleRelLayout.setVisibility(View.VISIBLE);
                welleRelSeparator.setVisibility(View.VISIBLE);
            } else {
                welleRelLayout.setVisibility(View.GONE);
                welleRelSeparator.setVisibility(View.GONE);
            }
        } else {
            welleRelLayout.setVisibility(View.GONE);
            welleRelSeparator.setVisibility(View.GONE);
        }


        if (permissionManager.isAllowed(131072)
                && permissionManager.isAllowedFor(131072, siteRights)) {

            if (AppState.isOnline) {
                diagnosticToolLayout.setVisibility(View.VISIBLE);
                diagnosticToolSeparator.setVisibility(View.VISIBLE);
            } else {
                diagnosticToolLayout.setVisibility(View.GONE);
                diagnosticToolSeparator.setVisibility(View.GONE);
            }
        } else {
            diagnosticToolLayout.setVisibility(View.GONE);
            diagnosticToolSeparator.setVisibility(View.GONE);
        }

        // applyOnlineState hides the notification row in both states, so this block is the only
        // place here that brings it back.
        if (permissionManager.isAllowed(2097152)
                && permissionManager.isAllowedFor(2097152, siteRights)) {
            if (AppState.isOnline) {
                notificationLayout.setVisibility(View.VISIBLE);
                notificationSeparator.setVisibility(View.VISIBLE);
            } else {
                notificationLayout.setVisibility(View.GONE);
                notificationSeparator.setVisibility(View.GONE);
            }

        } else {
            notificationLayout.setVisibility(View.GONE);
            notificationSeparator.setVisibility(View.GONE);
        }
    }

    /**
     * With code 262144 the two competitor rows swap on connectivity: online shows competitor
     * master data, offline shows capture competitor prices. Without it the master data row is
     * hidden and capture depends on global codes 32 and 256 alone, with no site check.
     */
    private void applyCompetitorVisibility() {

        if (permissionManager.isAllowed(262144)
                && permissionManager.isAllowedFor(262144, siteRights)) {

            if (AppState.isOnline) {
                competitorMasterDataLayout.setVisibility(View.VISIBLE);
                competitorMasterDataSeparator.setVisibility(View.VISIBLE);
                captureCompetitorLayout.setVisibility(View.GONE);
                captureCompetitorSeparator.setVisibility(View.GONE);
            } else {
                competitorMasterDataLayout.setVisibility(View.GONE);
                competitorMasterDataSeparator.setVisibility(View.GONE);
                captureCompetitorLayout.setVisibility(View.VISIBLE);
                captureCompetitorSeparator.setVisibility(View.VISIBLE);

            }
        } else {
            competitorMasterDataLayout.setVisibility(View.GONE);
            competitorMasterDataSeparator.setVisibility(View.GONE);


            if (permissionManager.isAllowed(32)
                    && permissionManager.isAllowed(256)) {

                captureCompetitorLayout.setVisibility(View.VISIBLE);
                captureCompetitorSeparator.setVisibility(View.VISIBLE);

            } else {

                // When capture is not allowed the unsent prices row and its separator are hidden
                // as well.
                captureCompetitorLayout.setVisibility(View.GONE);
                captureCompetitorSeparator.setVisibility(View.GONE);
                unsentPricesLayout.setVisibility(View.GONE);
                unsentPricesSeparator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Scans the offer model's offers list for an entry whose bankId equals the current site id and
     * whose status is exactly "RETAIL"; a null list or no match gives false. Example: entries (S1,
     * RETAIL) and (S2, OTHER) give true for site S1 and false for S2.
     */
    private boolean hasRetailSite() {

        CustomerOfferModel model = CustomerOfferModel.getInstanceWithContext(getApplicationContext());
        List<FeedbackEntity> feedbacks = model.offers;
        if (feedbacks != null) {
            for (FeedbackEntity entity : feedbacks) {
                if (entity.bankId.equals(AppState.currentSite.getSiteId()) && entity.status.equals("RETAIL")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets baseline visibility from the given flag: feature rows become VISIBLE online and GONE
     * offline, while the feedback and notification rows are hidden in both cases. Callers follow
     * it with applyFeatureVisibility, which hides rows the permissions do not allow.
     */
    private void applyOnlineState(boolean onlineState) {
        // visibility starts as GONE and becomes VISIBLE only in the online branch, then is applied
        // to each feature row below.
        int visibility = View.GONE;

        if (onlineState) {
            unsentPricesLayout.setVisibility(View.GONE);
            unsentPricesSeparator.setVisibility(View.GONE);
            logoutLayout.setVisibility(View.GONE);
            visibility = View.VISIBLE;
        }

        fuelPricingLayout.setVisibility(visibility);
        fuelPricingSeparator.setVisibility(visibility);

        customerFeedbackLayout.setVisibility(View.GONE);
        customerFeedbackSeparator.setVisibility(View.GONE);

        notificationLayout.setVisibility(View.GONE);
        notificationSeparator.setVisibility(View.GONE);

        tradingHoursLayout.setVisibility(visibility);
        tradingHoursSeparator.setVisibility(visibility);
        siteMasterDataLayout.setVisibility(visibility);
        siteMasterDataSeparator.setVisibility(visibility);

        pelraRioLayout.setVisibility(visibility);
        pelraRioSeparator.setVisibility(visibility);

        welleRelLayout.setVisibility(visibility);
        welleRelSeparator.setVisibility(visibility);

        diagnosticToolLayout.setVisibility(visibility);
        diagnosticToolSeparator.setVisibility(visibility);

        // This part reads AppState.isOnline rather than the parameter; every caller in this class
        // passes AppState.isOnline, so the two agree. Offline it also greys the background, shows
        // logout and hides competitor master data.
        if (AppState.isOnline) {
            logoutLayout.setVisibility(View.GONE);
            findViewById(R.id.logout_separator).setVisibility(View.GONE);
            findViewById(R.id.Home_layout).setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            findViewById(R.id.Home_layout).setBackgroundColor(getResources().getColor(R.color.grey_EBEDEF));
            logoutLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.logout_separator).setVisibility(View.VISIBLE);
            competitorMasterDataLayout.setVisibility(View.GONE);
            competitorMasterDataSeparator.setVisibility(View.GONE);
        }

    }

    /**
     * Runs on the SiteActionTask worker thread for code 4: empties StockSubmitManager, submits for
     * the current site with the flag false and then true, and opens the stock and delivery
     * overview only if both calls return normally.
     */
    private void loadStockAndDelivery() {
        try {

            StockSubmitManager.getInstance().clear();
            StockSubmitManager.getInstance().submit(this, AppState.currentSite.getSiteId(), false);
            StockSubmitManager.getInstance().submit(this, AppState.currentSite.getSiteId(), true);
        } catch (ServiceException e) {
            e.printStackTrace();
            loadingDialog.dismiss();
            // Error title rule: the service's code as text, or an empty title when the code is
            // negative. Example: code 503 gives "503", code -1 gives "".
            String errorCode = "" + e.getErrorCode();
            if (e.getErrorCode() < 0) {
                errorCode = "";
            }
            AppUtils.showAlert(HomeScreenActivity.this, errorCode, e.getErrorMessage());
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            loadingDialog.dismiss();
            AppUtils.showAlert(HomeScreenActivity.this, getResources().getString(R.string.errorAlertTitle), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_0"));
            return;
        }
        Navigator.getInstance().openStockAndDeliveryOverview(this, AppState.siteIndex);

    }

    /**
     * Trading hours path (code 3): loads stock items, then the request, then the document when
     * exceptional opening hours are enabled, and opens trading hours on the UI thread. A failed
     * loadItems is only logged and the later steps still run; a failure in those steps shows an
     * alert and skips navigation.
     */
    private void syncSiteDataAndTanks() {
        try {
            try {
                StockManager.getInstance().loadItems(homeActivity, AppState.siteArray[AppState.siteIndex], AppState.siteArray[AppState.siteIndex].getSiteId());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {

                StockManager.getInstance().fetchRequest(homeActivity, AppState.siteArray[AppState.siteIndex], AppState.siteArray[AppState.siteIndex].getSiteId(), false, false);
                // fetchDocument runs only when showExceptionalOpeningHours is set in the site
                // details' culture settings.
                if (AppState.getSiteDetails().cultureSettings.showExceptionalOpeningHours) {
                    StockManager.getInstance().fetchDocument(homeActivity, AppState.siteArray[AppState.siteIndex], AppState.siteArray[AppState.siteIndex].getSiteId(), false, false);
                }
            } catch (ServiceException e) {
                e.printStackTrace();
                loadingDialog.dismiss();
                String errorCode = "" + e.getErrorCode();
                if (e.getErrorCode() < 0) {
                    errorCode = "";
                }
                AppUtils.showAlert(HomeScreenActivity.this, errorCode, e.getErrorMessage());
                return;
            } catch (SocketTimeoutException ex) {
                loadingDialog.dismiss();
                AppUtils.showAlert(HomeScreenActivity.this, LocalizationUtils.getOthersString(this, "communication_error"),
                        LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
                return;
            } catch (SSLPeerUnverifiedException ex) {
                loadingDialog.dismiss();
                AppUtils.showAlert(HomeScreenActivity.this, LocalizationUtils.getOthersString(this, "communication_error"),
                        LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
                return;
            } catch (Exception ex) {
                loadingDialog.dismiss();
                AppUtils.showAlert(HomeScreenActivity.this, getResources().getString(R.string.errorAlertTitle), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_0"));
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Navigator.getInstance().openSiteTradingHours(HomeScreenActivity.this, AppState.siteIndex, false);
            }
        });
    }

    /**
     * Site events path (code 5): one LoaderResult for the selected site loads site events and then
     * tanks, both with setFromCache(false), and is stored in SiteDataManager before the overview
     * opens. SiteDataManager is cleared before the first load.
     */
    private void syncSiteData() {
        LoaderResult sTask = new LoaderResult(homeActivity, AppState.siteArray[AppState.siteIndex].getSiteId());
        try {
            SiteDataManager.getInstance().clearInstance();
            sTask.setFromCache(false);
            sTask.requestType = SiteEventRequest.RequestType.REQ_SITE_EVENTS;
            sTask.load();
        } catch (SocketTimeoutException ex) {
            loadingDialog.dismiss();
            AppUtils.showAlert(HomeScreenActivity.this, LocalizationUtils.getOthersString(this, "communication_error"),
                    LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
            return;
        } catch (SSLPeerUnverifiedException ex) {
            loadingDialog.dismiss();
            ex.printStackTrace();
            AppUtils.showAlert(HomeScreenActivity.this, LocalizationUtils.getOthersString(this, "communication_error"),
                    LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
            return;
        } catch (ServiceException e) {
            loadingDialog.dismiss();

            String errorCode = "" + e.getErrorCode();
            if (e.getErrorCode() < 0) {
                errorCode = "";
            }
            e.printStackTrace();
            AppUtils.showAlert(HomeScreenActivity.this, errorCode, e.getErrorMessage());
            return;
        } catch (JSONException ex) {
            ex.printStackTrace();
            loadingDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
            loadingDialog.dismiss();
            AppUtils.showAlert(HomeScreenActivity.this, getResources().getString(R.string.errorAlertTitle), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_0"));
            return;
        }

        // The same LoaderResult is reused with its request type switched, and setFromCache(false)
        // is set again before this second load.
        sTask.setFromCache(false);
        sTask.requestType = SiteEventRequest.RequestType.REQ_GET_TANKS;
        try {
            sTask.load();
        } catch (SocketTimeoutException ex) {
            loadingDialog.dismiss();
            AppUtils.showAlert(HomeScreenActivity.this, LocalizationUtils.getOthersString(this, "communication_error"),
                    LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
            return;
        } catch (SSLPeerUnverifiedException ex) {
            loadingDialog.dismiss();
            ex.printStackTrace();
            AppUtils.showAlert(HomeScreenActivity.this, LocalizationUtils.getOthersString(this, "communication_error"),
                    LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
            return;
        } catch (ServiceException e) {
            loadingDialog.dismiss();
            String errorCode = "" + e.getErrorCode();
            if (e.getErrorCode() < 0) {
                errorCode = "";
            }
            e.printStackTrace();
            AppUtils.showAlert(HomeScreenActivity.this, errorCode, e.getErrorMessage());
            return;
        } catch (JSONException ex) {
            ex.printStackTrace();
            loadingDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
            loadingDialog.dismiss();
            AppUtils.showAlert(HomeScreenActivity.this, getResources().getString(R.string.errorAlertTitle), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_0"));
            return;
        }

        // Reached only if neither load returned early; the loader used for both requests is stored
        // through setConfig.
        SiteDataManager.getInstance().setConfig(sTask);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Navigator.getInstance().openWelleRelOverview(HomeScreenActivity.this, AppState.siteArray[AppState.siteIndex].getSiteId());
            }
        });
    }

    /**
     * Handles pending codes 1, 2 and 3 when online; offline it does nothing and pendingAction
     * keeps its value. On a first run it first attaches route tracks from SiteManager to each site
     * entry.
     */
    private void processPendingAction() throws ServiceException {

        if (AppState.isOnline) {

            if (AppState.isFirstRun) {

                ArrayList<RouteTrack> trackList = new ArrayList<RouteTrack>(AppManager.getInstance().getRouteTracks(homeActivity));

                trackList.toArray(new RouteTrack[trackList.size()]);
                // For each index i the same segments array is attached to siteArray[i] and
                // nearbySites[i], so nearbySites must have an entry at every index of siteArray.
                for (int i = 0; i < AppState.siteArray.length; i++) {
                    RouteTrack[] segments = SiteManager.getInstance().getSites(HomeScreenActivity.this, AppState.siteArray[i].getSiteId());

                    AppState.nearbySites[i].setAttachments(segments);
                    AppState.siteArray[i].setAttachments(segments);
                }
            }

            try {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Codes map to screens: 1 capture competitor prices, 3 competitor master data, 2 the
            // site list in mode 2. The code is cleared afterwards so a later call does not
            // navigate again.
            if (pendingAction == 1) {
                Navigator.getInstance().openCaptureCompetitorPrices(HomeScreenActivity.this, true);
            } else if (pendingAction == 3) {
                Navigator.getInstance().openCompetitorMasterDataOverview(HomeScreenActivity.this);
            } else if (pendingAction == 2) {
                Navigator.getInstance().openSitesList(HomeScreenActivity.this, 2);
            }
            pendingAction = 0;
        }

    }

    private void showUnsentPricesHint() {
        // Builds the hint from the days PageCacheManager reports as remaining since the stored
        // last login time. Example: with 5 days the text is the offline_notification_1 string,
        // then " 5 ", then the unsent_msg string.
        int remainingDays = PageCacheManager.getInstance(HomeScreenActivity.this).remainingDays(AppState.loadSiteDetails(this).getLastLoginTime());

        unsentPricesLayout.findViewById(R.id.unsentPricesDescHintId).setVisibility(View.VISIBLE);
        TextView descHint = (TextView) unsentPricesLayout.findViewById(R.id.unsentPricesDescHintId);
        descHint.setText(LocalizationUtils.getOthersString(HomeScreenActivity.this, "offline_notification_1") + " " + remainingDays + " "
                + LocalizationUtils.getOthersString(HomeScreenActivity.this, "unsent_msg"));
    }

    /**
     * Shows the offline panel with its localized title and text only when AppState.isOnline is
     * false, and hides it online. initViews, refreshHsseTip and onOnlineStateChanged call it so
     * the panel follows connectivity.
     */
    private void setupOfflinePanel() {
        LinearLayout offlineLayout = (LinearLayout) findViewById(R.id.offline_panel_layout);
        if (AppState.isOnline) {
            offlineLayout.setVisibility(View.GONE);
        } else {
            offlineLayout.setVisibility(View.VISIBLE);
            ViewFinder finder = new ViewFinder(this, this);
            TextView offlineTitle = finder.findTitleView(R.id.offline_msg_title_id);
            offlineTitle.setText(LocalizationUtils.getOthersString(HomeScreenActivity.this, "offline_alert"));
            TextView offlineDesc = finder.findTextView(R.id.offline_msg_id);
            offlineDesc.setText(LocalizationUtils.getOthersString(HomeScreenActivity.this, "offline_alert_2"));

        }
    }

    /**
     * Binds every row, sets its localized title and makes the activity its click listener;
     * onCreate and onResume both call it, so bindings and listeners are redone on each resume. It
     * also publishes the status bar to AppState.submissionStatusBar, which refreshStatus and
     * refreshContent use.
     */
    private void initViews() {
        homeActivity = this;
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        titleBar = (TitleBarLayout) findViewById(R.id.homeScreenHeader);
        titleBar.initLeftButton();
        titleBar.initRightButton();
        titleBar.initShareButton();
        titleBar.setTitleBarListener(this);

        String siteName = AppState.currentSite.getSiteName();
        // The share button starts disabled and a Timer re-enables it on the UI thread 6000 ms
        // later; each call to initViews starts another timer.
        titleBar.getShareButton().setEnabled(false);
        Timer buttonTimer = new Timer();
        buttonTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        titleBar.getShareButton().setEnabled(true);
                    }
                });

            }
        }, 6000);
        titleBar.headerText.setText(siteName.toUpperCase());
        ViewFinder finder = new ViewFinder(HomeScreenActivity.this, this);

        captureCompetitorLayout = (LinearLayout) findViewById(R.id.captureCompetitorPrices);
        captureCompetitorSeparator = (TextView) findViewById(R.id.captureCompetitorPricesSeparator);
        captureCompetitorLayout.setOnClickListener(this);
        TextView deliveriesTitle = finder.findTextView(R.id.captureCompetitorDescTitleId);
        deliveriesTitle.setText(LocalizationUtils.getOthersString(this, "capture_competitor_prices"));

        unsentPricesLayout = (LinearLayout) findViewById(R.id.unsentPricesUpdateId);
        unsentPricesSeparator = (TextView) findViewById(R.id.unsentPricesUpdateSeparator);
        unsentPricesLayout.setOnClickListener(this);
        TextView unsentPricesUpdateTitle = finder.findTextView(R.id.unsentPricesDescTitleId);
        unsentPricesUpdateTitle.setText(LocalizationUtils.getOthersString(this, "unsent_competitors_Title"));

        fuelPricingLayout = (LinearLayout) findViewById(R.id.fuelPricingId);
        fuelPricingSeparator = (TextView) findViewById(R.id.fuelPricingSeparator);
        fuelPricingLayout.setOnClickListener(this);
        TextView fuelPricingTitle = finder.findTextView(R.id.fuelPricingDesTitleId);
        fuelPricingTitle.setText(LocalizationUtils.getTranslatedString(this, "Menu", "fuel_pricing"));

        competitorMasterDataLayout = (LinearLayout) findViewById(R.id.competitorSiteMasterData);
        competitorMasterDataSeparator = (TextView) findViewById(R.id.competitorSiteMasterDataSeparator);
        competitorMasterDataLayout.setOnClickListener(this);
        TextView competitorSiteMasterDataTitle = finder.findTextView(R.id.compeSiteMasterDataDescTitleId);
        competitorSiteMasterDataTitle.setText(LocalizationUtils.getOthersString(HomeScreenActivity.this, "Competitors"));


        tradingHoursLayout = (LinearLayout) findViewById(R.id.tradingOpeningHoursLayoutId);
        tradingHoursSeparator = (TextView) findViewById(R.id.tradingOpeningHoursDataLayoutSeparator);
        tradingHoursLayout.setOnClickListener(this);
        TextView tradingOpeningHoursTitle = finder.findTextView(R.id.tradingOpeningHoursDescTitleId);
        tradingOpeningHoursTitle.setText(LocalizationUtils.getOthersString(this, "trh_title"));
        tradingHoursVerified = finder.findTextView(R.id.tradingOpeningHoursDataVerified);
        tradingHoursVerified.setText(LocalizationUtils.getOthersString(this, "user_verified_smd"));
        // The trading hours label starts red; updateTradingHoursVerified decides later whether it
        // shows, as updateSiteMasterVerified does for the site master data label below.
        tradingHoursVerified.setTextColor(getResources().getColor(R.color.red));

        siteMasterDataLayout = (LinearLayout) findViewById(R.id.siteMasterDataLayoutId);
        siteMasterDataSeparator = (TextView) findViewById(R.id.siteMasterDataLayoutSeparator);
        siteMasterDataLayout.setOnClickListener(this);
        TextView siteMasterDataTitle = finder.findTextView(R.id.siteMasterDescTitleId);
        siteMasterDataTitle.setText(LocalizationUtils.getTranslatedString(this, "Menu", "site_master_data"));
        siteMasterDataVerified = finder.findTextView(R.id.siteMasterDataVerified);
        siteMasterDataVerified.setText(LocalizationUtils.getOthersString(this, "user_verified_smd"));
        siteMasterDataVerified.setTextColor(getResources().getColor(R.color.red));

        pelraRioLayout = (LinearLayout) findViewById(R.id.pelraRioId);
        pelraRioSeparator = (TextView) findViewById(R.id.pelraRioSeparator);
        pelraRioLayout.setOnClickListener(this);
        TextView deliveryTitle = finder.findTextView(R.id.pelraRioDesTitleId);
        deliveryTitle.setText(LocalizationUtils.getOthersString(this, ConfigKeys.vmifeStockReadDeliver));

        welleRelLayout = (LinearLayout) findViewById(R.id.welleRelId);
        welleRelSeparator = (TextView) findViewById(R.id.welleRelSeparator);
        welleRelLayout.setOnClickListener(this);
        TextView welleRelTitle = finder.findTextView(R.id.welleRelDesTitleId);
        welleRelTitle.setText(LocalizationUtils.getOthersString(this, "vmife_site_event"));

        diagnosticToolLayout = (LinearLayout) findViewById(R.id.diagnosticToolId);
        diagnosticToolSeparator = (TextView) findViewById(R.id.diagnosticToolSeparator);
        diagnosticToolLayout.setOnClickListener(this);
        TextView diagnosticToolTitle = finder.findTextView(R.id.diagnosticToolTitleId);
        diagnosticToolTitle.setText(LocalizationUtils.getOthersString(this, "homePage_DiagnosticTools"));

        customerFeedbackLayout = (LinearLayout) findViewById(R.id.customerFeedbackLayoutId);
        customerFeedbackSeparator = (TextView) findViewById(R.id.customerFeedbackLayoutSeparator);
        customerFeedbackLayout.setOnClickListener(this);
        TextView customerFeedbackTitle = finder.findTextView(R.id.customerFeedbackDescTitleId);
        customerFeedbackTitle.setText(LocalizationUtils.getOthersString(this, "customer_feedback_title"));
        customerFeedbackVerified = finder.findTextView(R.id.customerFeedbackDataVerified);

        notificationLayout = (LinearLayout) findViewById(R.id.NotificationLayoutId);
        notificationSeparator = (TextView) findViewById(R.id.NotificationLayoutSeparator);
        notificationLayout.setOnClickListener(this);
        TextView olsMessages = finder.findTextView(R.id.NotificationDescTitleId);
        olsMessages.setText(LocalizationUtils.getOthersString(this, "homePage_StoredNotification"));

        logoutLayout = (LinearLayout) findViewById(R.id.logOutLayoutId);
        logoutLayout.setOnClickListener(this);
        TextView logout = finder.findTextView(R.id.logOutDesTitleId);
        logout.setText(LocalizationUtils.getOthersString(this, "settings_logout"));

        setupOfflinePanel();
        notificationEnter = (TextView) notificationLayout.findViewById(R.id.NotificationEnter);
        // The offer bank row is filled only if ShopHoursCache reports shop opening hours for the
        // stored country code; otherwise it is hidden and no offers are requested.
        boolean hasShopId =
                ShopHoursCache.getInstance(getApplicationContext()).showsShopOpeningHours(AppState.loadSiteDetails(this).getCountryCode());

        if (hasShopId) {
            offerBankLayout = (LinearLayout) findViewById(R.id.offerBankLayout);
            offerBankTitle = finder.findTextView(R.id.tetxViewOfferBankTitleId);
            offerBankVerified = finder.findTextView(R.id.textViewOfferBankDataVerified);
            offersProgressBar = ((ProgressBar) findViewById(R.id.progressBarOffers));
            offerBankPendingCount = (TextView) findViewById(R.id.textViewOfferBankPendingNotificationNumber);

            offerBankTitle.setText(LocalizationUtils.getOthersString(this, "site_offers"));
            // The offers flag is stored under the localized site_offers_locale text only when no
            // value exists yet, so the first value written stays: true here, false in the branch
            // below.
            if (!OfferPreferences.getInstance(this).hasKey(LocalizationUtils.getOthersString(this, "site_offers_locale"))) {
                OfferPreferences.getInstance(this).putFlag(LocalizationUtils.getOthersString(this, "site_offers_locale"), true);
            }
            // Needs the offer views bound just above; the request is sent again on every initViews
            // call.
            loadSiteOffers();
        } else {
            offerBankLayout = (LinearLayout) findViewById(R.id.offerBankLayout);
            offerBankLayout.setVisibility(View.GONE);
            if (!OfferPreferences.getInstance(this).hasKey(LocalizationUtils.getOthersString(this, "site_offers_locale"))) {
                OfferPreferences.getInstance(this).putFlag(LocalizationUtils.getOthersString(this, "site_offers_locale"), false);
            }
        }
    }

    /**
     * Loads the weekday and fuel type lookups through ResponseParser; runs at creation and again
     * when AppState.needsReload is set.
     */
    private void initAnalytics() {
        ResponseParser.loadWeekDays(this);
        ResponseParser.loadFuelTypes(this);
    }

    /**
     * Called from worker threads. When online and AppState.dataLoaded is false it clears stored
     * feedback, resets the offer model and retrieves it with requestFlag 0, then posts the
     * feedback badge update to the UI thread and marks the data loaded. Afterwards a pending code
     * 4 triggers reloadSiteSelection, and pendingAction is cleared in every case that returns
     * normally.
     */
    private void syncOfflineData() throws IOException, JSONException, ServiceException {
        if (AppState.isOnline && !AppState.dataLoaded) {

            FeedbackDao dao = new FeedbackDao(homeActivity);
            dao.deleteAll();
            CustomerOfferModel.getInstance().reset();
            CustomerOfferModel model = CustomerOfferModel.getInstanceWithContext(HomeScreenActivity.this);
            model.requestFlag = 0;
            model.retrieve();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    feedbackRefreshed = false;
                    // The badge refresh runs once per sync: syncStarted is set before it runs and
                    // is reset only when the device goes online. With notificationTotal at 0 the
                    // feedback label is hidden instead.
                    if (!AppState.syncStarted && AppState.notificationTotal > 0) {
                        AppState.syncStarted = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshFeedbackCount();
                            }
                        });
                    } else if (AppState.notificationTotal == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                customerFeedbackVerified.setVisibility(View.GONE);
                            }
                        });

                    }


                }
            });
            // Set on the worker thread right after posting, so the posted UI work may run after
            // it; an exception from retrieve skips this line and leaves the flag false.
            AppState.dataLoaded = true;
        }

        // Code 4 comes from a feedback tap; the lookup key is set to the current site before
        // reloadSiteSelection reads it.
        if (pendingAction == 4) {

            CustomerOfferModel.getInstanceWithContext(homeActivity).lookupKey = AppState.currentSite.getSiteId();
            reloadSiteSelection();
        }
        pendingAction = 0;

    }

    /**
     * Updates the feedback badge from AppState.feedbackCount once per reset of feedbackRefreshed.
     * A count of 0 gets the plain background and hides the label; any other count gets red and
     * shows the label only if hasFeedbackNotification is true. Example: count 3 with a matching
     * RETAIL entry shows "3" on red with Feedback_Notification_MSG.
     */
    private void refreshFeedbackCount() {
        TextView feedbackNotification = ((TextView) customerFeedbackLayout.findViewById(R.id.customerFeedbackEnter));
        if (!feedbackRefreshed) {

            int feedbackCount = AppState.feedbackCount;
            feedbackNotification.setText(feedbackCount + "");
            if (feedbackCount == 0) {
                feedbackNotification.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corner));
            } else {
                feedbackNotification.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_rounded_corner));
            }
            if (AppState.feedbackCount == 0) {
                customerFeedbackVerified.setVisibility(View.GONE);
            } else {
                boolean notificationFound = hasFeedbackNotification();

                if (notificationFound) {
                    customerFeedbackVerified.setVisibility(View.VISIBLE);
                    customerFeedbackVerified.setText(LocalizationUtils.getOthersString(homeActivity, "Feedback_Notification_MSG"));
                }
                feedbackNotification.setText(AppState.feedbackCount + "");
            }
        }
        // Set even when the update was skipped, so later calls stay no-ops until another path
        // clears it.
        feedbackRefreshed = true;
    }

    /**
     * With a message index, unread messages for the current site show their count on red,
     * otherwise the site's total count on the plain background. The spinner is hidden and the
     * badge shown even when the index is null, leaving the badge text as it was.
     */
    private void refreshNotificationCount() {

        if (AppState.messageIndex != null) {
            if (AppState.messageIndex.hasUnread(AppState.currentSite.getSiteId())) {
                notificationEnter.setText(AppState.messageIndex.countUnread(AppState.currentSite.getSiteId()) + "");
                notificationEnter.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_rounded_corner));
            } else {
                notificationEnter.setText(AppState.messageIndex.countFor(AppState.currentSite.getSiteId()) + "");
                notificationEnter.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corner));
            }
        }
        ProgressBar featureProgressBar = (ProgressBar) notificationLayout.findViewById(R.id.NotificationprogressBar);
        featureProgressBar.setVisibility(View.GONE);
        notificationEnter.setVisibility(View.VISIBLE);

    }

    /**
     * Requests the current site's offers asynchronously, passing the localized site_offers_locale
     * text as the locale; the callbacks update the offer bank row. Only a 200 response that parses
     * keeps the row clickable, with the pending count on red; failures and other statuses show a
     * message and a 0 count and remove the click listener.
     */
    private void loadSiteOffers() {

        try {
            ApiClient.getInstance().getService()
                    .getOffers(LocalizationUtils.getOthersString(this, "site_offers_locale"),
                            AppState.currentSite.getSiteId())
                    .enqueue(new ApiCallback() {
                @Override
                public void onFailure(ApiCall call, Throwable t) {
                    offersProgressBar.setVisibility(View.INVISIBLE);
                    offerBankPendingCount.setVisibility(View.VISIBLE);
                    offerBankLayout.setOnClickListener(null);
                    offerBankPendingCount.setText("0");
                    offerBankVerified.setText(LocalizationUtils.getOthersString(HomeScreenActivity.this, "site_no_offers"));
                    offerBankVerified.setTextColor(getResources().getColor(R.color.disabledEditTextGreyStock));
                    offerBankPendingCount.setBackground(getResources().getDrawable(R.drawable.rounded_corner));
                }

                @Override
                public void onResponse(ApiCall call, ApiResponse response) {

                    if (response.getCode() == 200) {

                        offersProgressBar.setVisibility(View.INVISIBLE);
                        offerBankPendingCount.setVisibility(View.VISIBLE);
                        try {
                            // The parsed offers are stored in OffersManager under the site id
                            // before the pending count is read back from it, so the count reflects
                            // what was just stored.
                            OffersManager.getInstance().setSiteOffers(AppState.currentSite.getSiteId(), OfferResult.parse(response.getBody()));
                            offerBankLayout.setOnClickListener(HomeScreenActivity.this);
                            offerBankPendingCount.setText("" + OffersManager.getInstance().getPendingOffers(AppState.currentSite.getSiteId()).size());
                            offerBankVerified.setText(LocalizationUtils.getOthersString(HomeScreenActivity.this, "pending_offers"));
                            offerBankPendingCount.setBackground(getResources().getDrawable(R.drawable.red_rounded_corner));
                        } catch (Exception e) {
                            // No pending offers (OffersException: the message is the text key) or an unreadable answer.
                            offerBankPendingCount.setText("0");
                            offerBankVerified.setText(LocalizationUtils.getOthersString(HomeScreenActivity.this, e.getMessage()));
                            offerBankPendingCount.setBackground(getResources().getDrawable(R.drawable.rounded_corner));
                        }
                    } else {
                        // Any status other than 200 gets the generic offers_something_went_wrong
                        // text.
                        offersProgressBar.setVisibility(View.INVISIBLE);
                        offerBankPendingCount.setVisibility(View.VISIBLE);
                        offerBankLayout.setOnClickListener(null);
                        offerBankPendingCount.setText("0");
                        offerBankVerified.setText(LocalizationUtils.getOthersString(HomeScreenActivity.this, "offers_something_went_wrong"));
                        offerBankVerified.setTextColor(getResources().getColor(R.color.disabledEditTextGreyStock));
                        offerBankPendingCount.setBackground(getResources().getDrawable(R.drawable.rounded_corner));
                    }
                }
            });
        } catch (Exception e) {
            // An exception while building or enqueuing the call lands here; its message is looked
            // up as a localization key, as in the parse failure above.
            offerBankVerified.setText(LocalizationUtils.getOthersString(this, e.getMessage()));
            offerBankVerified.setTextColor(getResources().getColor(R.color.disabledEditTextGreyStock));
            offerBankPendingCount.setBackground((getResources().getDrawable(R.drawable.rounded_corner)));
            offerBankLayout.setOnClickListener(null);
        }
    }

    /**
     * Shows the offer bank row only online; both branches of initViews bind offerBankLayout, so it
     * is set once initViews has run.
     */
    private void setOfferBankVisible(boolean online) {

        if (online) {
            offerBankLayout.setVisibility(View.VISIBLE);
        } else {
            offerBankLayout.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the offer model's bankSummaries map exists and has the current site id as a
     * key, and hasRetailSite finds a RETAIL entry for that site. hasRetailSite is evaluated first,
     * even when the map is null.
     */
    private boolean hasFeedbackNotification() {

        CustomerOfferModel model = CustomerOfferModel.getInstanceWithContext(getApplicationContext());
        boolean retailSite = hasRetailSite();
        LinkedHashMap summaries = model.bankSummaries;
        boolean notificationFound = summaries != null
                && summaries.keySet()
                .contains(AppState.currentSite.getSiteId()) && retailSite;
        return notificationFound;
    }

    /**
     * When a feedback notification exists, shows the Feedback_Notification_MSG alert 1000 ms later
     * on the main looper. homeActivity is copied into a final local so the delayed runnable can
     * reference it.
     */
    private void showFeedbackReminder() {
        boolean notificationFound = hasFeedbackNotification();

        if (notificationFound) {
            final HomeScreenActivity home1 = HomeScreenActivity.this.homeActivity;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    AppUtils.showAlert(home1, "", LocalizationUtils.getOthersString(home1, "Feedback_Notification_MSG"));
                }
            }, 1000);
        }
    }

    /**
     * Retrieves the offer model again with periodType 0, initialized false and requestFlag 2, then
     * on the UI thread dismisses the dialog and opens service level 1 for the model's lookupKey.
     * Callers run it on worker threads and set lookupKey first. Each failure closes the dialog,
     * shows an alert and skips navigation.
     */
    protected void reloadSiteSelection() {

        CustomerOfferModel model = CustomerOfferModel.getInstanceWithContext(HomeScreenActivity.this);
        model.periodType = 0;
        model.initialized = false;
        model.requestFlag = 2;
        try {
            model.retrieve();
        } catch (SocketTimeoutException ex) {
            loadingDialog.dismiss();
            AppUtils.showAlert(HomeScreenActivity.this, LocalizationUtils.getOthersString(HomeScreenActivity.this, "communication_error"),
                    LocalizationUtils.getTranslatedString(HomeScreenActivity.this, "ERRORS", "ERROR_112"));
            return;

        }
        catch (ServiceException e) {
            // Unlike the other paths, the ServiceException title here is the raw code, negative
            // values included.
            loadingDialog.dismiss();
            AppUtils.showAlert(HomeScreenActivity.this, "" + e.getErrorCode(), e.getErrorMessage());
            return;
        } catch (SSLPeerUnverifiedException ex) {
            loadingDialog.dismiss();
            AppUtils.showAlert(HomeScreenActivity.this, LocalizationUtils.getOthersString(HomeScreenActivity.this, "communication_error"),
                    LocalizationUtils.getTranslatedString(HomeScreenActivity.this, "ERRORS", "ERROR_112"));
            return;
        }

        catch (Exception e) {
            e.printStackTrace();
            loadingDialog.dismiss();
            AppUtils.showError(e, HomeScreenActivity.this, true);
            return;
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loadingDialog.dismiss();

                Navigator.getInstance().openServiceLevel1(homeActivity, CustomerOfferModel.getInstanceWithContext(homeActivity).lookupKey);
            }

        });

    }

    /**
     * Fuel pricing path (code 2). It resets DataManager and ActivityTransitions, and only when
     * AppState.isFirstRun is set does it load the selected site and open fuel pricing; otherwise
     * it returns with nothing loaded and SiteActionTask closes the dialog.
     */
    public void loadSelectedSiteDetails() throws ApiException, IOException, JSONException {
        DataManager.getInstance(HomeScreenActivity.this).reset();
        ActivityTransitions.getInstance(this).clear();
        if (AppState.isFirstRun) {
            String siteKey = AppState.siteArray[AppState.siteIndex].getSiteId();
            // The selected site record goes into the site data for its id, and DataManager's
            // siteId is then read back from that record.
            DataManager.getOrCreateSiteData(this, siteKey).siteRecord = AppState.siteArray[AppState.siteIndex];
            DataManager.getInstance(this).siteId = DataManager.getInstance(this).siteRecord.getSiteId();

            // The competitor sites are read from the local database; online they are first loaded
            // into it (as processPendingAction does), so a fresh login finds them too.
            AppManager.getInstance().getRouteTracks(HomeScreenActivity.this);
            RouteTrack[] segments = SiteManager.getInstance().getSites(HomeScreenActivity.this,
                    AppState.siteArray[AppState.siteIndex].getSiteId());

            DataManager.getOrCreateSiteData(this, siteKey).siteRecord.setAttachments(segments);
            try {
                // competitorId becomes the title of the first segment whose title is not empty.
                // Example: titles "", "C7", "C9" give "C7"; if every title is empty the field is
                // not set here.
                for (int i = 0; i < segments.length; i++) {
                    if (!StringUtils.isEmpty(segments[i].getTitle())) {
                        DataManager.getInstance(this).competitorId = segments[i].getTitle();
                        break;
                    }
                }

                ActivityTransitions.getInstance(this, DataManager.getInstance(this).competitorId, siteKey).load();
                DataManager.getInstance(this).loadSite();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Navigator.getInstance().openFuelPricing(HomeScreenActivity.this, AppState.siteIndex, false);
                    }
                });

            } catch (SocketTimeoutException ex) {
                loadingDialog.dismiss();
                AppUtils.showAlert(HomeScreenActivity.this, LocalizationUtils.getOthersString(HomeScreenActivity.this, "communication_error"),
                        LocalizationUtils.getTranslatedString(HomeScreenActivity.this, "ERRORS", "ERROR_112"));
                return;
            } catch (SSLPeerUnverifiedException ex) {
                loadingDialog.dismiss();
                AppUtils.showAlert(HomeScreenActivity.this, LocalizationUtils.getOthersString(HomeScreenActivity.this, "communication_error"),
                        LocalizationUtils.getTranslatedString(HomeScreenActivity.this, "ERRORS", "ERROR_112"));
                return;
            } catch (ServiceException e) {
                loadingDialog.dismiss();
                String errorCode = "" + e.getErrorCode();
                if (e.getErrorCode() < 0) {
                    errorCode = "";
                }
                AppUtils.showAlert(HomeScreenActivity.this, errorCode, e.getErrorMessage());
                return;
            } catch (ApiException e) {
                loadingDialog.dismiss();
                AppUtils.showError(e, this, false);
                return;
            } catch (Exception ex) {
                // Other exceptions go back to SiteActionTask, which shows the generic error alert.
                throw ex;
            }
        }


    }

    /**
     * Site master data path (code 1): makes the selected site current in AppContext, loads it by
     * id, closes the dialog and opens master data on the UI thread. Network and service errors
     * show an alert and return before navigation.
     */
    public void loadSiteDetails() {

        try {
            AppContext.getInstance().setSite(AppState.siteArray[AppState.siteIndex]);
            AppContext.getInstance().loadSite(this, AppContext.getInstance().getSite().getSiteId());
        } catch (SocketTimeoutException ex) {
            loadingDialog.dismiss();
            AppUtils.showAlert(HomeScreenActivity.this, LocalizationUtils.getOthersString(HomeScreenActivity.this, "communication_error"),
                    LocalizationUtils.getTranslatedString(HomeScreenActivity.this, "ERRORS", "ERROR_112"));
            return;
        } catch (SSLPeerUnverifiedException ex) {
            loadingDialog.dismiss();
            AppUtils.showAlert(HomeScreenActivity.this, LocalizationUtils.getOthersString(HomeScreenActivity.this, "communication_error"),
                    LocalizationUtils.getTranslatedString(HomeScreenActivity.this, "ERRORS", "ERROR_112"));
            return;
        } catch (ServiceException e) {
            loadingDialog.dismiss();
            String errorCode = "" + e.getErrorCode();
            if (e.getErrorCode() < 0) {
                errorCode = "";
            }
            AppUtils.showAlert(HomeScreenActivity.this, errorCode, e.getErrorMessage());
            return;
        } catch (ApiException e) {
            loadingDialog.dismiss();
            AppUtils.showError(e, this, false);
            return;
        } catch (Exception ex) {
            // Rethrown as is; all checked types are caught above, so only unchecked exceptions can
            // reach here, which is why the method declares no throws clause.
            throw ex;
        }

        try {
            loadingDialog.dismiss();
        } catch (Exception ex) {

        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Navigator.getInstance().openMasterData(HomeScreenActivity.this, AppState.siteIndex, false);
            }
        });

    }

    /**
     * The red site master data label is hidden when SiteRepository.deleteSite returns true for the
     * stored user name and current site id, and shown when it returns false.
     */
    void updateSiteMasterVerified() {

        boolean isSiteVerified = false;
        if (SiteRepository.getInstance().deleteSite(this, AppState.loadSiteDetails(this).getUsername(), AppState.currentSite.getSiteId())) {
            isSiteVerified = true;
        } else {
            isSiteVerified = false;
        }
        if (isSiteVerified) {
            siteMasterDataVerified.setVisibility(View.GONE);
        } else {
            siteMasterDataVerified.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decides whether the HSSE tip shows. The alert flag wins and is cleared once shown.
     * Otherwise, if a tip is pending, the first call only stores the current time, and later calls
     * show the reminder once at least the configured number of whole days has passed, storing the
     * time again. The offline panel is refreshed at the end.
     */
    public void refreshHsseTip() {

        // tipLayout is bound here, so dismissTip needs this method to have run at least once.
        tipLayout = (TipLayout) findViewById(R.id.home_tipLayout);

        if (AppState.showHsseAlert) {
            String tip = LocalizationUtils.getOthersString(homeActivity, "hsse_title") + "\n" + LocalizationUtils.getOthersString(homeActivity,
                    "hompage_update_hsse_alert") + " " + LocalizationUtils.getOthersString(homeActivity, "hompage_update_hsse_alert_click");
            tipLayout.setText(tip);
            tipLayout.showTip();
            AppState.showHsseAlert = false;
        } else if (AppState.hsseTipPending) {
            long currentTimeInLong = PreferenceStore.getInstance().getHsseHomeDaysNow(this);

            // A stored time of 0 means none has been recorded yet.
            if (currentTimeInLong == 0) {
                PreferenceStore.getInstance().setHsseHomeDaysNow(this, AppState.getCurrentDate().getTime());
                dismissTip();
            } else {

                // Whole days since the stored time, truncated. Example: 3 days and 10 hours gives
                // 3, so a setting of "3" shows the tip and "4" dismisses it. The setting is read
                // with Integer.parseInt, which throws for non-numeric text.
                int diff = (int) ((AppState.getCurrentDate().getTime() - currentTimeInLong) / (1000 * 60 * 60 * 24));
                int days = Integer.parseInt(PreferenceStore.getInstance().getHssehomepageDays(this));
                if (diff >= days) {
                    String tip =
                            LocalizationUtils.getOthersString(this, "hsse_title") + "\n" + LocalizationUtils.getOthersString(this, "hompage_hsse_alert_1") + " " + days + " " + LocalizationUtils.getOthersString(this, "hompage_hsse_alert_2")
                                    + " " + LocalizationUtils.getOthersString(this, "hompage_hsse_alert_click");

                    tipLayout.setText(tip);
                    PreferenceStore.getInstance().setHsseHomeDaysNow(this, AppState.getCurrentDate().getTime());
                    tipLayout.showTip();
                } else {
                    dismissTip();
                }
            }
        } else if (!AppState.hsseTipPending || !AppState.showHsseAlert) {
            dismissTip();
        }

        setupOfflinePanel();
    }

    /**
     * Hides the trading hours label only when the current site has permission 2 and is marked
     * hidden; in every other case the label shows.
     */
    void updateTradingHoursVerified() {

        if (PermissionManager.getInstance(this).hasPermission(2, AppState.currentSite.getSiteId())
                && AppState.currentSite.isHidden()) {
            tradingHoursVerified.setVisibility(View.GONE);
        } else {
            tradingHoursVerified.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the tip and clears hsseTipPending, so refreshHsseTip stops checking the day count
     * until that flag is set again.
     */
    public void dismissTip() {
        tipLayout.hideTip();
        AppState.hsseTipPending = false;
    }

    /**
     * Full redraw: verified labels and feedback badge first, then baseline and permission
     * visibility, then the offline or online decoration with the unsent count. Unlike
     * refreshStatus it hides the unsent row offline when nothing is cached.
     */
    @Override
    public void refreshContent() {
        super.refreshContent();

        updateSiteMasterVerified();
        updateTradingHoursVerified();
        refreshFeedbackCount();
        // When AppState.isEnabled is false the feedback flag is cleared after the badge update
        // above, so the next refreshFeedbackCount redraws, and the notification badge is refreshed
        // now.
        if (!AppState.isEnabled) {
            feedbackRefreshed = false;
            refreshNotificationCount();
        }

        // Read once and used for both the status text and the unsent row. Example: offline with 2
        // cached pages the bar reads the offline message plus " (2)" and the row counter shows 2.
        int totalcount = PageCacheManager.getInstance(this).getPageCount();
        applyOnlineState(AppState.isOnline);
        applyFeatureVisibility();

        if (!AppState.isOnline) {
            AppState.submissionStatusBar.setVisibility(View.VISIBLE);
            findViewById(R.id.Home_layout).setBackgroundColor(getResources().getColor(R.color.grey_EBEDEF));
            logoutLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.logout_separator).setVisibility(View.VISIBLE);


            String message = LocalizationUtils.getOthersString(this, "unsent_status_offlineUnsentMessage");
            AppState.submissionStatusBar.setStatusTextView(message + " (" + totalcount + ")");
            if (totalcount > 0) {
                showUnsentPricesHint();
                unsentPricesLayout.setVisibility(View.VISIBLE);
                unsentPricesSeparator.setVisibility(View.VISIBLE);
                TextView counTextView = (TextView) unsentPricesLayout.findViewById(R.id.unsentPricesCounter);
                counTextView.setText("" + totalcount);
            } else {
                unsentPricesLayout.setVisibility(View.GONE);
                unsentPricesSeparator.setVisibility(View.GONE);
            }


        } else {
            logoutLayout.setVisibility(View.GONE);
            findViewById(R.id.logout_separator).setVisibility(View.GONE);
            findViewById(R.id.Home_layout).setBackgroundColor(getResources().getColor(R.color.white));
            if (totalcount > 0) {
                String message = LocalizationUtils.getOthersString(this, "unsent_status_onlineUnsentMessage");
                AppState.submissionStatusBar.setStatusTextView(message + " (" + totalcount + ")");
                AppState.submissionStatusBar.setVisibility(View.VISIBLE);
            } else {
                AppState.submissionStatusBar.setVisibility(View.GONE);
            }
        }


    }

    /**
     * Reacts to a connectivity change. Going online clears feedback and offer counters, resets the
     * offer model and reloads feedback data on a new thread; going offline shows logout, greys the
     * screen and reports the unsent page count. Both end with refreshStatus, which reapplies row
     * visibility.
     */
    @Override
    public void onOnlineStateChanged(boolean state) {
        super.onOnlineStateChanged(state);

        setupOfflinePanel();
        setOfferBankVisible(state);

        if (state) {
            findViewById(R.id.Home_layout).setBackgroundColor(getResources().getColor(R.color.white));
            logoutLayout.setVisibility(View.GONE);
            findViewById(R.id.logout_separator).setVisibility(View.GONE);
            // Messages are fetched only when MessageManager holds none; errors are only logged.
            if (MessageManager.getInstance().getMessages() == null) {
                try {
                    MessageManager.getInstance().fetchMessages(this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            unsentPricesLayout.setVisibility(View.GONE);
            unsentPricesSeparator.setVisibility(View.GONE);

            feedbackRefreshed = false;
            AppState.pendingCount = 0;
            AppState.notificationTotal = 0;
            CustomerOfferModel.getInstance().reset();
            // The thread resets dataLoaded and syncStarted so syncOfflineData reloads even if it
            // ran before. With permission 1048576 the pending action is cleared first, so a
            // waiting feedback tap does not navigate.
            new Thread() {
                @Override
                public void run() {

                    if (PermissionManager.getInstance(homeActivity).isAllowed(1048576)) {

                        pendingAction = 0;
                    }
                    try {
                        AppState.dataLoaded = false;
                        AppState.syncStarted = false;
                        syncOfflineData();
                    } catch (Exception e) {
                        // retryRequired makes the next feedback tap retry syncOfflineData;
                        // counters are zeroed and the badge redrawn on the UI thread.
                        AppState.retryRequired = true;
                        feedbackRefreshed = false;
                        AppState.pendingCount = 0;
                        AppState.notificationTotal = 0;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshFeedbackCount();
                                try {
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                    }
                                } catch (Exception ex) {

                                }
                            }
                        });
                        e.printStackTrace();
                    }
                }
            }.start();
            // Offer counters are zeroed on the UI thread while the worker thread is still running.
            AppState.offersPending = 0;
            AppState.offersCount = 0;
            CustomerOfferModel.getInstance().reset();
        } else {
            logoutLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.logout_separator).setVisibility(View.VISIBLE);
            findViewById(R.id.Home_layout).setBackgroundColor(getResources().getColor(R.color.grey_EBEDEF));
            int totalcount = PageCacheManager.getInstance(this).getPageCount();

            String message = LocalizationUtils.getOthersString(this, "unsent_status_offlineUnsentMessage");
            AppState.submissionStatusBar.setStatusTextView(message + " (" + totalcount + ")");
            AppState.submissionStatusBar.setVisibility(View.VISIBLE);

            if (totalcount > 0) {
                showUnsentPricesHint();
                unsentPricesLayout.setVisibility(View.VISIBLE);
                unsentPricesSeparator.setVisibility(View.VISIBLE);
                TextView counTextView = (TextView) unsentPricesLayout.findViewById(R.id.unsentPricesCounter);
                counTextView.setText("" + totalcount);
            }
        }
        refreshStatus();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes row taps. Rows that need data first (fuel pricing, master data, trading hours,
     * pelraRio, welleRel) open loadingDialog and start a SiteActionTask thread; the others
     * navigate directly or show a dialog.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // This check is a separate if, so the else-if chain below is still tested for the same
        // view; with distinct row ids only one branch acts.
        if (v.getId() == captureCompetitorLayout.getId()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Navigator.getInstance().openCaptureCompetitorPrices(HomeScreenActivity.this, true);
                }
            });

        }
        if (v.getId() == competitorMasterDataLayout.getId()) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Navigator.getInstance().openCompetitorMasterDataOverview(HomeScreenActivity.this);
                }
            });
        } else if (v.getId() == unsentPricesLayout.getId()) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Navigator.getInstance().openUnsentPrices(HomeScreenActivity.this);
                }
            });

        } else if (v.getId() == fuelPricingLayout.getId()) {
            // Code 2 loads the selected site for fuel pricing; codes 1 and 3 below serve master
            // data and trading hours.
            loadingDialog = ProgressDialog.show(homeActivity, "", LocalizationUtils.getTranslatedString(homeActivity, "login", "label_load"),
                    true);
            new Thread(new SiteActionTask(2)).start();
        } else if (v.getId() == siteMasterDataLayout.getId()) {
            loadingDialog = ProgressDialog.show(homeActivity, "", LocalizationUtils.getTranslatedString(homeActivity, "login", "label_load"),
                    true);
            new Thread(new SiteActionTask(1)).start();
        } else if (v.getId() == tradingHoursLayout.getId()) {
            loadingDialog = ProgressDialog.show(homeActivity, "", LocalizationUtils.getTranslatedString(homeActivity, "login", "label_load"),
                    true);
            new Thread(new SiteActionTask(3)).start();
        } else if (v.getId() == logoutLayout.getId()) {
            // Logout asks for confirmation; the supplied listener records the logout in
            // PreferenceStore, clears the login flag and StringUtils, then opens the login screen
            // with a fade transition and finishes this activity.
            AppUtils.showConfirmDialog(HomeScreenActivity.this, LocalizationUtils.getOthersString(HomeScreenActivity.this, "Confirm_Title"),
                    LocalizationUtils.getOthersString(homeActivity, "settings_logout_alert"),
                    LocalizationUtils.getOthersString(homeActivity, "No"), LocalizationUtils.getOthersString(homeActivity, "Yes"),
                    null,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            PreferenceStore.getInstance().setLoggedOut(true, homeActivity);
                            AppState.isLoggedIn = false;
                            StringUtils.reset();
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    Navigator.getInstance().openLogin(homeActivity, "Settings");
                                    overridePendingTransition(R.anim.fadein, R.anim.zoom_center_out);
                                    HomeScreenActivity.this.finish();
                                }
                            });

                        }
                    });

        } else if (v.getId() == customerFeedbackLayout.getId()) {
            // Feedback tap: pendingAction 4 marks the request. With data loaded and online, a
            // worker calls reloadSiteSelection at once; otherwise a worker retries syncOfflineData
            // when the last sync failed, and that sync handles code 4.
            pendingAction = 4;
            if (AppState.dataLoaded && AppState.isOnline) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        CustomerOfferModel.getInstanceWithContext(HomeScreenActivity.this).lookupKey = AppState.currentSite.getSiteId();
                        loadingDialog = ProgressDialog.show(HomeScreenActivity.this, "",
                                LocalizationUtils.getTranslatedString(HomeScreenActivity.this, "login", "label_load"), true);

                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                reloadSiteSelection();

                            }
                        }).start();
                    }

                });
            } else {
                loadingDialog = ProgressDialog.show(homeActivity, "", LocalizationUtils.getTranslatedString(homeActivity, "login", "label_load"),
                        true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        if (PermissionManager.getInstance(homeActivity).isAllowed(1048576)) {

                            try {
                                // retryRequired is cleared only after syncOfflineData returns
                                // normally.
                                if (AppState.retryRequired) {
                                    syncOfflineData();
                                    AppState.retryRequired = false;
                                }
                            } catch (ServiceException e) {
                                feedbackRefreshed = false;
                                AppState.pendingCount = 0;
                                AppState.notificationTotal = 0;
                                // Title rule here: a negative or empty code gives a null title.
                                // Example: code 401 gives "401", code -2 gives null.
                                String errorCode = "" + e.getErrorCode();
                                if (e.getErrorCode() < 0) {
                                    errorCode = null;
                                }
                                if (errorCode != null && errorCode.equals("")) {
                                    errorCode = null;
                                }
                                final String title = errorCode;
                                final String message = e.getErrorMessage();
                                homeActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshFeedbackCount();
                                        try {
                                            if (loadingDialog != null) {
                                                loadingDialog.dismiss();

                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        AppUtils.showAlert(homeActivity, title, message);

                                    }
                                });
                            } catch (Exception ex) {
                                feedbackRefreshed = false;
                                AppState.pendingCount = 0;
                                AppState.notificationTotal = 0;
                                ex.printStackTrace();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshFeedbackCount();
                                        try {
                                            if (loadingDialog != null) {
                                                loadingDialog.dismiss();
                                                // The generic alert sits inside the null check, so
                                                // it shows only when a dialog exists.
                                                AppUtils.showAlert(homeActivity, getResources().getString(R.string.errorAlertTitle),
                                                        LocalizationUtils.getTranslatedString(homeActivity, "ERRORS", "ERROR_0"));
                                            }
                                        } catch (Exception ez) {
                                            ez.printStackTrace();
                                        }


                                    }
                                });
                            }

                        }

                    }
                }).start();
            }
        } else if (v.getId() == pelraRioLayout.getId()) {
            loadingDialog = ProgressDialog.show(homeActivity, "", LocalizationUtils.getTranslatedString(homeActivity, "login", "label_load"),
                    true);
            new Thread(new SiteActionTask(4)).start();

        } else
            if (v.getId() == welleRelLayout.getId()) {
                loadingDialog = ProgressDialog.show(homeActivity, "", LocalizationUtils.getTranslatedString(homeActivity, "login", "label_load"),
                        true);
                new Thread(new SiteActionTask(5)).start();

            } else if (v.getId() == notificationLayout.getId()) {
                // Notifications open only when rich notifications are loaded and the device is
                // online; with no messages for the site the no_messages alert appears, with an
                // English fallback when the localized text is empty. Otherwise the tap only sets
                // pendingAction.
                pendingAction = 5;
                if (AppState.richNotificationLoaded && AppState.isOnline) {

                    if (AppState.messageIndex != null && AppState.messageIndex.getMessagesBySite().size() > 0) {
                        if (AppState.messageIndex.countFor(AppState.currentSite.getSiteId()) > 0) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Navigator.getInstance().openPushNotificationsList(HomeScreenActivity.this, 10);
                                }
                            });

                        } else {
                            String message = LocalizationUtils.getOthersString(homeActivity, "no_messages");

                            if (StringUtils.isEmpty(message)) {
                                message = "No messages Available!";
                            }
                            AppUtils.showAlert(homeActivity, LocalizationUtils.getTranslatedString(homeActivity, "Menu", "messages"), message);
                        }
                    } else {

                        String message = LocalizationUtils.getOthersString(homeActivity, "no_messages");
                        if (StringUtils.isEmpty(message)) {
                            message = "No messages Available!";
                        }
                        AppUtils.showAlert(homeActivity, LocalizationUtils.getTranslatedString(homeActivity, "Menu", "messages"), message);
                    }
                }
            } else if (v.getId() == diagnosticToolLayout.getId()) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Navigator.getInstance().openSitesList(HomeScreenActivity.this, 8);
                    }
                });
            } else if (v.getId() == findViewById(R.id.offerBankLayout).getId()) {
                // The offer bank row's id is read through findViewById; its click listener is set
                // only after offers load with status 200.
                Navigator.getInstance().openOfferBank(this, AppState.currentSite.getSiteId());
            }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Screens opened from here may re-sort nearbySites or leave siteIndex at -1 (MY SITES):
        // the rows read both in login order, at the site the header shows.
        AppState.nearbySites = AppState.siteArray;
        // The index follows the current site's position: with siteArray A, B, C and current site B
        // it becomes 1; if no id matches it keeps its old value.
        for (int i = 0; i < AppState.siteArray.length; i++) {
            if (AppState.siteArray[i].getSiteId().equals(AppState.currentSite.getSiteId())) AppState.siteIndex = i;
        }

        // Listener and status bar are registered again before refreshStatus, which reads the bar
        // from AppState.
        PageCacheManager.getInstance(this).setListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        refreshStatus();

    }

    /**
     * Rebinds views and labels, then applies flags left by other screens: needsReload runs a full
     * refresh and reloads lookups, needsRecreate replays the online state, and a stored logout
     * finishes the activity. Each flag is cleared once handled. The HSSE tip and notification
     * badge are refreshed last.
     */
    @Override
    protected void onResume() {
        super.onResume();

        initViews();
        updateTradingHoursVerified();
        updateSiteMasterVerified();
        if (AppState.needsReload) {
            refreshContent();
            initAnalytics();
            AppState.needsReload = false;
        }

        PageCacheManager.getInstance(this).setListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        // The resend listener is attached only when the status bar view was found.
        if (AppState.submissionStatusBar != null) {
            AppState.submissionStatusBar.attachResendListener(this);
        }

        if (AppState.needsRecreate) {
            onOnlineStateChanged(AppState.isOnline);
            AppState.needsRecreate = false;
        }
        if (PreferenceStore.getInstance()
                .isLoggedOut(this)) {
            // finish is requested, but the rest of onResume still runs.
            HomeScreenActivity.this.finish();
        }

        refreshHsseTip();
        refreshNotificationCount();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    /**
     * Runnable entry point; the activity also passes itself to PageCacheManager.setListener. It
     * handles only pending codes 1, 2 and 3 through processPendingAction. A ServiceException
     * closes the dialog and shows its message with a null title for negative or empty codes; any
     * other failure shows the generic alert only if a dialog exists.
     */
    @Override
    public void run() {
        if (pendingAction == 1 || pendingAction == 2 || pendingAction == 3) {
            try {
                processPendingAction();
            } catch (ServiceException e) {
                try {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception ex) {

                }
                String errorCode = "" + e.getErrorCode();
                if (e.getErrorCode() < 0) {
                    errorCode = null;
                }
                if (errorCode != null && errorCode.equals("")) {
                    errorCode = null;
                }
                final String title = errorCode;
                final String message = e.getErrorMessage();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showAlert(homeActivity, title, message);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        AppUtils.showAlert(HomeScreenActivity.this, getResources().getString(R.string.errorAlertTitle),
                                LocalizationUtils.getTranslatedString(HomeScreenActivity.this, "ERRORS", "ERROR_0"));
                    }
                } catch (Exception ez) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
