/*
 * Shows one customer feedback item on two tabs: a details tab of labelled fields and a history tab
 * of comments. onCreate inflates the layout and wires the title bar, tabs and view fields in
 * initViews. loadContent then reads the site and feedback keys from the launching Intent, builds a
 * FeedbackEntity through CustomerOfferModel, fills the detail labels, builds the history rows and
 * picks which action controls show from the status. The respond and question buttons open a
 * comment screen. When a result comes back with request code 9 and RESULT_OK, the entity is
 * rebuilt and the history and buttons are redrawn. The activity finishes when AppState reports the
 * user is no longer logged in, on a session change or on resume.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.customerFeedback.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.navigation.BaseActivity;
import app.navigation.Navigator;

import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;
import app.core.TitleBarListener;

import app.feedback.model.FeedbackEntity;

import app.offers.CustomerOfferModel;

import app.config2.LocalizationUtils;
import app.config2.ConfigKeys;

import app.cache.PageCacheManager;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import app.views.ViewFinder;
import app.views.ViewFinder2;

public class FeedbackDetails extends BaseActivity implements TitleBarListener {
    private LinearLayout headerPanel;

    private TextView detailsTabButton, historyTabButton;
    protected LinearLayout detailsTabContent, historyTabContent;

    private TextView headerTitleText, headerDateText
            , descriptionLabelText, descriptionText
            , siteIdLabelText, siteIdText
            , siteNameLabelText, siteNameText
            , statusLabelText, statusText
            , closureDateLabelText, closureDateText
            , activityIdLabelText, activityIdText
            , contactLabelText, contactText,
            feedbackStatusText;

    private Button respondButton, haveQuestionButton;

    private TableLayout historyTable;
    private TextView noHistoryText;

    /**
     * Built in loadContent and rebuilt in onActivityResult; every bind method and click handler
     * reads it, so it must be set before any of them runs.
     */
    private FeedbackEntity feedback;
    /**
     * Reference to this activity for the click handlers and the alert. It is assigned only after
     * loadContent, but those handlers run later, on user clicks.
     */
    private FeedbackDetails detailsActivity;
    /**
     * Filled from the Intent extras in readIntentExtras and reused as the lookup keys when the
     * entity is rebuilt after a comment is submitted.
     */
    private String  siteKey,siteName,subSiteName,feedbackId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated first, because every findViewById call in initViews needs
        // it.
        setContentView(R.layout.feedback_detailes_layout);
        initViews();
        // loadContent writes into the fields that initViews found (titleBar, header texts,
        // buttons, tab containers), so it must come after it.
        loadContent();
        detailsActivity = FeedbackDetails.this;
    }

    @Override
    public void onSessionStateChanged(boolean isSessionSatrted)
    {
        super.onSessionStateChanged(isSessionSatrted);

        // A session change that leaves the user logged out closes this screen.
        if(!AppState.isLoggedIn)
            finish();
    }

    @Override
    public void onTitleBarUpdated() {}

    @Override
    protected void onResume()
    {
        super.onResume();

        // finish() does not return early, so the listener and status-bar setup below still run on
        // a screen that is closing.
        if(!AppState.isLoggedIn)
            finish();
        // AppState.submissionStatusBar is a shared static slot, so it is pointed back at this
        // screen's bar on each resume, and this activity is attached as its resend listener.
        PageCacheManager.getInstance(this).setListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        if(AppState.submissionStatusBar!=null)
            AppState.submissionStatusBar.attachResendListener(this);
    }



    private void initViews ()
    {
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);
        // titleBar is not declared here, so it is inherited from BaseActivity; its header text set
        // here is replaced in readIntentExtras and again in loadContent.
        titleBar = (TitleBarLayout) findViewById(R.id.feedbackHeaderId);
        titleBar.headerText.setText(LocalizationUtils.getOthersString(this, "customer_feedback_title"));
        titleBar.setTitleBarListener(this);
        setupTabs();
        findDetailViews();
        ViewFinder2 vf2 = new ViewFinder2(this,this);
        respondButton =vf2.findButton(R.id.feedBackResponed);
        haveQuestionButton =vf2.findButton(R.id.feedBackHaveQuestion);
        feedbackStatusText = new ViewFinder(this,this).findLabelView(R.id.feedBackStatus);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // The slide-right transition is applied right after super.onBackPressed so the screen
        // leaves to the right.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }

    /**
     * Expects the extras selectedSiteKey, sl1Name, sl2Name and feedbackID. getExtras() and sl1Name
     * must be present, or the getString call or toUpperCase throws.
     */
    private void readIntentExtras ()
    {
        Intent i = getIntent();
        siteKey = getIntent().getStringExtra("selectedSiteKey");
        siteName = i.getExtras().getString("sl1Name");
        subSiteName = i.getExtras().getString("sl2Name");
        feedbackId=i.getExtras().getString("feedbackID");
        titleBar.headerText.setText(siteName.toUpperCase());

    }




    /**
     * Each detail row is a label view (from findLabelView) paired with a value view (from
     * findTextView); bindFeedbackDetails fills both.
     */
    private void findDetailViews ()
    {
        ViewFinder vf = new ViewFinder(this,this);
        headerTitleText = vf.findLabelView(R.id.feedbackHeaderTitleId);
        headerDateText = vf.findTextView(R.id.feedbackHeaderDateId);
        descriptionLabelText = vf.findLabelView(R.id.feedbacKDesc);
        descriptionText = vf.findTextView(R.id.feedbackDescDetiles);
        siteIdLabelText = vf.findLabelView(R.id.feedbacKSiteID);
        siteIdText = vf.findTextView(R.id.feedbacKSiteIDDetiles);
        siteNameLabelText = vf.findLabelView(R.id.feedbacKSiteName);
        siteNameText = vf.findTextView(R.id.feedbacKSiteNameDetiles);
        statusLabelText = vf.findLabelView(R.id.feedbacKStatus);
        statusText = vf.findTextView(R.id.feedbacKStatusDetiles);
        closureDateLabelText = vf.findLabelView(R.id.feedbackClouserDate);
        closureDateText = vf.findTextView(R.id.feedbackClouserDateDetiles);
        activityIdLabelText = vf.findLabelView(R.id.feedbackActivityID);
        activityIdText = vf.findTextView(R.id.feedbackActivityIDDetiles);
        contactLabelText = vf.findLabelView(R.id.feedbackContact);
        contactText = vf.findTextView(R.id.feedbackContactDetiles);

    }


    @Override
    protected void loadContent() {
        super.loadContent();
        this.readIntentExtras();
        CustomerOfferModel offerModel = CustomerOfferModel.getInstanceWithContext(FeedbackDetails.this);
        feedback = offerModel.createOffer(siteKey, siteName,subSiteName,feedbackId);
        // facilityId and itemId are keys into the "values" configuration, which gives the shown
        // site name and feedback title.
        String siteNameString = LocalizationUtils.getConfigValue( FeedbackDetails.this,"values",feedback.facilityId);
        titleBar.headerText.setText(siteNameString);
        String feedbackTitle = LocalizationUtils.getConfigValue( FeedbackDetails.this,"values",feedback.itemId);
        headerTitleText.setText(feedbackTitle);
        bindFeedbackDetails();
        bindHistory();
        updateActionButtons();
    }

    private void bindFeedbackDetails ()
    {
        // The date reads as the localised "created" label, a space, then the creation date from
        // formatDateDashed.
        headerDateText.setText(LocalizationUtils.getOthersString(FeedbackDetails.this, "label_created")+" "+ AppUtils.formatDateDashed(feedback.creationDate));

        descriptionLabelText.setText(LocalizationUtils.getOthersString(FeedbackDetails.this, "label_feedback_description"));
        // A null or empty rootCause shows a localised placeholder. Otherwise rootCause is a key
        // into "values", like facilityId above.
        if(feedback.rootCause==null || feedback.rootCause.equals(""))
            descriptionText.setText(LocalizationUtils.getOthersString(FeedbackDetails.this, "no_feedback_description"));
        else
        {
            String description  = LocalizationUtils.getConfigValue( FeedbackDetails.this,"values",feedback.rootCause);
            descriptionText.setText(description);
        }

        siteIdLabelText.setText(LocalizationUtils.getOthersString(FeedbackDetails.this, "label_site_id"));
        siteIdText.setText(feedback.bankId);

        siteNameLabelText.setText(LocalizationUtils.getOthersString(FeedbackDetails.this, ConfigKeys.smdSiteName));
        // Looks up the site name by siteKey in the shared model's bankNames map and casts it to
        // String.
        siteNameText.setText((String) CustomerOfferModel.getInstance().bankNames.get(siteKey));


        statusLabelText.setText(LocalizationUtils.getOthersString(FeedbackDetails.this, "label_status"));
        statusText.setText(feedback.status);

        closureDateLabelText.setText(LocalizationUtils.getOthersString(FeedbackDetails.this, "label_closure_date"));
        // A closureDate of -1 means none, and the value view keeps whatever text the layout gives
        // it.
        if(feedback.closureDate!=-1)
            closureDateText.setText(AppUtils.formatDateDashed(feedback.closureDate));

        activityIdLabelText.setText(LocalizationUtils.getOthersString(FeedbackDetails.this, "Customer_Feedback_ID_Title"));
        // A null consumerFbId likewise leaves the ID view unchanged.
        if(feedback.consumerFbId!=null)
            activityIdText.setText(feedback.consumerFbId);


        contactLabelText.setText(LocalizationUtils.getOthersString(FeedbackDetails.this, "label_contact_details"));
        // Shown as first and last name on one line and the email on the next.
        contactText.setText(feedback.contactFirstName+" "+ feedback.contactLastName + "\n" + feedback.contactEmail);
    }

    /**
     * Appends one inflated row per comment to historyTable. With no comments, it adds a message
     * view to the history tab and hides the table.
     */
    private void bindHistory ()
    {
        historyTable = (TableLayout) findViewById(R.id.feedback_history_table);

        if (feedback.comments!=null && feedback.comments.size() > 0)
        {
            for (int i=0;i< feedback.comments.size();i++)
            {
                LayoutInflater inflater = LayoutInflater.from(FeedbackDetails.this);
                // Inflated with no parent, so the row gets its layout params only when addView
                // attaches it to the table.
                LinearLayout v = (LinearLayout)inflater.inflate(R.layout.feedback_history_table_row, null);

                ViewFinder2 vf = new ViewFinder2(FeedbackDetails.this,v);

                TextView descriptionTextView = vf.findHeaderTextView(R.id.feedback_history_description_textview);
                TextView minorConentTextView = vf.findTextView(R.id.feedback_history_minor_content_textview);
                TextView createdDateTextView = vf.findTextView(R.id.feedback_history_created_date);

                descriptionTextView.setText(feedback.comments.get(i).text);
                minorConentTextView.setText(feedback.comments.get(i).sender);
                // Builds a template " {date} <localised word> {time}" and keeps a copy in the
                // view's tag.
                createdDateTextView.setText(" {date} "+LocalizationUtils.getOthersString(FeedbackDetails.this, ConfigKeys.fuelPricingAt)+" {time}");
                createdDateTextView.setTag(" {date} "+LocalizationUtils.getOthersString(FeedbackDetails.this, ConfigKeys.fuelPricingAt)+" {time}");

                // formatDateTime takes the comment's time and the template from the tag, and
                // replaces the {date} and {time} placeholders, giving the final date line.
                createdDateTextView.setText(StringUtils.formatDateTime(FeedbackDetails.this,feedback.comments.get(i).time, createdDateTextView.getTag().toString(),"{date}","{time}"));

                historyTable.addView(v);
                // Runs for every row, so the table ends up visible when there is at least one
                // comment.
                historyTable.setVisibility(View.VISIBLE);
        }

        } else {
            // The message view is built in code and kept in a field, so onActivityResult can
            // remove it again before rebuilding the history.
            noHistoryText = new TextView(this);
            noHistoryText = new ViewFinder2(this).wrapTextView(noHistoryText);

            noHistoryText.setTextColor(this.getResources().getColor(R.color.changRequestGrey));
            noHistoryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

            // margins around the message
            LinearLayout.LayoutParams paramms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Left and right margins are 10dp and top and bottom are 12dp, converted to pixels and
            // truncated to int; at density 2.0 that is 20px and 24px.
            paramms.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
            noHistoryText.setLayoutParams(paramms);
            noHistoryText.setVisibility(View.VISIBLE);
            noHistoryText.setText(LocalizationUtils.getOthersString(FeedbackDetails.this, "Feedback_No_History_MSG"));

            // The message goes into the history tab container, not the table, and the table is
            // hidden.
            historyTabContent.addView(noHistoryText);
            historyTable.setVisibility(View.GONE);

        }
    }

    /**
     * Status is compared case-insensitively. "open" and "closed" hide both buttons and show a
     * status message, and "RETAIL" shows both buttons. Any other status leaves the controls as the
     * layout has them. feedback.status must not be null.
     */
    private void updateActionButtons(){
        if(feedback.status.equalsIgnoreCase("open")){
            respondButton.setVisibility(View.GONE);
            haveQuestionButton.setVisibility(View.GONE);
            feedbackStatusText.setVisibility(View.VISIBLE);
            feedbackStatusText.setText(LocalizationUtils.getOthersString(this,"Feedback_Pending"));
        }else if(feedback.status.equalsIgnoreCase("RETAIL")){
            respondButton.setVisibility(View.VISIBLE);
            haveQuestionButton.setVisibility(View.VISIBLE);
            feedbackStatusText.setVisibility(View.GONE);
            respondButton.setText(LocalizationUtils.getOthersString(this, "Feedback_Respond"));
            haveQuestionButton.setText(LocalizationUtils.getOthersString(this, "Feedback_Have_Ques"));
            // Both buttons open the same comment screen with the same site and feedback keys. Only
            // the last flag differs: true for respond, false for a question.
            respondButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Click handlers already run on the UI thread, where runOnUiThread runs its
                    // Runnable at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Navigator.getInstance().openCustomerFeedbackSubmitComment(detailsActivity,siteName,siteKey,feedback.itemId,feedback.consumerFbId,true);
                        }
                    });

                }
            });
            haveQuestionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Navigator.getInstance().openCustomerFeedbackSubmitComment(detailsActivity,siteName,siteKey,feedback.itemId,feedback.consumerFbId,false);
                        }
                    });

                }
            });
        }

        else if(feedback.status.equalsIgnoreCase("closed") ) {
            respondButton.setVisibility(View.GONE);
            haveQuestionButton.setVisibility(View.GONE);
            feedbackStatusText.setVisibility(View.VISIBLE);
            feedbackStatusText.setText(LocalizationUtils.getOthersString(this,"Feedback_Closed_History"));

        }

    }
    
    @Override
    public void onClick(View view) {
        super.onClick(view);

        // Views are matched by id against the title bar's back and home buttons. Any other id is
        // only handled by super.onClick.
        if(view.getId()==titleBar.backButton.getId()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // onBackPressed already calls finish, so the second finish here repeats it.
                    onBackPressed();
                    finish();
                }
            });
        }else if(view.getId()== titleBar.homeButton.getId()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The zoom animation is applied after opening home, and then this screen
                    // closes.
                    Navigator.getInstance().openHomeScreen(FeedbackDetails.this);
                    overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
                    FeedbackDetails.this.finish();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int  requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);


        // Only an OK result for request code 9 refreshes the screen. setResult passes RESULT_OK on
        // to whoever started this activity.
        if(requestCode == 9 && resultCode == Activity.RESULT_OK)
        {
            setResult(Activity.RESULT_OK);
            CustomerOfferModel offerModel = CustomerOfferModel.getInstanceWithContext(FeedbackDetails.this);
            // The entity is rebuilt from the stored keys, so the new comment shows without
            // reopening the screen.
            feedback = offerModel.createOffer(siteKey, siteName,subSiteName,feedbackId);

            // If the rebuilt entity has no comments, nothing is redrawn and the old history and
            // buttons stay.
            if (feedback.comments!=null && feedback.comments.size() > 0)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                // Removes the no-history message if it was added, then clears the old rows so
                // bindHistory does not add them twice.
                historyTabContent.removeView(noHistoryText);
                historyTable.removeAllViewsInLayout();
                bindHistory();
                updateActionButtons();
            }
                });
            }
        }
    }
    /**
     * The two tabs are switched by toggling visibility and height. The hidden tab is collapsed to
     * height 0, and the shown one takes MATCH_PARENT. The header background switches between left-
     * and right-tab drawables, and the active tab's text turns dark red while the other turns
     * grey.
     */
    private void setupTabs (){
        headerPanel = (LinearLayout) findViewById(R.id.HeaderPanel);
        ViewFinder vf = new ViewFinder(FeedbackDetails.this,this);
        detailsTabContent = (LinearLayout) findViewById(R.id.feedback_details_tab_id);
        detailsTabButton = vf.findLabelView(R.id.headerPanelTab1);
        detailsTabButton.setText(LocalizationUtils.getOthersString(FeedbackDetails.this, "Feedback_Details"));
        detailsTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the tab that is already showing does nothing, because the swap only
                // happens when its content is GONE.
                if(detailsTabContent.getVisibility() == View.GONE) {
                    headerPanel.setBackgroundResource(R.drawable.tabs_2_left);
                    historyTabContent.setVisibility(View.GONE);
                    historyTabContent.getLayoutParams().height = 0;
                    detailsTabContent.setVisibility(View.VISIBLE);
                    detailsTabContent.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    detailsTabButton.setTextColor(getResources().getColor(R.color.verydarkred));
                    historyTabButton.setTextColor(getResources().getColor(R.color.lightGreyTab));
                }
            }
        });

        historyTabContent = (LinearLayout) findViewById(R.id.feedback_history_tab_id);
        historyTabButton = vf.findLabelView(R.id.headerPanelTab2);
        historyTabButton.setText(LocalizationUtils.getOthersString(FeedbackDetails.this, "HISTORY"));
        historyTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (historyTabContent.getVisibility() == View.GONE) {
                    headerPanel.setBackgroundResource(R.drawable.tabs_2_right);
                    detailsTabContent.setVisibility(View.GONE);
                    detailsTabContent.getLayoutParams().height = 0;
                    historyTabContent.setVisibility(View.VISIBLE);
                    historyTabContent.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    detailsTabButton.setTextColor(getResources().getColor(R.color.lightGreyTab));
                    historyTabButton.setTextColor(getResources().getColor(R.color.verydarkred));
                    // When the entity's overflowCommentFlag is set, an alert shows each time the
                    // history tab is opened, not only the first time.
                    if(feedback.overflowCommentFlag)
                        FeedbackDetails.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.showAlert(detailsActivity,"",LocalizationUtils.getOthersString(FeedbackDetails.this, "Feedback_Error_Msg"));
                            }
                        });
                }
            }
        });
        // The details tab starts highlighted, to match the starting layout.
        detailsTabButton.setTextColor(this.getResources().getColor(R.color.verydarkred)); // default
        historyTabButton.setTextColor(this.getResources().getColor(R.color.lightGreyTab)); // default
    }
}
