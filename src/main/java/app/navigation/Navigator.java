/*
 * Central screen-to-screen navigation for the app. Most methods build an explicit Intent for one
 * target activity and attach the extras that screen reads. They then start it from the caller's
 * Activity, either plainly or for a result with a fixed request code, and choose an enter and exit
 * animation with overridePendingTransition right after the start call, since that override applies
 * to the transition just requested. A lazily created singleton serves the instance methods and
 * holds an optional SessionData reference, while a few methods are static and need no instance.
 * The home, site-centric home, splash and help routes also write shared flags in AppState or
 * PreferenceStore before starting, so callers rely on those side effects as well as on the screen
 * change.
 */
package app.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.core.AppState;
import app.core.Constants;
import app.core.Logger2;
import app.config.PreferenceStore;

import com.cynovia.engine.offerbank.ui.activity.OfferBankActivity;
import com.cynovia.engine.offerbank.ui.activity.OffersDetailsActivity;
import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.OfflinePushNotificationDialog;
import com.cynovia.sitibv.retailsitemanagers.ui.RenewTokenPopUPActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.captureCompetitors.CaptureCompetitorPricesActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.captureCompetitors.EditCompetitorActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.captureCompetitors.UnsentPricesActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.CmdAddCoordinatesActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.CmdAddLocationActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.CmdAddRankingActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.CmdChangeRequestActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.CompetitorMasterDataLocationActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.CompetitorMasterDataOverview;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.CompetitorSiteMasterDataList;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.EditCmdRankingActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.EditSiteInformationActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.NewSiteInformationActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.overview.CmdOverview;
import com.cynovia.sitibv.retailsitemanagers.ui.customerFeedback.activities.CustomerFeedbackSubmitComment;
import com.cynovia.sitibv.retailsitemanagers.ui.customerFeedback.activities.FeedbackDetails;
import com.cynovia.sitibv.retailsitemanagers.ui.customerFeedback.activities.ServiceLevel1Activity;
import com.cynovia.sitibv.retailsitemanagers.ui.customerFeedback.activities.sl2.ServiceLevel2Activity;
import com.cynovia.sitibv.retailsitemanagers.ui.customerFeedback.activities.sl2.ServiceLevel2AllSitesActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.diagnosticTool.DiagnosticToolTypesActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.diagnosticTool.QuestionsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.diagnosticTool.touchPoints.TouchPointsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities.CompetitorHistoryActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities.FuelPricingActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities.PumpPriceVolumeActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities.PumpPriceVolumeHistoryActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities.RecommendedPriceHistoryActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.helpAndSupport.HelpAndSupportActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.homeScreen.HomeScreenActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.login.LoginActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.login.ResetPassword;
import com.cynovia.sitibv.retailsitemanagers.ui.login.SplashScreenActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.ChangeRequestDetailsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.MasterDataActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.SitesListActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.facilities.FacilitiesEditActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.facilities.FacilitiesEditDetailsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.fuelsAvailable.FuelsAvailableEditActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.location.CoordinatesEditMode;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.location.LocationActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.tradingHours.OpeningHoursActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.tradingHours.OpeningHoursEditActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.messages.activities.MessageDetailsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.messages.activities.MessagesListActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.notifications.activities.PushDetailsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.notifications.activities.PushNotificationsList;
import com.cynovia.sitibv.retailsitemanagers.ui.settings.SelectLanguageSettingsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.settings.SettingsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.settings.notoificationPref.DelieveryNotificationPreferncesActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.settings.notoificationPref.DigitalOffersNotificationPreferenceActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.settings.notoificationPref.FuelPricesNotificationPreferncesActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.settings.notoificationPref.MainNotificationPreferencesActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.settings.permissions.PermissionsDetailsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.settings.permissions.PermissionsListActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.tradingHours.ExceptionalHoursEditActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.tradingHours.SiteTradingHours;
import com.cynovia.sitibv.retailsitemanagers.ui.tradingHours.TradingHourChangeRequestDetailsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.vmife.welleRel.activities.ExceptionalSalesActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.vmife.welleRel.activities.WelleRelOverview;
import com.cynovia.sitibv.retailsitemanagers.ui.vmife.welleRel.activities.StockOutActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.vmife.welleRel.activities.TankClosureActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.vmife.welleRel.activities.submissionLog.SubmissionLogDetails;
import com.cynovia.sitibv.retailsitemanagers.ui.vmife.welleRel.activities.submissionLog.SubmissionLogList;
import com.cynovia.sitibv.retailsitemanagers.ui.vmife.stockAndDelivery.activities.AddUnexpectedDeliveriesActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.vmife.stockAndDelivery.activities.EditStockReadingsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.vmife.stockAndDelivery.activities.EditStocksDelieveryActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.vmife.stockAndDelivery.activities.StockAndDeliveryOverview;
import com.cynovia.sitibv.sitecentric.ui.SiteCenticMoreOptionsActivity;
import com.cynovia.sitibv.sitecentric.ui.SiteCentricHomeActivity;

