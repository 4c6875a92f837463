package app.navigation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.cache.CacheListener;

import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The base of the app's screens.
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener, CacheListener {

    protected TitleBarLayout titleBar;

    // The screens' analytics events go here.
    protected FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
    }

    /** Fills the screen from its data; screens override it and call super first. */
    protected void loadContent() {
    }

    /** Reads the screen's data (intent extras, stores); screens override it and call super first. */
    protected void initData() {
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
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(BaseActivity.this).setTitle(title).setMessage(message).setCancelable(false)
                        .setNegativeButton(firstText, listener).setPositiveButton(secondText, listener).create().show();
            }
        });
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onCountChanged(int recordsCount) {
    }

    @Override
    public void onSyncChanged(boolean sync) {
    }
}
