/*
 * Base class for the app's screens, holding the hooks that subclasses override and the dialogs and
 * state changes they share. onCreate sets up analytics, while onResume and onPause register the
 * screen as the application's current activity and then clear it. Most hooks are empty; the few
 * that do work forward to another hook. onOnlineStateChanged calls onConnectionChanged,
 * switchToOffline updates AppState and then calls onOnlineStateChanged and refreshStatus, and
 * onWindowFocusChanged calls onFocusChanged. Clicks on the submission status bar start a resend of
 * the unsent data.
 */
package app.navigation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.cache.CacheListener;
import app.cache.PageCacheManager;
import app.core.AppState;
import app.tasks.ResendTask;

import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The base of the app's screens.
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener, CacheListener {

    /**
     * Never assigned in this class; it stays null unless a subclass sets it.
     */
    protected TitleBarLayout titleBar;

    // The screens' analytics events go here.
    protected FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set only here, so analytics is null until super.onCreate has run in a subclass.
        analytics = FirebaseAnalytics.getInstance(this);
    }

    /** Fills the screen from its data; screens override it and call super first. */
    protected void loadContent() {
    }

    /** Reads the screen's data (intent extras, stores); screens override it and call super first. */
    protected void initData() {
    }

    /** Empties the screen's lists before they are filled again; screens override it and call super first. */
    protected void clearContent() {
    }

    /** Told when the user asks to retry a failed load; screens override it. */
    public void onRetry() {
    }

    /** Told when the session opens or ends; screens close themselves when AppState.isLoggedIn is false. */
    public void onSessionStateChanged(boolean showSummaryAlert) {
    }

    /** Told when the user logs in or out. */
    public void onAuthStateChanged(boolean wasLoggingOut) {
    }

    /**
     * A two-button question; both buttons report to the listener. As in the app's other
     * confirmations ("Yes" on the left), the first text is the negative button (BUTTON_NEGATIVE),
     * the second the positive one (BUTTON_POSITIVE).
     */
    protected void showConfirmDialog(final String title, final String message, final String firstText, final String secondText, final DialogInterface.OnClickListener listener) {
        // Posted with runOnUiThread, so this can be called from a worker thread.
        runOnUiThread(new Runnable() {
            public void run() {
                // Not cancelable, so only the two buttons close the dialog. The single listener
                // tells them apart by its which argument, BUTTON_NEGATIVE or BUTTON_POSITIVE.
                new AlertDialog.Builder(BaseActivity.this).setTitle(title).setMessage(message).setCancelable(false)
                        .setNegativeButton(firstText, listener).setPositiveButton(secondText, listener).create().show();
            }
        });
    }

    /** Loads the screen's data; screens override it and call super first. */
    protected void loadData() {
    }

    /** Sets up the screen's navigation; screens override it and call super first. */
    protected void setupNavigation() {
    }

    /** Told the outcome of a resend of the unsent submissions (ResendTask). */
    public void onResendResult(boolean sent) {
    }

    /** Told when a toggle of the screen changes. */
    public void onTogglePressed(boolean pressed) {
    }

    /** Told when the session changes; screens close themselves when AppState.isLoggedIn is false. */
    public void onSessionChanged(boolean loggedIn) {
    }

    /** Told when the state of the unsent submissions queue changes. */
    public void onUpdateState(boolean hasQueue) {
    }

    /** Told when the screen's window gains or loses the focus. */
    public void onFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Forwards the focus change so screens can react by overriding onFocusChanged rather than
        // the platform callback.
        onFocusChanged(hasFocus);
    }

    /** A one-button alert on the UI thread; the listener (may be null) gets the button. */
    public void showAlertDialog(final String title, final String message, final String buttonText,
                                final DialogInterface.OnClickListener listener, final android.content.Context context) {
        // Also posted to this activity's UI thread, even though the dialog is built on the given
        // context.
        runOnUiThread(new Runnable() {
            public void run() {
                // The builder uses the context argument rather than this activity, so that context
                // must be able to show a dialog window.
                new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
                        .setPositiveButton(buttonText, listener).create().show();
            }
        });
    }

    /** Re-applies the online/offline state to the screen; screens override it. */
    protected void refreshStatus() {
    }

    /** Fills the screen again from its data; screens override it. */
    protected void refreshContent() {
    }

    /** Told when the device goes online or offline. */
    public void onOnlineStateChanged(boolean online) {
        // Screens that override onOnlineStateChanged without calling super stop
        // onConnectionChanged from being called.
        onConnectionChanged(online);
    }

    /** Told when the device goes online or offline (after onOnlineStateChanged); screens override it. */
    public void onConnectionChanged(boolean connected) {
    }

    /** Told whether the session is still valid; screens close themselves when it is not. */
    public void onSessionChecked(boolean valid) {
    }

    /** Fills the screen's views from its data; screens override it and call super first. */
    protected void populateViews() {
    }

    /** Told when the screen's content is built. */
    protected void onContentReady() {
    }

    /** Told the outcome of the screen's background job. */
    public void onCompleted(boolean success) {
    }

    /** Told the outcome of a load. */
    public void onLoadResult(boolean success) {
    }

    /** Told the outcome of a sign-in check (badCredentials true when it was refused). */
    public void onAuthResult(boolean badCredentials) {
    }

    /** Told when the screen's state changes. */
    public void onStatusChanged(boolean changed) {
    }

    /** The network is down: the app works offline from now on and the screen shows it. */
    public void switchToOffline() {
        // Both AppState flags are set before the hooks run, so onConnectionChanged and
        // refreshStatus already see the offline state.
        app.core.AppState.isOnline = false;
        app.core.AppState.isOffline = true;
        onOnlineStateChanged(false);
        refreshStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on resume and cleared on pause, so a screen is the current activity only
        // while it is in the foreground.
        com.cynovia.sitibv.retailsitemanager.MyApplication.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.cynovia.sitibv.retailsitemanager.MyApplication.getInstance().setCurrentActivity(null);
    }

    @Override
    public void onClick(View view) {
        // A tap on the submission status bar or its resend button sends the unsent prices when online.
        if (AppState.submissionStatusBar != null && AppState.isOnline
                && (view.getId() == AppState.submissionStatusBar.getId()
                || view.getId() == AppState.submissionStatusBar.getResendImageButton().getId())) {
            // Collects the stats for AppState.siteArray on this thread, then hands them to a new
            // ResendTask.
            new ResendTask(this).execute(PageCacheManager.getInstance(this).collectStats(AppState.siteArray));
        }
    }

    /**
     * These CacheListener callbacks do nothing here; screens override them to react.
     */
    @Override
    public void onCountChanged(int recordsCount) {
    }

    @Override
    public void onSyncChanged(boolean sync) {
    }
}
