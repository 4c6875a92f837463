/*
 * Screen that takes a username and sends a password reset request. onCreate reads the selected
 * country-language key into locale, then setupLayout fills localized labels, falling back to
 * string resources where a lookup is empty, and the submit button is wired to validateAndReset.
 * validateAndReset requires the online flag and a non-empty username, shows a progress dialog and
 * starts a thread on run(). run sends PasswordResetRequest, shows a confirmation that goes back,
 * logs an analytics event and turns each exception type into its own alert. The fields username,
 * activity and progressDialog carry state from the UI thread to that worker.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cynovia.sitibv.retailsitemanager.MyApplication;
import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import app.auth2.PasswordResetRequest;
import app.config.PreferenceStore;
import app.config2.LocalizationUtils;
import app.core.AppUtils;
import app.views.ButtonFinder;
import app.views.ViewFinder;
import errors.ApiException;
import errors.AuthException;
import app.core.AppState;
import app.core.StringUtils;

import java.net.SocketTimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

public class ResetPassword extends Activity implements Runnable, DialogInterface.OnClickListener {
	/**
	 * submitLabel, errorTitle and onlineAlertTitle are filled by setupLayout and stay empty if a
	 * lookup throws first.
	 */
	String submitLabel = "";
	String errorTitle = "";
	String onlineAlertTitle = "";
	/**
	 * Every localized lookup passes this key, so it must be set before setupLayout runs.
	 */
	String locale = "";
	private Button submitButton;
	private EditText usernameInput;
	private String username;
	private ResetPassword activity;
	private ProgressDialog progressDialog = null;

	private void setupLayout() {
		String title = "";
		String resetHint = "";
		String resetBody = "";
		String labelInput = "";
		// A throwing lookup only stops the remaining text lookups; the header, button and input
		// setup below still run with whatever was already assigned.
		try {
			title = LocalizationUtils.getLoginValue(this, locale, "login_password_reset");
			resetHint = LocalizationUtils.getLoginValue(this, locale, "login_placeholder")
					+ " "
					+ LocalizationUtils.getLoginValue(this, locale, "text_username");
			resetBody = LocalizationUtils.getLoginValue(this, locale, "password_reset_msg");
			labelInput = LocalizationUtils.getLoginValue(this, locale, "text_username")
					+ ":";

			submitLabel = LocalizationUtils.getLoginValue(this, locale, "Submit_Data");
			// A localized value such as "Submit" becomes "Submit..."; an empty one falls back to
			// the resource string, used without an ellipsis.
			if (StringUtils.isEmpty(submitLabel)) {
				submitLabel = getString(R.string.submitting_label);
			} else {
				submitLabel = submitLabel + "...";
			}

			errorTitle = getResources().getString(R.string.errorAlertTitle);
			if (StringUtils.isEmpty(errorTitle)) {
				errorTitle = getResources().getString(R.string.errorAlertTitle);
			}
			onlineAlertTitle = LocalizationUtils.getLoginValue(this, locale,
					"Online_needed_Alert_title");
			if (StringUtils.isEmpty(onlineAlertTitle)) {
				onlineAlertTitle = getResources().getString(
						R.string.onlineConnectionNeeded);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		/* Custom header layout implementation */
		TitleBarLayout customHeader = (TitleBarLayout) this
				.findViewById(R.id.resetPassHeader);
		// Either text is shown upper-cased; the resource fallback applies when the lookup came
		// back empty.
		if (!StringUtils.isEmpty(title)) {
			customHeader.titleView.setText(title.toUpperCase());
		} else {
			customHeader.titleView.setText(getString(R.string.resetPasswordButtonText)
					.toUpperCase());
		}
		customHeader.setVisibility(View.VISIBLE);
		customHeader.setUp();
		customHeader.backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		ButtonFinder buttonFinder = new ButtonFinder(this, this);
		submitButton = buttonFinder.findButton(R.id.resetPassSubmit);
		usernameInput = ((EditText) findViewById(R.id.resetPassInput));
		// The EditText returned by styleInput replaces the found reference and is the one read at
		// submit time.
		usernameInput = buttonFinder.styleInput(usernameInput);
		String label = LocalizationUtils.getLoginValue(this, locale, "Submit_Button");
		if (!StringUtils.isEmpty(label)) {
			submitButton.setText(label);
		}
		if (!StringUtils.isEmpty(resetHint)) {
			usernameInput.setHint(resetHint);
		} else {
			usernameInput.setHint(getString(R.string.usernameHint));
		}
		// run reaches the activity through this field on the worker thread.
		activity = this;
		// Cleared here; the real value is read from the input when submit is pressed.
		username = "";
		ViewFinder finder = new ViewFinder(this, this);
		TextView resetPasswordTitle = finder.findTextView(R.id.resetPassTitle);
		if (!StringUtils.isEmpty(resetBody)) {
			resetPasswordTitle.setText(resetBody);
		}
		TextView resetPasswordInput = finder.findTitleView(R.id.resetPassInputTitle);
		if (!StringUtils.isEmpty(labelInput)) {
			resetPasswordInput.setText(labelInput);
		}
	}

	private void validateAndReset() {
		// Offline, the login_incorrect_msg alert is shown and no request is made.
		if (AppState.isOnline) {
			username = usernameInput.getText().toString();
			// Only an exactly empty string is rejected; a whitespace-only username is sent.
			if (username.equals("")) {
				AppUtils
						.showAlert(this, null, LocalizationUtils.getLoginValue(this,
								locale,
								"login_incorrect_username_msg2"
						));
				return;
			}
			// The dialog is shown before the thread starts so that run can dismiss it at the end.
			progressDialog = ProgressDialog.show(this, "", submitLabel, false);
			Thread thread = new Thread(this);
			thread.start();
		} else {
			AppUtils.showAlert(this, null, LocalizationUtils.getLoginValue(this,
					locale,
					"login_incorrect_msg"
			));
			return;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		locale = PreferenceStore.getInstance().getSelectedCountryLangKey(this);
		try {
			setupLayout();
			submitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					validateAndReset();
				}
			});
		} catch (Exception e) {
			AppUtils.showError(e, this, false);
			return;
		}
	}

	/**
	 * Dialog button clicks are ignored.
	 */
	public void onClick(DialogInterface dialog, int which) {
	}

	public void run() {
		try {
			// send blocks on this thread; the confirmation and success event below are reached
			// only if it returns without throwing.
			new PasswordResetRequest(username).send(this);
			AppUtils.showAlertAndGoBack(activity, LocalizationUtils.getLoginValue(
					activity, locale,
					"Confirm_Title"
			), LocalizationUtils.getLoginValue(activity, locale,
					"Confirm_Msg"
			), LocalizationUtils.getLoginValue(activity, locale,
					"Ok"
			));
			// A user property is set first, then the event carries category, action, label and
			// content type.
			MyApplication.getInstance().getAnalytics().setUserProperty("RSMA_Tracking",
					"Login");

			Bundle eventProps = new Bundle();
			eventProps.putString("category", "Login");
			eventProps.putString("action", "Password reset success");
			eventProps.putString("label", "[Successful password reset]");
			eventProps.putString("content_type", "Text");
			MyApplication.getInstance().getAnalytics().logEvent("androidEvents", eventProps);

		} catch (ApiException e) {
			// The code becomes the alert title, e.g. 500 gives "500", while any negative code such
			// as -1 gives an empty title.
			String resultMsg = e.getCode() + "";
			if (e.getCode() < 0) {
				resultMsg = "";
			}
			AppUtils.showAlert(this, resultMsg, e.getErrorMessage());
		} catch (AuthException e) {
			// This local locale shadows the field and is re-read from preferences.
			String locale = PreferenceStore.getInstance().getSelectedCountryLangKey(activity);

			// Code 100 has its own message; any other code builds a key, e.g. 7 looks up
			// "ERROR_7".
			if (e.getCode() == 100) {
				AppUtils.showAlert(this, null, LocalizationUtils.getLoginValue(this,
						locale,
						"login_incorrect_msg2"
				));
			} else {
				AppUtils.showAlert(this, null, LocalizationUtils.getLoginValue(this,
						locale,
						"ERROR_" + e.getCode()
				));
			}
		} catch (SocketTimeoutException e) {
			// Timeouts and SSL peer failures show the same communication error alert.
			AppUtils.showAlert(this, LocalizationUtils.getLoginValue(this, locale, "communication_error"), LocalizationUtils.getLoginValue(this, locale, "ERROR_112"));
		} catch (SSLPeerUnverifiedException e) {
			AppUtils.showAlert(this, LocalizationUtils.getLoginValue(this, locale, "communication_error"), LocalizationUtils.getLoginValue(this, locale, "ERROR_112"));
		} catch (Exception ex) {
			
			// Any other exception logs a failed-reset event before the generic error display.
			MyApplication.getInstance().getAnalytics().setUserProperty("RSMA_Tracking",
					"Login");

			Bundle eventProps = new Bundle();
			eventProps.putString("category", "Login");
			eventProps.putString("action", "Failed password reset");
			eventProps.putString("label", "[Failed password reset attempt]");
			eventProps.putString("content_type", "Text");
			MyApplication.getInstance().getAnalytics().logEvent("androidEvents", eventProps);

			AppUtils.showError(ex, this, true);
		}
		// Every catch handles its case and falls through here, so the dialog is dismissed after
		// success or any handled failure.
		progressDialog.dismiss();
	}

}
