/*
 * Shows one cancelable alert built from localized strings after the localization files are
 * reloaded, and closes the activity when its positive button is pressed.
 */
package com.cynovia.sitibv.retailsitemanagers.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.core.StringUtils;

import app.config2.LocalizationUtils;

public class AlarmPopUpAcctivity extends Activity 
{
public void onCreate(final Bundle savedInstanceState) {
	
	super.onCreate(savedInstanceState);
	// Reloading before showDialog means the strings that onCreateDialog looks up come from freshly
	// loaded configuration.
	LocalizationUtils.reloadConfigFiles(this);

	showDialog(0);
}

protected Dialog onCreateDialog(int id) 
{
	super.onCreateDialog(id); 
	
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
	String title= LocalizationUtils.getOthersString(this, "offline_notification_title");
	
	// An empty or missing localized title falls back to fixed English text, and the message below
	// does the same.
	builder.setTitle(StringUtils.isEmpty(title) ? "Site Manager" : title);
	String msg=LocalizationUtils.getOthersString(this, "offline_notification_msg");
	builder.setMessage(StringUtils.isEmpty(msg) ? "If you have any unsent competitor fuel prices, you have 1 day left to go online & submit" : msg);
	builder.setCancelable(true);
			builder.setPositiveButton(LocalizationUtils.getOthersString(this, "Ok"), new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog,int id) 
	{
		finish();
	}});
		
	AlertDialog alertDialog = builder.create();
	return alertDialog;
}
}
