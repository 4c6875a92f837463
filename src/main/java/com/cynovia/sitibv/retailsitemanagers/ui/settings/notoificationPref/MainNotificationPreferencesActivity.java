/*
 * Shows a notification settings screen for the logged-in user with rows for messages, fuel prices,
 * deliveries, site offers and master data. onCreate builds the rows, loads the stored messages
 * flag and hides each row the user's permission bits do not allow. Tapping the messages row only
 * flips the flag in memory. Back, home and the fuel-price and delivery rows each record a
 * pendingAction, show a progress dialog and start a thread on this activity's run(). That method
 * saves the flag if it changed, then carries out the recorded navigation and resets the action to
 * NONE.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.settings.notoificationPref;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.auth3.AuthManager;
import app.cache.PageCacheManager;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.navigation.BaseActivity;
import app.navigation.Navigator;
import app.site.manager.ShopHoursCache;
import app.tasks.ResendTask;
import app.permissions.PermissionManager;
import app.offers3.NotificationDataManager;
import app.views.ViewFinder;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

@Instrumented
public class MainNotificationPreferencesActivity extends BaseActivity
        implements Runnable
{
    private ImageView noButton;
    private ImageView yesButton;
    private TextView deliveriesTitle;
    private LinearLayout deliveriesLayout;
    private TextView fuelPricesTitle;
    private LinearLayout fuelPricesLayout;
    private TextView messagesTitle;
    private LinearLayout messagesLayout;
    private TextView masterDataTitle;
    private LinearLayout masterDataLayout;
    /**
     * Set only by the messages row and cleared in run(). Together with hasSavePending, it decides
     * whether back and home must go through run() before leaving.
     */
    private boolean hasChanges = false;
    private boolean hasSavePending = false;
    /**
     * Written on the UI thread just before a worker thread starts, then read once by run() and
     * reset to NONE.
     */
    private PressedAction pendingAction;
    /**
     * Shown just before each worker thread starts, and dismissed by run() whether or not anything
     * was saved.
     */
    private ProgressDialog progressDialog;
    private TextView digitalOffersTitle;
    private LinearLayout offerBankPushLayout;

    /**
     * Loaded in loadContent() and flipped locally by the messages row; only written to storage by
     * run().
     */
    private boolean notificationsEnabled = false;

    /**
     * Each value other than NONE matches one navigation branch in run(). NONE makes run() save
     * without navigating.
     */
    private enum PressedAction
    {
        NONE, BACK_PRESSED, HOME_PRESSED, FUEL_PRICE_PRESSED, DELIVERY_PRICE_PRESSED
    }

    private void loadPreferences() {
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. It always shows exactly one of
     * the yes/no images, chosen from notificationsEnabled.
     */
    private void updateToggleButtons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (notificationsEnabled) {
                    yesButton.setVisibility(View.VISIBLE);
                    noButton.setVisibility(View.GONE);
                } else {
                    yesButton.setVisibility(View.GONE);
                    noButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The status from AuthManager for the saved user name is a bit set. Each row and its separator
     * are shown or hidden together by hasFlag checks on that value.
     */
    private void updateSectionVisibility() {

        // Messages Visibility
        PermissionManager pm = PermissionManager.getInstance(this);
        int result = AuthManager.getInstance()
                .getStatus(this, AppState.loadSiteDetails(this).getUserName());

        if (pm.hasFlag(result, 4)) {// messages
            messagesLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.messageSeparator).setVisibility(View.VISIBLE);
        } else {
            messagesLayout.setVisibility(View.GONE);
            findViewById(R.id.messageSeparator).setVisibility(View.GONE);
        }

        // Fuel Prices Visbility
        if ((pm.hasFlag(result, 16)
                && pm.hasFlag(result, 4096))
                ||
                (pm.hasFlag(result, 8)
                        && pm.hasFlag(result, 2048))) {
            // Reached when bits 16 and 4096 are both set, or bits 8 and 2048 are both set. For
            // example, a status holding 8 and 2048 but not 16 still shows the row, while one
            // holding 16 and 2048 alone hides it.
            fuelPricesLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.fuelPriceSeparator).setVisibility(View.VISIBLE);
        } else {
            fuelPricesLayout.setVisibility(View.GONE);
            findViewById(R.id.fuelPriceSeparator).setVisibility(View.GONE);
        }

        if (pm.hasFlag(result, 2097152)) {// delivery
            deliveriesLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.deliveriesSeparator).setVisibility(View.VISIBLE);
        } else {
            deliveriesLayout.setVisibility(View.GONE);
            findViewById(R.id.deliveriesSeparator).setVisibility(View.GONE);
        }
    }

    /**
     * With unsaved state, the save and the home navigation both happen in run() under a progress
     * dialog. Otherwise it opens home at once, using the same animation and finish() as the
     * deferred path.
     */
    private void handleHomePressed() {
        if (hasChanges || hasSavePending) {

            pendingAction = PressedAction.HOME_PRESSED;
            progressDialog = ProgressDialog.show(
                    this,
                    "",
                    LocalizationUtils.getOthersString(this, "Data_saving"),
                    true);
            new Thread(this).start();
        } else {
            Navigator.getInstance().openHomeScreen(this);
            overridePendingTransition(
                    R.anim.no_animation,
                    R.anim.zoom_center_out);
            finish();
        }
    }

    /**
     * Must run before loadContent(), because updateSectionVisibility() uses the layout fields
     * assigned here. Most rows register this activity as their click listener, so their taps
     * arrive in onClick().
     */
    private void initViews() {
        // The status bar is stored in shared AppState, and onClick() compares clicked ids against
        // it. onResume() stores it again in case another screen replaced it.
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);
        titleBar = (TitleBarLayout) findViewById(R.id.notificationPrefHeaderId);
        titleBar.headerText.setText(LocalizationUtils.getOthersString(
                MainNotificationPreferencesActivity.this,
                "push_notification_title").toUpperCase());
        titleBar.setTitleBarListener(this);
        ViewFinder textHelper = new ViewFinder(this, this);
        deliveriesTitle = textHelper.findTextView(R.id.deliveriesTitleId);
        deliveriesTitle.setText(LocalizationUtils
                .getOthersString(this, "vmife_del_tab"));
        deliveriesLayout = (LinearLayout) findViewById(R.id.deliveriesLayout);
        deliveriesLayout.setOnClickListener(this);
        fuelPricesTitle = textHelper.findTextView(R.id.fuelPricesTitleId);
        fuelPricesTitle.setText(LocalizationUtils.getOthersString(
                MainNotificationPreferencesActivity.this,
                ConfigKeys.fuelPricingTitle));
        fuelPricesLayout = (LinearLayout) findViewById(R.id.fuelPricesLayout);
        fuelPricesLayout.setOnClickListener(this);
        messagesTitle = textHelper.findTextView(R.id.messagesTitleId);
        messagesTitle.setText(LocalizationUtils.getTranslatedString(
                MainNotificationPreferencesActivity.this,
                "Menu", "messages"));
        messagesLayout = (LinearLayout) findViewById(R.id.messagesLayoutId);
        messagesLayout.setOnClickListener(this);

        masterDataTitle = textHelper.findTextView(R.id.masterDataTitleId);
        masterDataTitle.setText(LocalizationUtils.getTranslatedString(
                MainNotificationPreferencesActivity.this,
                "Menu", "site_master_data"));
        masterDataLayout = (LinearLayout) findViewById(R.id.masterDataLayoutId);
        masterDataLayout.setOnClickListener(this);
        yesButton = (ImageView) findViewById(R.id.yesButtonId);
        noButton = (ImageView) findViewById(R.id.noButtonId);
        // Runs before loadContent() in onCreate(), so it first shows the default "off" state;
        // onResume() draws it again after loading.
        updateToggleButtons();
        offerBankPushLayout = (LinearLayout) findViewById(R.id.offerBankPushNotLayout);
        digitalOffersTitle = textHelper.findTextView(R.id.textViewDigitalOffers);
        digitalOffersTitle.setText(LocalizationUtils.getOthersString(this, "site_offers"));
        // The offers row is wired to its own preference screen only when opening hours are shown
        // for the site's country. Otherwise the row and its separator are hidden. This row never
        // passes through run(), so a pending messages change is not saved on this path.
        if (ShopHoursCache.getInstance(getApplicationContext()).showsShopOpeningHours(AppState
                                .loadSiteDetails(this)
                                .getCountryCode())) {
            offerBankPushLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.getInstance();
                    Navigator.openDigitalOffersNotificationPreference(
                                    MainNotificationPreferencesActivity.this);

                }
            });
        } else {
            offerBankPushLayout.setVisibility(View.GONE);
            findViewById(R.id.offersSeperator).setVisibility(View.GONE);
        }
    }

    /**
     * Closes the screen as soon as the shared login state reports logged out.
     */
    @Override
    public void onSessionStateChanged(boolean isLoggedIn) {
        super.onSessionStateChanged(isLoggedIn);
        if (!AppState.isLoggedIn) {
            finish();
        }
    }

    @Override
    protected void loadContent() {
        super.loadContent();
        // Reads the stored messages flag for the current user name. The images are not redrawn
        // here; onResume() does that after onCreate().
        notificationsEnabled = NotificationDataManager.getInstance().hasOffers(this,
                AppState.loadSiteDetails(this).getUserName());
        loadPreferences();

        updateSectionVisibility();
    }

    /**
     * Only request code 3 with RESULT_OK is passed on to the caller and closes this screen. Every
     * other result leaves the screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3
                && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Mirrors handleHomePressed(): with unsaved state, run() saves and then finishes. Otherwise
     * the screen closes at once with the slide-right animation.
     */
    @Override
    public void onBackPressed() {
        if (hasChanges || hasSavePending) {

            pendingAction = PressedAction.BACK_PRESSED;
            progressDialog = ProgressDialog.show(
                    this,
                    "",
                    LocalizationUtils.getOthersString(this, "Data_saving"),
                    true);
            new Thread(this).start();
        } else {
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    /**
     * Dispatches on the clicked view's id. A resend starts only while logged in, sending the stats
     * collected for AppState.siteArray.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == AppState.submissionStatusBar.getResendImageButton().getId()
                || v.getId() == AppState.submissionStatusBar.getId()) {
            //resend clicked
            if (AppState.isLoggedIn) {
                AsyncTaskInstrumentation.execute(new ResendTask(this),
                        PageCacheManager.getInstance(this).collectStats(AppState.siteArray));
            }
        } else if (v.getId() == titleBar.backButton.getId()) {
            onBackPressed();
        } else if (v.getId() == titleBar.homeButton.getId()) {
            handleHomePressed();
        } else if (v.getId() == deliveriesLayout.getId()) {
            // Sub-screens always open through run(), even with no changes. If hasChanges is false,
            // run() skips the save and goes straight to navigation.
            pendingAction = PressedAction.DELIVERY_PRICE_PRESSED;
            progressDialog = ProgressDialog.show(
                    MainNotificationPreferencesActivity.this,
                    "",
                    LocalizationUtils.getTranslatedString(MainNotificationPreferencesActivity.this,
                            "login",
                            "label_load"), true);
            new Thread(MainNotificationPreferencesActivity.this).start();
        } else if (v.getId() == fuelPricesLayout.getId()) {
            AppUtils.ensureConfigLoaded();
            pendingAction = PressedAction.FUEL_PRICE_PRESSED;
            progressDialog = ProgressDialog.show(
                    MainNotificationPreferencesActivity.this,
                    "",
                    LocalizationUtils.getTranslatedString(MainNotificationPreferencesActivity.this,
                            "login",
                            "label_load"), true);
            new Thread(MainNotificationPreferencesActivity.this).start();
        } else if (v.getId() == messagesLayout.getId()) {
            // Already on the UI thread, so the images are set directly to the state after the
            // flip. For example, with the flag false the yes image appears and the flag becomes
            // true. Nothing is stored until run() executes.
            hasChanges = true;
            AppUtils.ensureConfigLoaded();
            if (!notificationsEnabled) {
                yesButton.setVisibility(View.VISIBLE);
                noButton.setVisibility(View.GONE);
            } else {
                yesButton.setVisibility(View.GONE);
                noButton.setVisibility(View.VISIBLE);
            }
            notificationsEnabled = !notificationsEnabled;
        } else if (v.getId() == masterDataLayout.getId()) {
        }
    }

    /**
     * initViews() has to come first, because loadContent() touches the layouts it assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_pref_list_layout);
        initViews();
        loadContent();
    }

    /**
     * Redraws the toggle images from the value loaded in loadContent(). It then attaches this
     * activity again as listener to the shared cache manager and status bar, and closes the screen
     * if the session has ended.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateToggleButtons();
        PageCacheManager.getInstance(this).setListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);

        if (AppState.submissionStatusBar != null) {
            AppState.submissionStatusBar.attachResendListener(this);
        }
        if (!AppState.isLoggedIn) {
            finish();
        }
    }

    /**
     * Runs on the worker thread started by back, home or the fuel and delivery rows. When
     * hasChanges is set, it saves the flag for all site entries and updates the user's tags before
     * dismissing the dialog.
     */
    @Override
    public void run() {
        if (hasChanges) {
            NotificationDataManager.getInstance().saveOffersByType(
                    notificationsEnabled, AppState.getSiteEntries(this), this);
            NotificationDataManager.getInstance().updateTags(
                    this,
                    AppState.loadSiteDetails(this).getUserName());
        }

        progressDialog.dismiss();
        // Cleared after the save, so a second trip through run() does not store the flag again.
        hasChanges = false;
        if (pendingAction == PressedAction.BACK_PRESSED) {

            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            finish();
        } else if (pendingAction == PressedAction.FUEL_PRICE_PRESSED) {

            Navigator.getInstance().openFuelPricesNotificationPreferences(this);

        } else if (pendingAction == PressedAction.DELIVERY_PRICE_PRESSED) {
            Navigator.getInstance().openDelieveryNotificationPreferences(this);
        } else if (pendingAction == PressedAction.HOME_PRESSED) {

            Navigator.getInstance().openHomeScreen(this);
            overridePendingTransition(
                    R.anim.no_animation,
                    R.anim.zoom_center_out);
            finish();
        }
        // Reset so that a later run() with no new action saves only and does not repeat the
        // navigation.
        pendingAction = PressedAction.NONE;
    }
}
