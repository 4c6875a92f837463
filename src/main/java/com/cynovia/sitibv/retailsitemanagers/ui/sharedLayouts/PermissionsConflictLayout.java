/*
 * Compound view that shows a permission-conflict message and an email button. A click on the
 * button opens a chooser with a prepared plain-text message. setEmailDetails stores the recipient
 * and subject and builds the body; until it is called, empty strings are sent. The body combines
 * localized labels, the date at the time of that call, the user name from
 * AppState.loadSiteDetails, and the caller's content.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config2.LocalizationUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;

import com.cynovia.sitibv.retailsitemanager.R;

public class PermissionsConflictLayout extends LinearLayout implements View.OnClickListener {

    private String email = "";
    private String subject = "";
    private String body = "";
    private Context context;
    private TextView conflictMessageView;
    private Button emailButton;

    public PermissionsConflictLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.permission_conflict_view, this);
        this.bindViews();
        // context is assigned after bindViews; bindViews uses getContext() and does not depend on
        // it, but setEmailDetails passes this field to loadSiteDetails.
        this.context = context;
    }

    private void bindViews() {

        conflictMessageView = (TextView) findViewById(R.id.conflict_msg_id);

        // The font asset is loaded again for every instance.
        Typeface face = Typeface.createFromAsset(getContext().getAssets(), "fonts/FuturaStd-Book.ttf");

        // Each child lookup is null-checked, so a layout without that view still constructs; the
        // getters and setters repeat the checks.
        if (conflictMessageView != null) {
            conflictMessageView.setTypeface(face);
        }

        emailButton = (Button) findViewById(R.id.conflictEmail);
        if (emailButton != null) {
            emailButton.setOnClickListener(this);
        }
    }

    public void setEmailDetails(String email, String subject, String content) {
        this.email = email;
        this.subject = subject;
        // The result looks like "<date label>: <date>\n<user label>:<user name>\n \n<details
        // label>\n<content>"; note there is no space after the user label's colon.
        this.body = LocalizationUtils.getOthersString(getContext(), "permission_email_date") + ": " + AppUtils.formatDateOptionalTime(System
                .currentTimeMillis(), false) + "\n" +
                LocalizationUtils.getOthersString(getContext(), "permission_email_user") + ":" + AppState.loadSiteDetails(context).getUserName() + "\n \n" +
                LocalizationUtils.getOthersString(getContext(), "permission_email_details") + "\n" + content;
    }

    public String getConflictMessage() {
        if (conflictMessageView != null) {
            return conflictMessageView.getText().toString();
        }
        return "";
    }

    public TextView getConflictMessageTextView() {
        return conflictMessageView;
    }

    public Button getEmailButton() {
        return emailButton;
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(Intent.ACTION_SEND);
        // With a chooser, the user picks the app that handles the ACTION_SEND intent.
        i.setType("plain/text");
        // A recipient is added only when the email is non-empty; subject and body are always
        // attached, even if empty.
        if (!StringUtils.isEmpty(this.email)) {
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{this.email});
        }
        i.putExtra(Intent.EXTRA_SUBJECT, this.subject);
        i.putExtra(Intent.EXTRA_TEXT, this.body);
        getContext().startActivity(Intent.createChooser(i, "Send Email"));
    }

    public void setConflictMessage(String conflictMessage) {
        if (conflictMessageView != null) {
            conflictMessageView.setText(conflictMessage);
        }
    }

    public void setEmailButtonContent(String contentEmail) {
        if (emailButton != null) {
            emailButton.setText(contentEmail);
        }
    }
}
