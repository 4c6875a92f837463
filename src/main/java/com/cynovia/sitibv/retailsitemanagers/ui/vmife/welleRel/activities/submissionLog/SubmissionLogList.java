/*
 * Lists a site's logged submissions, grouped by tank, and opens the details of the row a user
 * taps. onCreate reads the site key from the intent, binds the header and table, shows a loading
 * dialog and starts this Runnable on a new thread. run loads the site data through SiteDataManager
 * and calls populateTanks. That method builds every row off the UI thread and posts each addView,
 * and finally the dialog dismissal, to the UI thread in order. Each result is a SiteInfo whose
 * getTanks, getProducts and getSites lists hold closure, exceptional-sales and stockout entries.
 * onRowClicked turns a row's tags back into one entry, stores it as the selected submission and
 * navigates to SubmissionLogDetails, which reads it.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.vmife.welleRel.activities.submissionLog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.cache.PageCacheManager;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.core.StringUtils;
import app.model3.SiteInfo;
import app.navigation.BaseActivity;
import app.navigation.Navigator;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import app.event.EventEntry;

import java.util.ArrayList;

import app.views.ViewFinder2;

import session.SiteDataManager;

@SuppressLint("InflateParams")
public class SubmissionLogList extends BaseActivity implements Runnable {

    /**
     * The site key comes from the "selectedSiteKey" intent extra and is passed to loadSiteData. It
     * is null when the extra is absent.
     */
    private String siteKey;
	private TableLayout tankTable;
	/**
	 * This raw list of SiteInfo is assigned on the background thread in run and read later by
	 * onRowClicked on the UI thread. Row tags are indices into it, so it must not change while
	 * rows are shown.
	 */
	ArrayList tanks;
	/**
	 * The dialog is created in onCreate before the loader thread starts, so it already exists when
	 * populateTanks posts its dismissal.
	 */
	private Dialog loadingDialog;

  /**
   * description Handle on back activity sets the state
   */
  @Override
  public void onBackPressed(){
      super.onBackPressed();
      // Clearing the shared results keeps a later screen from reusing this site's loaded list.
      SiteDataManager.getInstance().setResults(null);
      this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
      this.finish();
  }

  /**
   * description Handle application state changes
   */
  @Override
  public void onSessionStateChanged(boolean b){
      super.onSessionStateChanged(b);

      if(AppState.isLoggedIn == false){
          setResult(RESULT_OK);
          finish();
      }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.submission_log_overview_activity);

      siteKey = this.getIntent().getStringExtra("selectedSiteKey");
      
      try{
          bindViews();

          // The dialog text is translated from the "login" table with the key "label_load". The
          // last argument makes the dialog indeterminate.
          loadingDialog = ProgressDialog.show(this, "", LocalizationUtils.getTranslatedString(this, "login", "label_load"), true);
          // load the submission log on a background thread
          Thread thread = new Thread(this);
          // The new thread runs this class's run() method, keeping loadSiteData off the UI thread.
          thread.start();
      }
      catch (Exception ex){
          ex.printStackTrace();
      }
  }

  @Override
  public void run() {
      // load tanks and build the list
	  
	  SiteDataManager.getInstance().loadSiteData(this, siteKey);
	  // The loaded results are read back from the shared SiteDataManager, not returned by
	  // loadSiteData.
	  tanks = SiteDataManager.getInstance().getResults();
	  populateTanks();
  }
  
  /**
   * private void bindViews()
   *
   * description Binds local variables to views
   */
  private void bindViews() {
      AppState.submissionStatusBar = (SubmissionStatusBar) this.findViewById(R.id.submissionStatusBarId);

      PageCacheManager.getInstance(this).setListener(this);

      titleBar = (TitleBarLayout)this.findViewById(R.id.captureCompPricesHeader);
      titleBar.headerText.setText(LocalizationUtils.getOthersString(this, "vmife_log").toUpperCase());
      titleBar.setVisibility(View.VISIBLE);
      titleBar.setTitleBarListener(this);

      tankTable = (TableLayout)this.findViewById(R.id.tanksSubmissionLogList);
  }

  /**
   * description When view resumes
   * pre init the app state with cached refernece
   */
  @Override
  protected void onResume() {
      super.onResume();

      if(!AppState.isLoggedIn){
          this.finish();
      }

      PageCacheManager.getInstance(this).setListener(this);
      AppState.submissionStatusBar = (SubmissionStatusBar) this.findViewById(R.id.submissionStatusBarId);

      if(AppState.submissionStatusBar!=null){
          AppState.submissionStatusBar.attachResendListener(this);
      }
  }
  
  /**
   * This runs on the background thread. Views are inflated and filled while they are detached, and
   * only tankTable.addView is posted to the UI thread. Posts run in order: a header, then closure,
   * exceptional-sales and stockout rows for each SiteInfo. For example, a SiteInfo with 2 tanks, 1
   * product and 0 sites adds a header, 2 closure rows and 1 exceptional-sales row.
   */
  public void populateTanks() {
	  final ViewFinder2 vf2 = new ViewFinder2(this);
	  
	  for (int i = 0; i < tanks.size(); i++) {
		  
		  LayoutInflater layoutInflater = LayoutInflater.from(this);
		  final LinearLayout headerLayout = (LinearLayout)layoutInflater.inflate(R.layout.submission_log_overview_header_row, null);
          // vf2 is re-rooted on each newly inflated view before the text views in that view are
          // looked up.
          vf2.setRootView(headerLayout);
          
          TextView TankName = vf2.findTextView(R.id.submissonLog_tankName);
          TankName.setText(LocalizationUtils.getOthersString(this, "vmife_tank")+" "+  ((SiteInfo) tanks.get(i)).getName());
		  
          TextView ProductName = vf2.findTitleView(R.id.submissonLog_productName);
          ProductName.setText(  ((SiteInfo) tanks.get(i)).getCode());
          
          // headerLayout is final so the posted Runnable can capture it. Adding it to tankTable
          // must happen on the UI thread.
          this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				tankTable.addView(headerLayout);
			}
		});
          
          
          if(((SiteInfo) tanks.get(i)).getTanks() != null && ((SiteInfo) tanks.get(i)).getTanks().size() > 0){

	          for(int j = 0; j < ((SiteInfo) tanks.get(i)).getTanks().size(); j++) {

		          layoutInflater = LayoutInflater.from(this);
		          final TableRow tableRow = (TableRow)layoutInflater.inflate(R.layout.submission_log_overview_row, null);
		            tableRow.setOnClickListener(new View.OnClickListener() {
				      @Override
				      public void onClick(View v) {
				    	  onRowClicked(v);
				      }
		          	});
		            
		          vf2.setRootView(tableRow);
		          
		          TextView type = vf2.findTextView(R.id.submissionLogOverviewTitle);

		          // tag_first is the SiteInfo index and tag_second the index within getTanks. The
		          // type string is stored as a tag on the title view, so onRowClicked knows which
		          // list the index belongs to.
		          tableRow.setTag(R.id.tag_first, i);
		          tableRow.setTag(R.id.tag_second, j);
		          type.setTag("TANK CLOSURE");
		          
		          final TextView fromTitle = vf2.findTitleView(R.id.SubmissionLogDetails_from_title);
		          final TextView toTitle = vf2.findTitleView(R.id.SubmissionLogDetails_to_title);
		          
		          fromTitle.setText(LocalizationUtils.getOthersString(this, ConfigKeys.smdFrom));
		          toTitle.setText(LocalizationUtils.getOthersString(this, ConfigKeys.smdTo));
		          
		          final TextView from = vf2.findTitleView(R.id.submissionLogOverviewDateFrom);
		          final TextView to = vf2.findTitleView(R.id.submissionLogOverviewDateTo);
		          
		          type.setText(LocalizationUtils.getOthersString(this, "vmife_closure"));

		          String dateFrom = StringUtils.formatDate(this, ((EventEntry) ((SiteInfo) tanks.get(i)).getTanks().get(j)).getFromDate(), "gmt", false);
		          
		          
		          if(dateFrom != null)
		          from.setText(dateFrom);
		          
		          // Closure rows pass the to date straight to formatDate; only stockout rows blank
		          // a to date of zero or less.
		          String dateTo = StringUtils.formatDate(this, ((EventEntry) ((SiteInfo) tanks.get(i)).getTanks().get(j)).getToDate(), "gmt", false);
		          
		          if(dateTo != null)
		          to.setText(dateTo);

	              this.runOnUiThread(new Runnable() {
				
	            	  @Override
	            	  public void run() {
	            		  tankTable.addView(tableRow);
	            	  }
	              });
	          }
          }
          if(((SiteInfo) tanks.get(i)).getProducts() != null && ((SiteInfo) tanks.get(i)).getProducts().size() > 0) {
        	  for(int g = 0; g < ((SiteInfo) tanks.get(i)).getProducts().size(); g++) {

       	          layoutInflater = LayoutInflater.from(this);
     	          final TableRow tableRow = (TableRow)layoutInflater.inflate(R.layout.submission_log_overview_row, null);
     	          vf2.setRootView(tableRow);

     	          tableRow.setOnClickListener(new View.OnClickListener() {
     			      @Override
     			      public void onClick(View v) {
     			    	  onRowClicked(v);
     			      }
     	          	});
     	          
     	          TextView type = vf2.findTextView(R.id.submissionLogOverviewTitle);

     	          // g indexes getProducts, and the "EXCEPTIONAL SALES" type tag sends a tap to
     	          // that list.
     	          tableRow.setTag(R.id.tag_first, i);
     	          tableRow.setTag(R.id.tag_second, g);
     	          type.setTag("EXCEPTIONAL SALES");
     	          
     	          final TextView fromTitle = vf2.findTitleView(R.id.SubmissionLogDetails_from_title);
     	          final TextView toTitle = vf2.findTitleView(R.id.SubmissionLogDetails_to_title);
     	          
     	          fromTitle.setText(LocalizationUtils.getOthersString(this, ConfigKeys.smdFrom));
     	          toTitle.setText(LocalizationUtils.getOthersString(this, ConfigKeys.smdTo));
     	          
     	          final TextView from = vf2.findTitleView(R.id.submissionLogOverviewDateFrom);
     	          final TextView to = vf2.findTitleView(R.id.submissionLogOverviewDateTo);
     	          
     	          type.setText(LocalizationUtils.getOthersString(this, "vmife_ex_sales"));

     	          String dateFrom = StringUtils.formatDate(this, ((EventEntry) ((SiteInfo) tanks.get(i)).getProducts().get(g)).getFromDate(), "gmt", false);

     	          
     	          if(dateFrom != null)
     	          from.setText(dateFrom);
     	          
     	         long toDateTime = ((EventEntry) ((SiteInfo) tanks.get(i)).getProducts().get(g)).getToDate();
     	          
     	         StringUtils.logTimestamp(this, toDateTime);
     	          
     	         String dateTo = StringUtils.formatDate(this, toDateTime, "gmt", false);

     	          if(dateTo != null)
     	          to.setText(dateTo);

     	          this.runOnUiThread(new Runnable() {
   				
   	            	  @Override
   	            	  public void run() {
   	            		  tankTable.addView(tableRow);
   	            	  }
   	              });
        	}
          }
          if(((SiteInfo) tanks.get(i)).getSites() != null && ((SiteInfo) tanks.get(i)).getSites().size() > 0) {
        	  for(int k = 0; k < ((SiteInfo) tanks.get(i)).getSites().size(); k++) {
        		  
        		  layoutInflater = LayoutInflater.from(this);
        		  final TableRow tableRow = (TableRow)layoutInflater.inflate(R.layout.submission_log_overview_row, null);
        		  tableRow.setOnClickListener(new View.OnClickListener() {
        			  @Override
        			  public void onClick(View v) {
        				  onRowClicked(v);
        			  }
        		  });
        		  
        		  
        		  vf2.setRootView(tableRow);
        		  
        		  TextView type = vf2.findTextView(R.id.submissionLogOverviewTitle);
        		  
        		  tableRow.setTag(R.id.tag_first, i);
        		  // k indexes getSites, and the "STOCKOUT" type tag sends a tap to that list.
        		  tableRow.setTag(R.id.tag_second, k);
        		  type.setTag("STOCKOUT");
        		  
		          final TextView fromTitle = vf2.findTitleView(R.id.SubmissionLogDetails_from_title);
		          final TextView toTitle = vf2.findTitleView(R.id.SubmissionLogDetails_to_title);
		          
		          fromTitle.setText(LocalizationUtils.getOthersString(this, ConfigKeys.smdFrom));
		          toTitle.setText(LocalizationUtils.getOthersString(this, ConfigKeys.smdTo));
        		  
        		  final TextView from = vf2.findTitleView(R.id.submissionLogOverviewDateFrom);
        		  final TextView to = vf2.findTitleView(R.id.submissionLogOverviewDateTo);
        		  
        		  type.setText(LocalizationUtils.getOthersString(this, "vmife_stockout"));
        		  
        		  String dateFrom = StringUtils.formatDate(this, ((EventEntry) ((SiteInfo) tanks.get(i)).getSites().get(k)).getFromDate(), "gmt", false);
        		  
        		  if(dateFrom != null)
        			  from.setText(dateFrom);
        		  
        		  long toDateTime = ((EventEntry) ((SiteInfo) tanks.get(i)).getSites().get(k)).getToDate();
        		  String dateTo;
        		  
        		  // A stockout whose to date is zero or less shows an empty to date.
        		  if(toDateTime <= 0)dateTo = "";
        		  else
        		  dateTo = StringUtils.formatDate(this, toDateTime, "gmt", false);
        		  
        		  if(dateTo != null)
        			  to.setText(dateTo);
        		  
        		  this.runOnUiThread(new Runnable() {
        			  
        			  @Override
        			  public void run() {
           				  tankTable.addView(tableRow);
 
        			  }
        		  });
        	  }
          }

	  }

	  // This post is queued after all addView posts, so the dialog closes only once every row has
	  // been added.
	  this.runOnUiThread(new Runnable() {
		 
		  @Override
		  public void run() {
				  loadingDialog.dismiss();
			}
	  });
	  
  }

  /**
   * The tags set in populateTanks are unboxed back to indices. The title view's type tag then
   * chooses getSites, getTanks or getProducts, and the entry at secondPos becomes the shared
   * selected submission.
   */
  private void onRowClicked(View v) {
	  TableRow tableRow = (TableRow)v;
	  int firstPos = (Integer) tableRow.getTag(R.id.tag_first);
	  int secondPos = (Integer) tableRow.getTag(R.id.tag_second);
	  
	  TextView title = (TextView)tableRow.findViewById(R.id.submissionLogOverviewTitle);
	  String type = (String) title.getTag();
	  
	  // A type matching no branch leaves the previous selection in place, yet navigation below
	  // still happens.
	  if(type.equals("STOCKOUT")){
		  SiteDataManager.getInstance().setSelectedSubmission((EventEntry) ((SiteInfo)tanks.get(firstPos)).getSites().get(secondPos));
	  }else if(type.equals("TANK CLOSURE")){
		  SiteDataManager.getInstance().setSelectedSubmission((EventEntry) ((SiteInfo)tanks.get(firstPos)).getTanks().get(secondPos));
	  }else if(type.equals("EXCEPTIONAL SALES")){
		  SiteDataManager.getInstance().setSelectedSubmission((EventEntry) ((SiteInfo)tanks.get(firstPos)).getProducts().get(secondPos));
	  }
	  // SubmissionLogDetails reads the submission stored above in its onCreate, so the selection
	  // must be set before this call.
	  Navigator.getInstance().openSubmissionLogDetails(this);

  }
}