import app.transitions.ActivityTransitions;

import app.session.SessionData;

import java.util.ArrayList;

/**
 * One shared instance serves the whole app. The private constructor forces callers through
 * getInstance, except for the static open methods near the end, which are called on the class
 * itself.
 */
public class Navigator {

    /**
     * Null until the first getInstance call creates it. After that it is kept for the rest of the
     * process, so the session stored on it stays reachable from every caller.
     */
    private static Navigator instance;

    public static Navigator getInstance() {

        // First call creates the instance and every later call returns that same object. Any
        // SessionData set through setSession is therefore seen by all code that navigates through
        // getInstance.
        if (instance == null) {
            instance = new Navigator();
        }

        return instance;
    }

    /**
     * Optional session object held only for sharing between callers. It is null until setSession
     * runs, and getSession returns whatever was last stored, including null.
     */
    private SessionData session;

    /**
     * Private so no other class can create a second Navigator; getInstance is the only way in.
     */
    private Navigator() {
    }

    /**
     * Method to navigate edit Site Information screen
     */

    public void openEditSiteInformation(Activity activity) {

        // No extras are attached, so nothing about the current site reaches the edit screen
        // through this intent.
        Intent intent = new Intent(activity, EditSiteInformationActivity.class);
        activity.startActivity(intent);
        // push_left_in animates the new screen in and push_left_out moves the current one out.
        // This pair is the forward style used by most methods here; most of the rest use
        // zoom_center_in with fadeout.
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate Edit Stocks Delivery screen
     */

    public void openEditStocksDelivery(Activity activity, int selectedSiteIndex) {

        // The started screen's result returns to the caller's onActivityResult with request code
        // 7. openAddUnexpectedDeliveries uses the same 7, so a handler cannot tell those two
        // screens apart by code alone.
        Intent intent = new Intent(activity, EditStocksDelieveryActivity.class);
        // The site position travels as an int under shellSiteIndexKey. The history screens further
        // down put a String under this same key, so the type stored depends on which screen is
        // opened.
        intent.putExtra(Constants.shellSiteIndexKey, selectedSiteIndex);
        activity.startActivityForResult(intent, 7);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate Edit Stock Readings screen
     */

    public void openEditStockReadings(Activity activity, int selectedSiteIndex) {

        Intent intent = new Intent(activity, EditStockReadingsActivity.class);
        intent.putExtra(Constants.shellSiteIndexKey, selectedSiteIndex);
        // Request code 6 is used by no other method in this class, so the caller can identify this
        // screen's result by its code alone.
        activity.startActivityForResult(intent, 6);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate Add Unexpectyed  Delivery screen
     */

    public void openAddUnexpectedDeliveries(Activity activity, int selectedSiteIndex) {

        Intent intent = new Intent(activity, AddUnexpectedDeliveriesActivity.class);
        intent.putExtra(Constants.shellSiteIndexKey, selectedSiteIndex);
        // Shares request code 7 with openEditStocksDelivery; both results arrive in the caller
        // under that one code.
        activity.startActivityForResult(intent, 7);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate Stock and Delivery Overview  screen
     */

    public void openStockAndDeliveryOverview(Activity activity, int selectedSiteIndex) {

        Intent intent = new Intent(activity, StockAndDeliveryOverview.class);
        intent.putExtra(Constants.shellSiteIndexKey, selectedSiteIndex);
        // Unlike the two edit screens above, the overview is started without a request code, so no
        // result is delivered back to the caller.
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate Site Trading Hours screen
     */

    public void openSiteTradingHours(Activity activity, int selectedSiteIndex, boolean conflicts) {

        Intent intent = new Intent(activity, SiteTradingHours.class);
        intent.putExtra(Constants.shellSiteIndexKey, selectedSiteIndex);
        // hasConflict is a literal key, also written by openFuelPricing and openMasterData. The
        // string has to match what each target screen reads.
        intent.putExtra("hasConflict", conflicts);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }


    /**
     * Same extras and animation as openSiteTradingHours; only the target differs. The site index
     * goes under shellSiteIndexKey and the conflict flag under hasConflict.
     */
    public void openFuelPricing(Activity activity, int selectedSiteIndex, boolean conflicts) {

        Intent intent = new Intent(activity, FuelPricingActivity.class);
        intent.putExtra(Constants.shellSiteIndexKey, selectedSiteIndex);
        intent.putExtra("hasConflict", conflicts);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate  Opening Hours Edit screen
     */

    public void openOpeningHoursEdit(Activity activity, int selectedRowIndex) {

        Intent intent = new Intent(activity, OpeningHoursEditActivity.class);
        // The row index tells the edit screen which entry to change. Without the
        // isShopOpeningHours extra, this call differs from openShopOpeningHoursEdit only by that
        // missing flag.
        intent.putExtra(Constants.selectedRowKey, selectedRowIndex);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate  Opening Hours screen
     */

    public void openOpeningHours(Activity activity) {

        // Starts the same activity as openShopOpeningHours but without the isShopOpeningHours
        // extra, so the two calls differ only by that flag.
        Intent intent = new Intent(activity, OpeningHoursActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to display  Opening Hours list screen(shop Opening Hours)
     */

    public void openShopOpeningHours(Activity activity) {

        Intent intent = new Intent(activity, OpeningHoursActivity.class);
        // This boolean is the only thing separating the shop list from the one opened by
        // openOpeningHours, since both start OpeningHoursActivity.
        intent.putExtra("isShopOpeningHours", true);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate  Opening Hours Edit screen(Shop Opening Hours)
     */

    public void openShopOpeningHoursEdit(Activity activity, int selectedRowIndex) {

        Intent intent = new Intent(activity, OpeningHoursEditActivity.class);
        intent.putExtra(Constants.selectedRowKey, selectedRowIndex);
        // Added on top of the row index, so the same edit activity knows it is working on the shop
        // variant of the hours.
        intent.putExtra("isShopOpeningHours", true);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate Coordinates Edit Mode  screen
     */

    public void openCoordinatesEditMode(Activity activity) {

        // Plain forward open with no extras. Whatever the coordinates screen edits is not passed
        // in through this intent.
        Intent intent = new Intent(activity, CoordinatesEditMode.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate Competitor Site Master Data Location  screen
     */

    public void openCompetitorMasterDataLocation(Activity activity) {
        // Plain forward open with no extras attached.
        Intent intent = new Intent(activity, CompetitorMasterDataLocationActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate Location  screen
     */

    public void openLocation(Activity activity, String siteCode) {
        Intent intent = new Intent(activity, LocationActivity.class);
        // The site code is sent under titleKey rather than under a site key, so the location
        // screen receives it as its title value.
        intent.putExtra(Constants.titleKey, siteCode);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate Fuels Available Edit  screen
     */

    public void openFuelsAvailableEdit(Activity activity) {
        // Plain forward open with no extras attached.
        Intent intent = new Intent(activity, FuelsAvailableEditActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void openCompetitorSiteMasterDataList(Activity activity) {
        Intent intent = new Intent(activity, CompetitorSiteMasterDataList.class);
        // FLAG_ACTIVITY_CLEAR_TOP: if a CompetitorSiteMasterDataList is already in the task's back
        // stack, every activity above it is finished rather than a second list being stacked on
        // top. A chain of edit screens is therefore unwound when this is called from deep inside
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void openCompetitorHistory(Activity activity, String siteName, String siteKey) {
        Intent intent = new Intent(activity, CompetitorHistoryActivity.class);
        // Two strings go under shellSiteIndexKey and currencyKey, the same pair used by
        // openPumpPriceVolumeHistory and openRecommendedPriceHistory. Here they carry String
        // values, unlike the int that the site-index screens above store under shellSiteIndexKey.
        intent.putExtra(Constants.shellSiteIndexKey, siteName);
        intent.putExtra(Constants.currencyKey, siteKey);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void openPumpPriceVolumeHistory(Activity activity, String siteName, String siteKey) {
        // Same extra layout as openCompetitorHistory; only the target activity differs.
        Intent intent = new Intent(activity, PumpPriceVolumeHistoryActivity.class);
        intent.putExtra(Constants.shellSiteIndexKey, siteName);
        intent.putExtra(Constants.currencyKey, siteKey);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void openRecommendedPriceHistory(Activity activity, String siteName, String siteKey) {
        // Same extra layout as openCompetitorHistory; only the target activity differs.
        Intent intent = new Intent(activity, RecommendedPriceHistoryActivity.class);
        intent.putExtra(Constants.shellSiteIndexKey, siteName);
        intent.putExtra(Constants.currencyKey, siteKey);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void openCompetitorMasterDataOverview(Activity activity) {
        Intent intent = new Intent(activity, CompetitorMasterDataOverview.class);
        activity.startActivity(intent);
        // Uses zoom_center_in and fadeout instead of the forward push used by the other competitor
        // screens in this class.
        activity.overridePendingTransition(R.anim.zoom_center_in, R.anim.fadeout);
    }

    /**
     * Method to navigate Customer Feedback details screen
     */

    public void openFeedbackDetails(Activity activity, String sl1Name, String siteKey, String sl2Name, String FeedbackID) {
        Intent intent = new Intent(activity, FeedbackDetails.class);
        // The four strings use literal keys that openCustomerFeedbackSubmitComment also writes, so
        // both screens receive the site, both level names and the feedback id in the same form.
        intent.putExtra("selectedSiteKey", siteKey);
        intent.putExtra("sl1Name", sl1Name);
        intent.putExtra("sl2Name", sl2Name);
        intent.putExtra("feedbackID", FeedbackID);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate Submit Customer Comment details screen
     */

    public void openCustomerFeedbackSubmitComment(Activity activity, String sl1Name, String siteKey, String sl2Name, String FeedbackID, boolean responedFlag) {

        Intent intent = new Intent(activity, CustomerFeedbackSubmitComment.class);
        intent.putExtra("selectedSiteKey", siteKey);
        intent.putExtra("sl1Name", sl1Name);
        intent.putExtra("sl2Name", sl2Name);
        intent.putExtra("feedbackID", FeedbackID);
        // responedFlag is the one extra that openFeedbackDetails does not send; the remaining four
        // extras match that method key for key.
        intent.putExtra("responedFlag", responedFlag);
        // Request code 9 returns the comment screen's outcome to the caller's onActivityResult. No
        // other method in this class uses 9.
        activity.startActivityForResult(intent, 9);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate Reset Password screen
     */

    public void openResetPassword(Activity activity) {
        Intent intent = new Intent(activity, ResetPassword.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }


    public void openSitesList(Activity activity, int fromWhich) {
        Intent intent = new Intent(activity, SitesListActivity.class);
        // The int goes under the literal fromwhich key, which openOfflinePushNotificationDialog,
        // openEditCompetitor and openCmdAddCoordinates also use.
        intent.putExtra("fromwhich", fromWhich);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.zoom_center_in, R.anim.fadeout);
    }

    public void openSplashScreen(Activity activity) {
        // Marks the user as logged out in shared state before the restart, so anything that checks
        // AppState.isLoggedIn during the new launch sees false.
        AppState.isLoggedIn = false;
        Intent intent = new Intent(activity, SplashScreenActivity.class);
        // NEW_TASK combined with CLEAR_TASK finishes every activity in the current task and starts
        // the splash screen as the root of a fresh one, so Back cannot reach a screen from before.
        // No transition override follows this start.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    public void openMessagesList(Activity activity) {
        Intent intent = new Intent(activity, MessagesListActivity.class);
        // Request code 1 comes back to the caller when the messages list finishes.
        activity.startActivityForResult(intent, 1);
        activity.overridePendingTransition(R.anim.zoom_center_in, R.anim.fadeout);
    }

    public void openServiceLevel1(Activity activity, String siteID) {
        Intent intent = new Intent(activity, ServiceLevel1Activity.class);
        // siteID goes under the literal selectedSiteKey, the key shared by the feedback,
        // permissions, offer and site-event screens in this class.
        intent.putExtra("selectedSiteKey", siteID);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void openServiceLevel2(Activity activity, String sl1Name, String siteID, int selectType) {
        Intent intent = new Intent(activity, ServiceLevel2Activity.class);
        intent.putExtra("sl1Name", sl1Name);
        intent.putExtra("selectedSiteKey", siteID);
        // selectType is stored as an int under the literal key Status. openServiceLevel2AllSites
        // uses the same key but sends no site key, which is what separates the all-sites variant.
        intent.putExtra("Status", selectType);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void openServiceLevel2AllSites(Activity activity, String sl1Name, int selectType) {
        // Same sl1Name and Status extras as openServiceLevel2 but no selectedSiteKey, so no single
        // site is passed.
        Intent intent = new Intent(activity, ServiceLevel2AllSitesActivity.class);
        intent.putExtra("sl1Name", sl1Name);
        intent.putExtra("Status", selectType);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public SessionData getSession() {
        // Returns the last value given to setSession, or null if none was ever set.
        return session;
    }

    public void setSession(SessionData session) {
        // Replaces the stored session for every later getSession caller, since the Navigator is
        // shared.
        this.session = session;
    }

    public void openHomeScreen(Activity activity) {
        // Clears the logged-out marker in preferences before any branch runs, so the stored state
        // says logged in whichever home screen is opened.
        PreferenceStore.getInstance().setLoggedOut(false, activity);
        final Intent intent;
        // The target is chosen from the caller's simple class name. From LoginActivity the intent
        // goes to HomeScreenActivity with first launch and refresh set, portfolio view on, and tab
        // and position reset to 0. From SiteCentricHomeActivity only portfolio view is set. From
        // any other activity the site-centric home opens instead. Matching on the simple name
        // means a same-named class in another package also matches.
        if (activity.getClass().getSimpleName().equals(LoginActivity.class.getSimpleName())) {
            intent = new Intent(activity, HomeScreenActivity.class);
            AppState.isHomeFirstLaunch=true;
            AppState.isHomeRefreshNeeded=true;
            AppState.isPortfolioView=true;
            AppState.homeSelectedTab=0;
            AppState.homeSelectedPosition=0;
        } else if (activity.getClass().getSimpleName().equals("TermsandConditionsActivity")) {
            intent = new Intent(activity, HomeScreenActivity.class);
            AppState.isPortfolioView=true;
            AppState.isHomeFirstLaunch=true;
            AppState.isHomeRefreshNeeded=true;
            AppState.homeSelectedTab=0;
            AppState.homeSelectedPosition=0;
        } else if (activity.getClass().getSimpleName().equals(SiteCentricHomeActivity.class.getSimpleName())) {
            // Going from the site-centric home to the portfolio home sets only the portfolio flag.
            // First launch, refresh, tab and position keep whatever values they already had.
            intent = new Intent(activity, HomeScreenActivity.class);
            AppState.isPortfolioView=true;
        } else {
            // Fallback for every other caller: it opens the site-centric home, turns portfolio
            // view off and clears first launch, while leaving refresh, tab and position as they
            // were.
            intent = new Intent(activity, SiteCentricHomeActivity.class);
            // CLEAR_TOP finishes activities above an existing site-centric home in the back stack
            // instead of stacking another copy on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AppState.isPortfolioView=false;
            AppState.isHomeFirstLaunch=false;
        }

        activity.startActivity(intent);
        // Every branch shares the zoom animation, since all four paths end at one of the two home
        // screens.
        activity.overridePendingTransition(R.anim.zoom_center_in, R.anim.fadeout);
    }


    public void openSiteCentricHome(Activity activity) {
        // Unlike openHomeScreen, the target is always SiteCentricHomeActivity; the caller's class
        // only decides which AppState flags are written beforehand.
        PreferenceStore.getInstance().setLoggedOut(false, activity);
        final Intent intent = new Intent(activity, SiteCentricHomeActivity.class);
        // When the caller is the site-centric home itself, all five flags are reset as for a fresh
        // login: first launch and refresh on, portfolio view on, tab and position 0.
        if (activity.getClass().getSimpleName().equals(SiteCentricHomeActivity.class.getSimpleName())) {
            AppState.isHomeFirstLaunch=true;
            AppState.isHomeRefreshNeeded=true;
            AppState.isPortfolioView=true;
            AppState.homeSelectedTab=0;
            AppState.homeSelectedPosition=0;
        } else if (activity.getClass().getSimpleName().equals("TermsandConditionsActivity")) {
            AppState.isPortfolioView=true;
        } else {
            // Every other caller gets portfolio view and first launch cleared, with refresh, tab
            // and position left untouched.
            AppState.isPortfolioView=false;
            AppState.isHomeFirstLaunch=false;
        }
        // CLEAR_TOP is added after the branches, so it applies on every path and removes
        // activities above an existing site-centric home.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.zoom_center_in, R.anim.fadeout);
    }


    public void openLogin(Activity activity, String fromValue) {
        Intent intent = new Intent(activity, LoginActivity.class);
        // CLEAR_TOP finishes screens above an existing login in the back stack. fromValue is sent
        // under fromKey so the login screen receives the caller's marker string.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Constants.fromKey, fromValue);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.zoom_center_in, R.anim.fadeout);
    }

    public void openMessageDetails(Activity activity, int index) {
        Intent intent = new Intent(activity, MessageDetailsActivity.class);
        // The message index is an int under selectedMessageIndex. openPushDetails writes the same
        // key and uses the same request code 2.
        intent.putExtra("selectedMessageIndex", index);
        activity.startActivityForResult(intent, 2);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method used to navigate to fuel prices notification preferences activity
     */

    public void openFuelPricesNotificationPreferences(Activity activity) {
        Intent intent = new Intent(activity, FuelPricesNotificationPreferncesActivity.class);
        // Request code 3 is shared by all three notification-preference screens, so the caller's
        // result handler receives the same code whichever of them finished.
        activity.startActivityForResult(intent, 3);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method used to navigate to delivery notification preferences activity
     */

    public void openDelieveryNotificationPreferences(Activity activity) {
        Intent intent = new Intent(activity, DelieveryNotificationPreferncesActivity.class);
        // Same request code 3 as the other preference screens.
        activity.startActivityForResult(intent, 3);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }


    public void openMainNotificationPreferences(Activity activity) {
        Intent intent = new Intent(activity, MainNotificationPreferencesActivity.class);
        // Same request code 3 as the other preference screens.
        activity.startActivityForResult(intent, 3);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate Offline push notification dialog PopUP screen
     */

    public void openOfflinePushNotificationDialog(Activity activity, int fromwhich) {

        Intent intent = new Intent(activity, OfflinePushNotificationDialog.class);
        // The int goes under the literal fromwhich key and the dialog activity opens with the zoom
        // animation.
        intent.putExtra("fromwhich", fromwhich);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.zoom_center_in, R.anim.fadeout);
    }

    /**
     * Method to navigate Unsent prices activity
     */

    public void openUnsentPrices(Activity activity) {
        // Plain forward open with no extras attached.
        Intent intent = new Intent(activity, UnsentPricesActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate to Capture competitor prices screen
     */

    public void openCaptureCompetitorPrices(Activity activity, boolean sessionExpired) {

        Intent intent = new Intent(activity, CaptureCompetitorPricesActivity.class);
        activity.startActivity(intent);
        // ActivityTransitions is told a screen opened after the start call and before the
        // animation is chosen, so that notification happens on both animation paths.
        ActivityTransitions.getInstance(activity).onScreenOpened();
        // An expired session switches to zoom_center_in with fadeout; otherwise the usual forward
        // push is used.
        if (sessionExpired) {
            activity.overridePendingTransition(R.anim.zoom_center_in, R.anim.fadeout);
        } else {
            activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }

    }

    public void openEditCompetitor(Activity activity, int fromwhich) {
        Intent intent = new Intent(activity, EditCompetitorActivity.class);
        // The int goes under the literal fromwhich key, shared with several other screens in this
        // class.
        intent.putExtra("fromwhich", fromwhich);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate  help and support activity
     */

    public void openHelpAndSupport(Activity activity, String pageName) {

        Intent intent = new Intent(activity, HelpAndSupportActivity.class);
        intent.putExtra(Constants.pageKeyName, "");
        intent.putExtra(Constants.pageNameKey, pageName);
        // Help navigation state is reset on every call: the title list is replaced with a new
        // empty ArrayList and the level set to -1, so each help visit starts without the path of
        // an earlier one.
        AppState.helpTitles = new ArrayList<>();
        AppState.helpLevel = -1;
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.zoom_center_in, R.anim.fadeout);
    }

    /**
     * Method used to navigate to Edit permissions activity
     */

    public void openPermissionsDetails(Activity activity, boolean isFromUserDetails, String siteID, String siteCode) {
        Intent intent = new Intent(activity, PermissionsDetailsActivity.class);
        // Three values go under literal keys: the boolean under isUserKey, the site id under
        // selectedSiteKey and the site code under siteNameKey.
        intent.putExtra("isUserKey", isFromUserDetails);
        intent.putExtra("selectedSiteKey", siteID);
        intent.putExtra("siteNameKey", siteCode);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void openRenewTokenPopUp(Context context) {
        // Takes a Context rather than an Activity, so non-activity code can call it. Starting an
        // activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, and without an
        // Activity there is no overridePendingTransition to call.
        Intent intent = new Intent(context, RenewTokenPopUPActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Method used to navigate to Manage  permissions List activity
     */

    public void openPermissionsList(Activity activity) {

        Intent intent = new Intent(activity, PermissionsListActivity.class);
        // Plain forward open with no extras attached.
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void openSettings(Activity activity) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        // Opened with the zoom animation and no request code.
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.zoom_center_in, R.anim.fadeout);
    }

    public void openSelectLanguageSettings(Activity activity) {
        Intent intent = new Intent(activity, SelectLanguageSettingsActivity.class);
        // Request code 4 returns the language screen's result to the caller; no other method in
        // this class uses 4.
        activity.startActivityForResult(intent, 4);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }


    public void openPushNotificationsList(Activity activity, int msg) {
        // Starts the list with no extras and the zoom animation.
        Intent intent = new Intent(activity, PushNotificationsList.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.zoom_center_in, R.anim.fadeout);
    }

    /**
     * Method to navigate  Push Details  screen
     */
    public void openPushDetails(Activity activity, int pushindex) {

        Intent intent = new Intent(activity, PushDetailsActivity.class);
        // Same key and request code 2 as openMessageDetails.
        intent.putExtra("selectedMessageIndex", pushindex);
        activity.startActivityForResult(intent, 2);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }


    public void openRichPushDetails(Activity activity, String recelentnotificationshiptoid,int pushindex) {

        Intent intent = new Intent(activity, PushDetailsActivity.class);

        // Shares selectedMessageIndex with openPushDetails and adds recelentnotificationshiptoid
        // as a string.
        intent.putExtra("selectedMessageIndex", pushindex);
        intent.putExtra("recelentnotificationshiptoid",recelentnotificationshiptoid);

        // The intent already names its component, so this fixed action string does not pick the
        // target. It travels only as data that the details screen can read through getAction.
        // Unlike openPushDetails, no request code is used here.
        intent.setAction("com.urbanairship.VIEW_RICH_PUSH_MESSAGE");
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }


    /**
     * Static and independent of instance state, so callers reach it through the class without
     * getInstance.
     */
    public static void openOfferBank(Activity activity, String selectedSiteKey) {
        Intent intent = new Intent(activity, OfferBankActivity.class);
        intent.putExtra("selectedSiteKey", selectedSiteKey);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void openOffersDetails(Activity activity, String _id, String fromScreen, String mSitesList) {
        // Logs the three arguments under the OFFER_BANK_MODULE tag before the intent is built.
        Logger2.d("OFFER_BANK_MODULE" , _id+  ", " +fromScreen +" , "+ mSitesList);
        Intent intent = new Intent(activity, OffersDetailsActivity.class);
        intent.putExtra("selectedOfferKey", _id);
        intent.putExtra("fromfargment", fromScreen);
        intent.putExtra("selectedSites", mSitesList);
        // setFlags replaces any earlier flags. FLAG_ACTIVITY_SINGLE_TOP hands this intent to
        // onNewIntent of an OffersDetailsActivity already at the top instead of creating a
        // duplicate.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }


    /**
     * Static like the other offer-related methods; plain forward open with no extras.
     */
    public static void openDigitalOffersNotificationPreference(Activity activity) {
        Intent intent = new Intent(activity, DigitalOffersNotificationPreferenceActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Static; plain forward open with no extras.
     */
    public static void openPumpPriceVolume(Activity activity) {
        Intent intent = new Intent(activity, PumpPriceVolumeActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method used to navigate to Site Events  submission Log Details screen activity
     */

    public void openSubmissionLogDetails(Activity activity) {
        // Plain forward open with no extras attached.
        Intent intent = new Intent(activity, SubmissionLogDetails.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method used to navigate to Site Events  submission Log list screen activity
     */

    public void openSubmissionLogList(Activity activity, String selectedSiteKey) {
        Intent intent = new Intent(activity, SubmissionLogList.class);
        intent.putExtra("selectedSiteKey", selectedSiteKey);
        // Request code 202 is distinct from 102, 101 and 103 used by the other site-event screens,
        // so the caller can route each result by its code.
        activity.startActivityForResult(intent, 202);

        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method used to navigate to Site Events  Exceptional Sales  screen activity
     */

    public void openExceptionalSales(Activity activity, String selectedSiteKey) {
        Intent intent = new Intent(activity, ExceptionalSalesActivity.class);
        intent.putExtra("selectedSiteKey", selectedSiteKey);
        // Request code 102 identifies the exceptional sales result in the caller.
        activity.startActivityForResult(intent, 102);

        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method used to navigate to Site Events  Stock Out  screen activity
     */

    public void openStockOut(Activity activity, String selectedSiteKey) {
        Intent intent = new Intent(activity, StockOutActivity.class);
        intent.putExtra("selectedSiteKey", selectedSiteKey);
        // Request code 101 identifies the stock out result in the caller.
        activity.startActivityForResult(intent, 101);

        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method used to navigate to Site Events  Tank Closure  screen activity
     */

    public void openTankClosure(Activity activity, String selectedSiteKey) {
        Intent intent = new Intent(activity, TankClosureActivity.class);
        intent.putExtra("selectedSiteKey", selectedSiteKey);
        // Request code 103 identifies the tank closure result in the caller.
        activity.startActivityForResult(intent, 103);

        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method used to navigate to Site Events Overview list screen activity
     */

    public void openWelleRelOverview(Activity activity, String selectedSiteKey) {
        Intent intent = new Intent(activity, WelleRelOverview.class);
        intent.putExtra("selectedSiteKey", selectedSiteKey);
        // The overview gets the site key but is started without a request code, unlike the
        // site-event screens above it.
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method used to navigate to Site Cenctric More Ootiond screen activity
     */

    public void openSiteCenticMoreOptions(Activity activity) {
        Intent intent = new Intent(activity, SiteCenticMoreOptionsActivity.class);
        activity.startActivity(intent);
        // Opened with the zoom animation and no extras.
        activity.overridePendingTransition(R.anim.zoom_center_in, R.anim.fadeout);
    }

    /**
     * Method used to navigate to trading hours change request details screen activity
     */

    public void openTradingHourChangeRequestDetails(Activity activity, int selectedCRIndex) {
        Intent intent = new Intent(activity, TradingHourChangeRequestDetailsActivity.class);
        // selectedCRIndex is a literal key that openChangeRequestDetails and openCmdChangeRequest
        // also use for their int index.
        intent.putExtra("selectedCRIndex", selectedCRIndex);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method used to navigate to edit exceptional hours screen activity
     */

    public void openExceptionalHoursEdit(Activity activity) {
        Intent intent = new Intent(activity, ExceptionalHoursEditActivity.class);
        // Plain forward open with no extras attached.
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method used to navigate to master data change request details screen activity
     */

    public void openChangeRequestDetails(Activity activity, int selectedCRIndex) {
        Intent intent = new Intent(activity, ChangeRequestDetailsActivity.class);
        // Same selectedCRIndex key as the trading-hours change request screen.
        intent.putExtra("selectedCRIndex", selectedCRIndex);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method used to navigate to master data overview screen activity
     */

    public void openMasterData(Activity activity, int selectedSiteIndex, boolean conflicts) {
        Intent intent = new Intent(activity, MasterDataActivity.class);
        // Same extras and animation as openSiteTradingHours; only the target activity differs.
        intent.putExtra(Constants.shellSiteIndexKey, selectedSiteIndex);
        intent.putExtra("hasConflict", conflicts);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method used to navigate to diagnostic tool types screen activity
     */

    public void openDiagnosticToolTypes(Activity activity, int selectedSiteIndex) {
        Intent intent = new Intent(activity, DiagnosticToolTypesActivity.class);
        intent.putExtra(Constants.shellSiteIndexKey, selectedSiteIndex);
        // Request code 8 returns the diagnostic tool's result to the caller; no other method in
        // this class uses 8.
        activity.startActivityForResult(intent, 8);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate Questions screen
     */

    public void openQuestions(Activity activity, String typeName, int typeId) {

        Intent intent = new Intent(activity, QuestionsActivity.class);
        // typeName and typeId are sent under touchPointName and touchPointId, the keys the
        // questions screen receives.
        intent.putExtra("touchPointName", typeName);
        intent.putExtra("touchPointId", typeId);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method used to navigate Diagnostic Tool Touch points  list screen activity
     * ARG DESCRIPTION
     * selectedSiteKey       :   Name of the site
     * typeName              :   Name of the Type
     * typeId                :   ID of the selected
     * selectedSubTypeName   :   Name of the sub type
     * score                 :   score of the subtype
     * selectedSubTypeId     :   ID of sub type
     */

    public void openTouchPoints(Activity activity, String selectedSiteKey, String typeName, int typeId,
                                String selectedSubTypeName, float score, int selectedSubTypeId) {
        Intent intent = new Intent(activity, TouchPointsActivity.class);
        // Parameters go under keys that do not match their names: selectedSiteKey under siteName,
        // typeName under typename, typeId under type_id, and the sub type under subtypeName and
        // subtypeID. The score is stored as a float.
        intent.putExtra("siteName", selectedSiteKey);
        intent.putExtra("subtypeName", selectedSubTypeName);
        intent.putExtra("score", score);
        intent.putExtra("subtypeID", selectedSubTypeId);
        intent.putExtra("score", score);
        intent.putExtra("typename", typeName);
        intent.putExtra("type_id", typeId);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate Add Site information  screen
     */

    public void openNewSiteInformation(Activity activity) {
        // Plain forward open with no extras attached.
        Intent intent = new Intent(activity, NewSiteInformationActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate Facilities Edit screen
     */

    public void openFacilitiesEdit(Activity activity) {

        // Plain forward open with no extras attached.
        Intent intent = new Intent(activity, FacilitiesEditActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate Facilities Edit Details screen
     */

    public void openFacilitiesEditDetails(Activity activity, int facilitiesEditIndex) {

        Intent intent = new Intent(activity, FacilitiesEditDetailsActivity.class);
        // The facility index goes as an int under Constants.selectedFacilityIndexKey.
        intent.putExtra(Constants.selectedFacilityIndexKey, facilitiesEditIndex);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate CMD Overview screen
     */

    public void openCmdOverview(Activity activity) {

        // Plain forward open with no extras attached.
        Intent intent = new Intent(activity, CmdOverview.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate CMD  Change Request  screen
     */

    public void openCmdChangeRequest(Activity activity, int changeRequestIndex) {

        Intent intent = new Intent(activity, CmdChangeRequestActivity.class);
        // Passes the change request position under the shared selectedCRIndex key.
        intent.putExtra("selectedCRIndex", changeRequestIndex);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void openEditCmdRanking(Activity activity) {

        // Plain forward open with no extras attached.
        Intent intent = new Intent(activity, EditCmdRankingActivity.class);

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate CMD Add Ranking  screen
     */

    public void openCmdAddRanking(Activity activity) {

        // Plain forward open with no extras attached.
        Intent intent = new Intent(activity, CmdAddRankingActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate CMD Add Location  screen
     */

    public void openCmdAddLocation(Activity activity) {

        // Plain forward open with no extras attached.
        Intent intent = new Intent(activity, CmdAddLocationActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Method to navigate CMD Add Coordianates  screen
     */

    public void openCmdAddCoordinates(Activity activity, int fromwhich) {

        Intent intent = new Intent(activity, CmdAddCoordinatesActivity.class);
        // The int goes under the literal fromwhich key, the same key that openSitesList and
        // openEditCompetitor use.
        intent.putExtra("fromwhich", fromwhich);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

}
