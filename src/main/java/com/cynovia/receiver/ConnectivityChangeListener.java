/*
 * Reacts to connectivity broadcasts by updating the shared online flag, telling the current
 * session, and then either opening a token renewal popup or setting the page cache's syncing
 * state. When NetworkUtils reports a connection but AppUtils reports no network, the flag is
 * forced back to false. The current activity is then shown a non-cancelable alert whose OK button
 * switches it to offline mode.
 */
package com.cynovia.receiver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.core.AppState;
import app.core.AppUtils;

import app.navigation.Navigator;

import app.cache.PageCacheManager;

import app.config2.LocalizationUtils;

import app.network.NetworkUtils;

import com.cynovia.sitibv.retailsitemanager.MyApplication;
import com.cynovia.sitibv.retailsitemanager.R;

@SuppressLint("InflateParams")
public class ConnectivityChangeListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only CONNECTIVITY_ACTION is handled; getAction() must be non-null.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            AppState.isOnline = NetworkUtils.isConnected(context);
            if (Navigator.getInstance().getSession() != null) {
                Navigator.getInstance().getSession().onConnectivityChanged(AppState.isOnline);
            }

            // Uses the separate AppState.isOffline flag: being connected while it is set opens the
            // renew popup with the application context; otherwise syncing follows
            // AppUtils.isNetworkAvailable().
            if (NetworkUtils.isConnected(context) && AppState.isOffline) {
                Navigator.getInstance().openRenewTokenPopUp(context.getApplicationContext());
            } else {
                PageCacheManager.getInstance(context).setSyncing(AppUtils.isNetworkAvailable());
            }
            // The two network checks can disagree; when the first reported online and the second
            // reports no network, offline wins.
            if (AppState.isOnline && !AppUtils.isNetworkAvailable()) {
                AppState.isOnline = false;
                if (MyApplication.getInstance().getCurrentActivity() != null) {
                    // The alert is shown only if some activity is current; otherwise the flag
                    // changes without any message.
                    final Activity activity = (Activity) MyApplication.getInstance().getCurrentActivity();
                    showAlert(activity, LocalizationUtils.getOthersString(activity, "Internet_connection_down"), LocalizationUtils.getOthersString(activity, "Switch_Offline"));
                }
            }
        }
    }

    public void showAlert(Activity activity, String title, String message) {
        // Runs the dialog code on the activity's UI thread; the title and message are captured
        // from the method parameters.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater li = LayoutInflater.from(activity);
                // Inflated with no parent, which the class-level InflateParams suppression covers;
                // the builder then shows this view as the dialog's content.
                View promptView = li.inflate(R.layout.custom_alert_view, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        activity);
                TextView alertDialogTitle = (TextView) promptView.findViewById(R.id.alertDialogTitle);
                alertDialogTitle.setText(title);
                TextView alertDialogMessage = (TextView) promptView.findViewById(R.id.alertDialogMessage);
                alertDialogMessage.setText(message);
                alertDialogBuilder.setView(promptView);
                alertDialogBuilder.setCancelable(false)
                        .setPositiveButton(MyApplication.getInstance().getAppContext().getResources().getString(R.string.confirmationOkButton), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Looks up the current activity again when OK is tapped, which may
                                // differ from the activity that showed the alert.
                                MyApplication.getInstance().getCurrentActivity().switchToOffline();
                            }
                        })
                ;
                alertDialogBuilder.create().show();
            }
        });

    }
}
