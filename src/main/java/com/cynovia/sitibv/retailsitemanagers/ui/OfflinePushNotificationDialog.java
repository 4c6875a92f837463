/*
 * Shows the localized offline message in a dialog. Its positive button closes the activity and,
 * when the launching intent carried fromwhich 9, also opens the home screen.
 */
package com.cynovia.sitibv.retailsitemanagers.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.config2.LocalizationUtils;

import app.navigation.Navigator;

public class OfflinePushNotificationDialog extends Activity {
	
	private OfflinePushNotificationDialog dialogInstance;
	private int fromWhich;
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		showDialog(0);
		dialogInstance =this;
		// fromWhich is read only in the button's click handler, so it is set in time even though
		// showDialog runs first. The launching intent must carry extras, or getExtras() returns
		// null here.
		fromWhich = getIntent().getExtras().getInt("fromwhich");
		
	}
	protected Dialog onCreateDialog(int id)
	{
		super.onCreateDialog(id);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LocalizationUtils.getOthersString(this, "offline_notification_title");
		String offlineMsg = LocalizationUtils.getOthersString(this, "push_notification_offline_msg");
		builder.setMessage(offlineMsg);
		builder.setCancelable(true);
		builder.setPositiveButton(LocalizationUtils.getOthersString(this, "Ok"), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) {
				finish();
				if(fromWhich == 9) {
					Navigator.getInstance().openHomeScreen(dialogInstance);
				}
			}});
			
		AlertDialog alertDialog = builder.create();
		return alertDialog;
	}
}
