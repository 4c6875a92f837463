/*
 * Screen where a manager writes a comment on one customer feedback item and submits it, optionally
 * marking it finalized. onCreate binds the views, then loadContent reads the intent extras, builds
 * the feedback entity through the shared CustomerOfferModel instance, and wires listeners that
 * turn the submit button on or off from the comment text and the finalize checkbox. Submitting
 * copies the text and status into that entity, configures the model, and runs its retrieve call on
 * a background thread behind a progress dialog. Success resets the session and closes the screen
 * with RESULT_OK through onSessionStateChanged; each failure type dismisses the dialog and shows
 * an alert instead.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.customerFeedback.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;
import app.core.TitleBarListener;
import app.navigation.BaseActivity;
import app.cache.PageCacheManager;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.offers.CustomerOfferModel;

import app.feedback.model.Comment;
import app.feedback.model.FeedbackEntity;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;

import app.views.ViewFinder;
import app.views.ViewFinder2;

import errors.ServiceException;

import java.net.SocketTimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

public class CustomerFeedbackSubmitComment extends BaseActivity implements TitleBarListener {

    private boolean responded;

    private TextView headerTitle;
    private TextView commentsTitle;
    private EditText commentBox;
    private TextView finalizedTitle;
    private CheckBox finalizedCheck;
    private Button cancelButton;
    private Button submitButton;
    private TextView headerDate;

    private String siteKey;
    private String level1Name;
    private String level2Name;
    private String feedbackId;
    /**
     * Entity built in loadContent from the intent extras; submitFeedback writes the remarks and
     * status into it and hands it to the model as selectedOffer.
     */
    private FeedbackEntity feedback;

    /**
     * Self reference used inside the background thread and its callbacks; it is assigned at the
     * end of onCreate, so it is set before any submit click can reach submitFeedback.
     */
    private CustomerFeedbackSubmitComment activity;
    /**
     * Shown by submitFeedback and dismissed on every exit path of the worker thread; it stays null
     * until the first submit.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Read the extras passed by the calling activity.
     */
    private void readIntentExtras() {
        // getExtras() is dereferenced without a null check, so a caller that passes no extras
        // makes this throw; loadContent catches that and skips the rest of its setup.
        Intent fromIntent = getIntent();
        siteKey = getIntent().getStringExtra("selectedSiteKey");
        level1Name = fromIntent.getExtras().getString("sl1Name");
        level2Name = fromIntent.getExtras().getString("sl2Name");
        feedbackId = fromIntent.getExtras().getString("feedbackID");
        responded = fromIntent.getExtras().getBoolean("responedFlag");
    }

    /**
     * Bind views
     */
    private void bindViews() {
        // Stores the status bar in shared app state and registers this screen with the shared page
        // cache manager; onResume repeats both so they point at this screen again when it returns
        // to the front.
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);

        ViewFinder vf = new ViewFinder(this, this);
        headerTitle = vf.findTitleView(R.id.feedbackHeaderTitleId);
        headerDate = vf.findTextView(R.id.feedbackHeaderDateId);
        commentsTitle = vf.findTextView(R.id.FeedbackComments_Title);

        ViewFinder2 vf2 = new ViewFinder2(this, this);
        // The field takes whatever setupEditText returns for the found edit box.
        commentBox = vf2.setupEditText(commentBox = (EditText) findViewById(R.id.FeedbackCommentsEditBox));
        finalizedTitle = vf.findTextView(R.id.FeedbackComments_Check_Title);

        cancelButton = vf2.findButton(R.id.FeedbackCommentsCancel);
        submitButton = vf2.findButton(R.id.FeedbackCommentsSubmit);

        finalizedCheck = (CheckBox) findViewById(R.id.FeedbackComments_Check);
    }

    /**
     * Show dialog on finalize check changes.
     *
     * @param checkbox the clicked finalize check box
     */
    private void onFinalizedCheckChanged(final View checkbox) {
        // Called from the checkbox click listener, so isChecked already reflects the new state
        // after the tap.
        CompoundButton thischeckbox = (CheckBox) checkbox;
        if (thischeckbox.isChecked()) {
            // Checking asks for confirmation: one button unchecks the box and disables submit, the
            // other keeps it checked and enables submit; until a button is tapped the box stays
            // checked.
            AppUtils.showConfirmDialog(this, "",
                    LocalizationUtils.getOthersString(this, "Feedback_Finalized_Msg"),
                    LocalizationUtils.getOthersString(this, "Cancel"),
                    LocalizationUtils.getOthersString(this, "Ok"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            ((CheckBox) checkbox).setChecked(false);
                            disableSubmitButton();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            ((CheckBox) checkbox).setChecked(true);
                            enableSubmitButton();
                        }
                    }
            );
        } else {
            // Unchecking disables submit even when the comment box has text; editing the text
            // again re-enables it through the text watcher.
            thischeckbox.setChecked(false);
            disableSubmitButton();
        }
    }

    /**
     * initiate save/update feedback request.
     */
    private void submitFeedback() {
        try {
            feedback.remarks = commentBox.getText().toString();
            if (finalizedCheck.isChecked()) {
                // Only a finalized submission sets the status, to the upper-case value OPEN;
                // otherwise the status that createOffer gave the entity is kept.
                feedback.status = "open".toUpperCase();
            }
            progressDialog = ProgressDialog.show(this, "",
                    LocalizationUtils.getOthersString(this, "Submit_Data") + "...", false);

            // The shared model is configured before the thread starts: facility id as alternate
            // key, bank id as lookup key, request flag 4, and marked initialized.
            CustomerOfferModel.getInstanceWithContext(this).alternateKey = feedback.facilityId;
            CustomerOfferModel.getInstanceWithContext(this).lookupKey = feedback.bankId;
            CustomerOfferModel.getInstanceWithContext(this).requestFlag = 4;

            CustomerOfferModel.getInstanceWithContext(this).initialized = true;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // retrieve can throw socket and SSL exceptions, so it does network I/O; it
                        // runs here, off the UI thread, with the entity attached just before.
                        CustomerOfferModel.getInstanceWithContext(activity).selectedOffer = feedback;
                        CustomerOfferModel.getInstanceWithContext(activity).retrieve();
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        // Success sets the result, resets the session and closes the screen
                        // through onSessionStateChanged.
                        setResult(RESULT_OK);
                        AppUtils.resetSession(activity);
                        // onSessionStateChanged finishes the activity, so it is posted to the UI
                        // thread rather than called from this worker.
                        runOnUiThread(() -> onSessionStateChanged(false));
                    } catch (ServiceException e) {
                        if (progressDialog != null)
                            progressDialog.dismiss();

                        // The error code becomes the alert title, but a negative code gives a
                        // blank title; for example 500 shows "500" while -1 shows nothing.
                        String statusCode = "" + e.getCode();
                        if (e.getCode() < 0)
                            statusCode = "";
                        AppUtils.showAlert(activity, statusCode, e.getErrorMessage());
                    } catch (SocketTimeoutException e) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        // Timeouts and unverified SSL peers both show the same localized
                        // communication error.
                        AppUtils.showAlert(activity,
                                LocalizationUtils.getOthersString(activity, "communication_error"),
                                LocalizationUtils.getTranslatedString(activity, "ERRORS", "ERROR_112"));
                    } catch (SSLPeerUnverifiedException e) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        AppUtils.showAlert(activity,
                                LocalizationUtils.getOthersString(activity, "communication_error"),
                                LocalizationUtils.getTranslatedString(activity, "ERRORS", "ERROR_112"));

                    } catch (Exception e) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        e.printStackTrace();
                        // Any other failure goes to the generic error display together with the
                        // exception itself.
                        AppUtils.showError(e, activity, true);
                    }

                }
            }).start();
        } catch (Exception e) {
            // Failures while preparing the request, before the thread starts, are only logged and
            // the screen stays open.
            e.printStackTrace();
        }

    }

    /**
     * Greys out and disables the submit button; this and enableSubmitButton are the only places
     * its enabled state changes.
     */
    private void disableSubmitButton() {
        submitButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.disabled_grey_button));
        submitButton.setTextColor(getResources().getColor(R.color.disableGreyText));
        submitButton.setEnabled(false);
    }

    private void enableSubmitButton() {
        submitButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_yelllow_small));
        submitButton.setTextColor(getResources().getColor(R.color.verydarkgrey));
        submitButton.setEnabled(true);
    }

    @Override
    public void onSessionStateChanged(boolean status) {
        super.onSessionStateChanged(status);
        // Any change that leaves the screen or the app inactive closes this screen and reports
        // RESULT_OK to the caller.
        if (!status || !AppState.isActive) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onRetry() {
    }

    @Override
    protected void loadContent() {
        super.loadContent();
        try {
            readIntentExtras();
            // The model builds the entity from the site key, the two level names and the feedback
            // id read from the extras.
            feedback = CustomerOfferModel.getInstanceWithContext(this).createOffer(siteKey, level1Name, level2Name, feedbackId);

            // The header title is a config lookup keyed by the entity's item id.
            String feedbackText = LocalizationUtils.getConfigValue(this, "values", feedback.itemId);
            headerTitle.setText(feedbackText);

            // The box always starts unchecked, so a fresh screen never submits a finalized status
            // by default.
            finalizedCheck.setChecked(false);
            // A click listener rather than a change listener, so the setChecked calls inside the
            // dialog callbacks do not re-enter onFinalizedCheckChanged.
            finalizedCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFinalizedCheckChanged(view);
                }
            });

            commentBox.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable text) {
                    // Runs after every edit: any non-empty text enables submit and clearing the
                    // box disables it; whitespace-only text counts as non-empty.
                    if (!commentBox.getText().toString().equals("")) {
                        enableSubmitButton();
                    } else {
                        disableSubmitButton();
                    }
                }
            });
            commentBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // Re-enables the edit box on each focus change; the button state is
                    // re-evaluated only when focus leaves, using the same empty-text rule as the
                    // watcher.
                    v.setEnabled(true);
                    EditText mEdit = (EditText) v;
                    String mText = mEdit.getText().toString();
                    if (!hasFocus) {
                        if (!mText.equals("")) {
                            enableSubmitButton();
                        } else {
                            disableSubmitButton();
                        }
                    }
                }
            });

            submitButton.setText(LocalizationUtils.getOthersString(this, "Submit_Button"));
            submitButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    submitFeedback();
                }
            });
            // Submit starts disabled until text is typed or finalizing is confirmed.
            disableSubmitButton();

            cancelButton.setText(LocalizationUtils.getOthersString(this, "Cancel"));
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Cancel behaves like the back key and sets no result.
                    onBackPressed();
                }
            });

            commentsTitle.setText(LocalizationUtils.getOthersString(this, ConfigKeys.helpDesc));
            finalizedTitle.setText(LocalizationUtils.getOthersString(this, "Feedback_Finalized"));
            // The template is kept in the view's tag so its placeholders can be filled below.
            headerDate.setTag(LocalizationUtils.getOthersString(this,
                    "smd_updated") + " {date} "
                    + LocalizationUtils.getOthersString(this,
                    ConfigKeys.fuelPricingAt) + " {time}");
            // Fills the {date} and {time} placeholders in the tagged template, using the time of
            // the first comment; a feedback without comments shows no update line.
            if (feedback.comments != null && !feedback.comments.isEmpty()) {
                headerDate.setText(StringUtils.replacePlaceholders(this, feedback.comments.get(0).time,
                        headerDate.getTag().toString(),
                        "{date}", "{time}"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the right-slide exit animation; finish is called explicitly after the default back
        // handling.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }

    @Override
    public void onClick(View arg0) {
        super.onClick(arg0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_submission_details);
        bindViews();
        loadContent();
        activity = this;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen resumed while the app is inactive closes itself, yet the re-registration below
        // still runs during this call.
        if (!AppState.isActive) {
            finish();
        }
        PageCacheManager.getInstance(this).setListener(this);

        // Looks the status bar up again and attaches this screen as its resend listener; a layout
        // without the bar leaves the shared field null and attaches nothing.
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        if (AppState.submissionStatusBar != null) {
            AppState.submissionStatusBar.attachResendListener(this);
        }
    }
}
