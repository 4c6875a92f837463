/*
 * Shows a loading dialog while a worker thread renews the session token. Back on the UI thread it
 * either clears the offline flag and turns page-cache syncing on, or shows a localized error
 * alert, and it finishes the activity in both cases.
 */
package com.cynovia.sitibv.retailsitemanagers.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.cynovia.sitibv.retailsitemanager.R;

import app.cache.PageCacheManager;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.core.Logger2;

import token.TokenRenewer;

public class RenewTokenPopUPActivity extends Activity {

	/**
	 * Holds this activity for the inner runnables, where a bare this would refer to the runnable.
	 */
	RenewTokenPopUPActivity context;
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		context = this;
		progressDialog = ProgressDialog
				.show(this,
						"",
						LocalizationUtils.getTranslatedString(this,
								"login", "label_load"), true);
		
		new Thread(new Runnable() {
			public void run() {
				int result = TokenRenewer.getInstance().renewTokenBlocking(context);
				
				// A result other than 1 or 0 takes neither branch below, which leaves the loading
				// dialog up and the activity open.
				Logger2.log("RENEW TOKEN from broadcast");
				// 1: token renewed, 0: renewal failed
				if(result == 1){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(progressDialog != null)
							progressDialog.dismiss();
							
							AppState.isOffline = false;
							PageCacheManager.getInstance(context).setSyncing(true);
							finish();
						}
					});
				}else if(result == 0){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(progressDialog != null)
							progressDialog.dismiss();
							
							AppUtils.showAlert(context, getResources().getString(R.string.errorAlertTitle), LocalizationUtils.getTranslatedString(context, "ERRORS", "ERROR_0"));
							finish();
						}
					});
					
				}
				
				
			}
		}).start();
	}
}
