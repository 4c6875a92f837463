/*
 * Shows the details of one log submission, which an earlier screen stored as the selected
 * submission in SiteDataManager. onCreate reads that entry first, then bindViews finds the views
 * and sets the header from the entry's type, then bindDetails fills the labels and values.
 * bindViews must follow the read because it calls the entry's type. Any exception while binding is
 * caught and printed, so the screen keeps whatever was filled before it. The activity shares
 * AppState.submissionStatusBar and the PageCacheManager listener with other screens, and closes
 * itself when the session is no longer logged in.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.vmife.welleRel.activities.submissionLog;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cache.PageCacheManager;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.core.StringUtils;
import app.navigation.BaseActivity;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import app.event.EventEntry;

import app.views.ViewFinder;

import session.SiteDataManager;

public class SubmissionLogDetails extends BaseActivity {
    private TextView tankIdText;
    private TextView productText;
    private TextView fromText;
    private TextView toText;
    private TextView fromTitle;
    private TextView toTitle;
    private TextView reasonTitle;
    private TextView reasonText;
    private LinearLayout dailySalesLayout;
    private TextView dailySalesText;
    private TextView otherInfoTitle;
    private TextView otherInfoText;
    private TextView dailySalesTitle;
    /**
     * Set once in onCreate and read by both bind methods; if it is null, the first getter call
     * throws and the catch in onCreate stops all further binding.
     */
    private EventEntry submission;
    private TextView siteTitle;
    private TextView siteText;
    private TextView loggedByTitle;
    private TextView loggedByText;
    private TextView loggedDateTitle;
    private TextView loggedDateText;
    private TextView accByTitle;
    private TextView accByText;
    private TextView accDateTitle;
    protected TextView accDateText;
    private TextView accCommentTitle;
    private TextView accCommentText;
	
    /**
     * description Handle application state changes
     */
    @Override
    public void onSessionStateChanged(boolean b){
        super.onSessionStateChanged(b);

        // A logout closes this screen with RESULT_OK instead of leaving stale submission data on
        // view.
        if(AppState.isLoggedIn == false){
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.submission_log_detailes_activity);

        try{
            // This must run before bindViews, because bindViews reads submission.getType() to
            // choose the header text.
            submission = SiteDataManager.getInstance().getSelectedSubmission();

            bindViews();
            bindDetails();


        }
        catch (Exception ex){
            // Errors are only printed, so a failure partway leaves the labels bound up to that
            // point and the remaining views with their layout defaults.
            ex.printStackTrace();
        }
    }
    
	  private void bindDetails(){
	        // The tank label is the localized tank word, a space, and the raw tank id.
	        tankIdText.setText(LocalizationUtils.getOthersString(this, "vmife_tank")+ " "+submission.getTankId());
	    	productText.setText(submission.getProductName());
	    	
	        fromTitle.setText(LocalizationUtils.getOthersString(this, ConfigKeys.smdFrom));
	        toTitle.setText(LocalizationUtils.getOthersString(this, ConfigKeys.smdTo));
	    	
	        String dateFrom = StringUtils.formatDate(this, submission.getFromDate(), "gmt", false);
	        // The formatted date is split on spaces: token 0 is the date and token 1 the time,
	        // with the localized "at" word placed between them. For example, "01/02/2020 10:30"
	        // becomes "01/02/2020 <at> 10:30". A string with no space makes from[1] throw, which
	        // the catch in onCreate absorbs.
	        String[] from = dateFrom.split(" ");
	        dateFrom = from[0]+" "+LocalizationUtils.getOthersString(SubmissionLogDetails.this, ConfigKeys.fuelPricingAt)+" "+from[1];
	        
	        // A third token, such as an AM/PM marker, is appended. Any tokens after the third are
	        // dropped.
	        if(from.length == 3) dateFrom = dateFrom+" "+from[2];
	        
	    	if(dateFrom != null)fromText.setText(dateFrom);
	        
	    	long toDateTime = submission.getToDate();
	    	String dateTo;
	    	
	    	// A to date of zero or less shows an empty value rather than a formatted date.
	    	if(toDateTime <= 0)dateTo = "";
	    	else{
	    		dateTo = StringUtils.formatDate(this, toDateTime, "gmt", false);
	        String[] to = dateTo.split(" ");
	        dateTo = to[0]+" "+LocalizationUtils.getOthersString(SubmissionLogDetails.this, ConfigKeys.fuelPricingAt)+" "+to[1];

	        if(to.length == 3) dateTo = dateTo+" "+to[2];
	    	}
	        
	    	if(dateTo != null)toText.setText(dateTo);
	    	
	    	reasonTitle.setText(LocalizationUtils.getOthersString(this, "vmife_reason")+":");
	        // The type string chooses which reason table translates the reason and whether the
	        // daily sales row is shown. Any other type leaves reasonText and the daily sales row
	        // as the layout defines them. equals is called on getType(), so a null type throws.
	        if(submission.getType().equals("STOCKOUT")){
	        	if(submission.getReason() != null){
	        		// The reason is looked up in the named translation table. When there is no
	        		// translation, the raw reason text is shown instead.
	        		if(LocalizationUtils.getTranslatedString(SubmissionLogDetails.this, "VMIFE_Stockout_Reasons", submission.getReason()) != null) reasonText.setText(LocalizationUtils.getTranslatedString(SubmissionLogDetails.this, "VMIFE_Stockout_Reasons", submission.getReason()));
	        		else reasonText.setText(submission.getReason());
	        	}
	        	
	        	// The daily sales row is made visible only for STOCKOUT and EXCEPTIONAL SALES. Its
	        	// value is the daily sales figure followed by the localized litre word.
	        	dailySalesLayout.setVisibility(View.VISIBLE);
	    		dailySalesTitle.setText(LocalizationUtils.getOthersString(this, "vmife_avrg_ds")+":");
	    	    dailySalesText.setText(submission.getDailySales()+" "+LocalizationUtils.getOthersString(this, "vmife_liter"));
		        
	        }else if(submission.getType().equals("TANK CLOSURE")){
	        	// Unlike the STOCKOUT branch, this branch does not check the reason for null
	        	// before the lookup.
	        	if(LocalizationUtils.getTranslatedString(SubmissionLogDetails.this, "VMIFE_Closure_Reasons", submission.getReason()) != null) reasonText.setText(LocalizationUtils.getTranslatedString(SubmissionLogDetails.this, "VMIFE_Closure_Reasons", submission.getReason()));
	        	else reasonText.setText(submission.getReason());
	        	
	        }else if(submission.getType().equals("EXCEPTIONAL SALES")){
	        	if(LocalizationUtils.getTranslatedString(SubmissionLogDetails.this, "VMIFE_Exceptional_Sales_Reasons", submission.getReason()) != null) reasonText.setText(LocalizationUtils.getTranslatedString(SubmissionLogDetails.this, "VMIFE_Exceptional_Sales_Reasons", submission.getReason()));
	        	else reasonText.setText(submission.getReason());
	        	
	        	dailySalesLayout.setVisibility(View.VISIBLE);
	    		dailySalesTitle.setText(LocalizationUtils.getOthersString(this, "vmife_avrg_ds")+":");
	    	    dailySalesText.setText(submission.getDailySales()+" "+LocalizationUtils.getOthersString(this, "vmife_liter"));
	        }
	        
	      //Other data
		    siteTitle.setText(LocalizationUtils.getOthersString(this, "Shell_site")+":");
		    // Empty or missing values leave the text views unchanged, so they show whatever the
		    // layout defines.
		    if(!StringUtils.isEmpty(submission.getSiteName())) siteText.setText(submission.getSiteName());
		    
		    loggedByTitle.setText(LocalizationUtils.getOthersString(this, "vmife_log_by")+":");
		    if(!StringUtils.isEmpty(submission.getLoggedBy())) loggedByText.setText(submission.getLoggedBy());
		    
		    loggedDateTitle.setText(LocalizationUtils.getOthersString(this, "vmife_log_date")+":");
		    
		    long loggedDateTime = submission.getLoggedDate();
		    String loggedDate = null;
		    
		    // 978307200000L (2001-01-01 UTC) is treated as an unset date
		    if(loggedDateTime != 978307200000L){
			    loggedDate = StringUtils.formatDate(this, loggedDateTime, "gmt", false);
			    String[] logged = loggedDate.split(" ");
			    // The same date, "at", time split as for the from date. It is skipped, leaving
			    // loggedDateText unchanged, when the date equals the unset marker.
			    loggedDate = logged[0]+" "+LocalizationUtils.getOthersString(SubmissionLogDetails.this, ConfigKeys.fuelPricingAt)+" "+logged[1];
			    
			    if(logged.length == 3) loggedDate = loggedDate+" "+logged[2];
			    
				if(loggedDate != null)loggedDateText.setText(loggedDate);
		    }

		    accByTitle.setText(LocalizationUtils.getOthersString(this, "vmife_accept_by")+":");
		    if(!StringUtils.isEmpty(submission.getAcceptedBy())) accByText.setText(submission.getAcceptedBy());
		    
		    accDateTitle.setText(LocalizationUtils.getOthersString(this, "vmife_accept_date")+":");
		    long accDateTime = submission.getAcceptedDate();
		    String accDate = null;
		    
		    // The comment title is set before the accepted-date check, so it is labelled even when
		    // the date is unset.
		    accCommentTitle.setText(LocalizationUtils.getOthersString(this, "vmife_accept_com")+":");
		    // The accepted date uses the same unset marker as the logged date; when it matches,
		    // accDateText keeps its layout text.
		    if(accDateTime != 978307200000L){
			    accDate = StringUtils.formatDate(this, accDateTime, "gmt", false);
			    String[] acc = accDate.split(" ");
			    accDate = acc[0]+" "+LocalizationUtils.getOthersString(SubmissionLogDetails.this, ConfigKeys.fuelPricingAt)+" "+acc[1];
			    
			    if(acc.length == 3) accDate = accDate+" "+acc[2];

				if(accDate != null)accDateText.setText(accDate);

		    }

		    if(!StringUtils.isEmpty(submission.getAcceptComment())) accCommentText.setText(submission.getAcceptComment());
		    
		    otherInfoTitle.setText(LocalizationUtils.getOthersString(this, "vmife_other")+":");
		    if(!StringUtils.isEmpty(submission.getOtherInfo())) otherInfoText.setText(submission.getOtherInfo());
	  }
	  
  private void bindViews() {
      // This publishes this screen's status bar through the shared AppState field, which other
      // screens also set.
      AppState.submissionStatusBar = (SubmissionStatusBar) this.findViewById(R.id.submissionStatusBarId);

      PageCacheManager.getInstance(this).setListener(this);

      // titleBar is the field inherited from BaseActivity. The header text is the uppercased
      // localized name for the submission's type, and an unknown type leaves the layout's header
      // text.
      titleBar = (TitleBarLayout) findViewById(R.id.submissionLogDetailsHeaderId);
      if(submission.getType().equals("STOCKOUT")) {
  		titleBar.headerText.setText(LocalizationUtils.getOthersString(this, "vmife_stockout").toUpperCase());
      }else if(submission.getType().equals("TANK CLOSURE")){
    	  titleBar.headerText.setText(LocalizationUtils.getOthersString(this, "vmife_closure").toUpperCase());
      }else if(submission.getType().equals("EXCEPTIONAL SALES")){
    	  titleBar.headerText.setText(LocalizationUtils.getOthersString(this, "vmife_ex_sales").toUpperCase());
	   }
	      titleBar.setVisibility(View.VISIBLE);
	      titleBar.setTitleBarListener(this);
      
      ViewFinder vf = new ViewFinder(this, this);

      tankIdText = vf.findTitleView(R.id.tankIdSubmissionLogDetiles);
      
      productText = vf.findTextView(R.id.productIdSubmissionLogDetiles);
      
      fromText = vf.findTextView(R.id.SubmissionLogDetails_from_text);
      toText = vf.findTextView(R.id.SubmissionLogDetails_to_text);

      fromTitle = vf.findTextView(R.id.SubmissionLogDetails_from_title);
      toTitle = vf.findTextView(R.id.SubmissionLogDetails_to_title);
      
      reasonTitle = vf.findTitleView(R.id.reasonTitleSubmissionLogDetiles);
      reasonText = vf.findTextView(R.id.reasonSubmissionLogDetiles);
      
      // This one is looked up directly because it is a LinearLayout container that bindDetails
      // only shows or hides.
      dailySalesLayout = (LinearLayout)findViewById(R.id.dailySalesLayout);
      dailySalesTitle = vf.findTitleView(R.id.dailySalestitle);
      dailySalesText = vf.findTextView(R.id.dailySalesSubmissionLogDetiles);

      otherInfoTitle = vf.findTitleView(R.id.otherInfoTitleSubmissionLogDetiles);
      otherInfoText = vf.findTextView(R.id.otherInfoSubmissionLogDetiles);
      
      siteTitle = vf.findTitleView(R.id.siteTitleSubmissionLogDetiles);
      siteText = vf.findTextView(R.id.siteSubmissionLogDetiles);
      
      loggedByTitle = vf.findTitleView(R.id.loggedByTitleSubmissionLogDetiles);
      loggedByText = vf.findTextView(R.id.loggedBySubmissionLogDetiles);
      
      loggedDateTitle = vf.findTitleView(R.id.loggedDateTitleSubmissionLogDetiles);
      loggedDateText = vf.findTextView(R.id.loggedDateSubmissionLogDetiles);
      
      accByTitle = vf.findTitleView(R.id.accByTitleSubmissionLogDetiles);
      accByText = vf.findTextView(R.id.accBySubmissionLogDetiles);
      
      accDateTitle = vf.findTitleView(R.id.accDateTitleSubmissionLogDetiles);
      accDateText = vf.findTextView(R.id.accDateSubmissionLogDetiles);
      
      accCommentTitle = vf.findTitleView(R.id.accCommTitleSubmissionLogDetiles);
      accCommentText = vf.findTextView(R.id.accCommSubmissionLogDetiles);
  }

    /**
     * description When view resumes
     * pre init the app state with cached refernece
     */
    @Override
    protected void onResume() {
        super.onResume();

        // finish() does not return early, so the shared registrations below still run on a closing
        // screen.
        if(!AppState.isLoggedIn){
            finish();
        }

        // These are reassigned on every resume because other screens, such as SubmissionLogList,
        // overwrite the same shared listener and status bar field.
        PageCacheManager.getInstance(this).setListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);

        if(AppState.submissionStatusBar!=null){
            // The resend listener is attached only when this layout actually contains a status bar
            // view.
            AppState.submissionStatusBar.attachResendListener(this);
        }
    }
}
