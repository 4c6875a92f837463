/*
 * Lists the user's sites whose site rights carry the 0x100000 flag, sorted by name, with each row
 * showing its open feedback count. An extra "all sites" row appears when more than one site
 * qualifies. onCreate inflates the layout, and initViews copies AppState's site entries into
 * AppState.nearbySites. sortSites then filters and sorts them into sites, or shows the permission
 * conflict panel when none qualify, and populateSites builds the rows. A tap shows a progress
 * dialog and runs syncSiteListQuick (one site) or syncSiteListFull (all sites) on a new thread;
 * each calls retrieve on the shared CustomerOfferModel and, on success, opens the next screen on
 * the UI thread.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.customerFeedback.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import app.auth3.AuthManager;
import app.changerequest.ChangeRequestGroup;
import app.views.FeedbackRowView;
import app.feedback.model.BankOfferGroup;
import app.offers.CustomerOfferModel;
import app.cache.PageCacheManager;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.model2.Record;
import app.navigation.BaseActivity;
import app.navigation.Navigator;
import app.permissions.PermissionManager;
import errors.ServiceException;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.PermissionsConflictLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.net.ssl.SSLPeerUnverifiedException;

public class CustomerFeedbackSiteListActivity extends BaseActivity implements Runnable {

    /**
     * Set to this in onCreate before populateSites runs. The anonymous listeners and runnables use
     * it as their Activity.
     */
    private CustomerFeedbackSiteListActivity activity;
    /**
     * Each row tap creates the dialog, and the sync method started by that tap dismisses it on
     * every exit path. Because one field is shared, a second tap replaces the reference before the
     * first sync finishes.
     */
    ProgressDialog progressDialog;
    private TableLayout siteTable;
    /**
     * Holds ChangeRequestGroup elements, filled by loadSites and cast back where they are read. It
     * stays null if loadSites never runs.
     */
    private ArrayList sites;
    /**
     * Used as the loop variable in populateSites, so it ends up holding the last site. For that
     * reason the click handlers read the site id from the view tag, not from this field.
     */
    private ChangeRequestGroup currentSite;
    private PermissionsConflictLayout conflictLayout;


    /**
     * Runs on a worker thread after a single-site tap. It relies on the tap handler having already
     * set lookupKey on the model, and it sets requestFlag 2 where the full sync sets 3.
     */
    protected void syncSiteListQuick() {
        CustomerOfferModel feedbackInst = CustomerOfferModel.getInstanceWithContext(this);
        feedbackInst.periodType = 0;
        feedbackInst.initialized=false;
        feedbackInst.requestFlag= 2;

        // retrieve blocks and may throw. Each catch dismisses the dialog and returns, so
        // navigation happens only after success. Timeout and SSL peer errors show the same
        // communication-error alert. A ServiceException shows its code as the title and its
        // message as the body. Anything else goes to AppUtils.showError.
        try {
            feedbackInst.retrieve();
        } catch (SocketTimeoutException e) {
            progressDialog.dismiss();
            AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
            return;
        } catch (ServiceException serviceException) {
            progressDialog.dismiss();
            AppUtils.showAlert(this, serviceException.getCode() + "", serviceException.getErrorMessage());
            return;
        } catch (SSLPeerUnverifiedException e){
            progressDialog.dismiss();
            AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
            return;
        } catch (Exception localException) {
            localException.printStackTrace();
            progressDialog.dismiss();
            AppUtils.showError(localException, this, true);
            return;
        }

        // Navigation has to run on the UI thread. It passes the lookupKey read back from the
        // shared model.
        CustomerFeedbackSiteListActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                progressDialog.dismiss();

                Navigator.getInstance().openServiceLevel1(activity, CustomerOfferModel.getInstanceWithContext(activity).lookupKey);
            }
        });
    }

    /**
     * Started from the "all sites" row with requestFlag 3. That row does not set lookupKey, so
     * openServiceLevel1 receives whatever key the model last held.
     */
    protected void syncSiteListFull() {
        CustomerOfferModel feedbackInst = CustomerOfferModel.getInstanceWithContext(this);
        feedbackInst.periodType = 0;
        feedbackInst.initialized=false;
        feedbackInst.requestFlag= 3;

        try {
            feedbackInst.retrieve();
        } catch (SocketTimeoutException e) {
            progressDialog.dismiss();
            AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
            return;
        } catch (ServiceException serviceException) {
            progressDialog.dismiss();
            AppUtils.showAlert(this, serviceException.getCode() + "", serviceException.getErrorMessage());
            return;
        } catch (SSLPeerUnverifiedException e){
            progressDialog.dismiss();
            AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
            return;
        } catch (Exception localException) {
            localException.printStackTrace();
            progressDialog.dismiss();
            AppUtils.showError(localException, this, true);
            return;
        }

        CustomerFeedbackSiteListActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressDialog.dismiss();
                Navigator.getInstance().openServiceLevel1(activity, CustomerOfferModel.getInstanceWithContext(activity).lookupKey);
            }
        });
    }


    /**
     * Rows are appended to siteTable in list order after the base content is cleared, so calling
     * this again does not double the rows only if clearContent empties siteTable.
     */
    private void populateSites() {
        super.clearContent();


        int i = 0;
        int j = sites.size();

        // The "all sites" row takes its count from AppState.feedbackCount. Its last bind argument
        // is 0 when that count is positive and 2 otherwise, while site rows use 0 or 1.
        if(sites.size() > 1)
        {
            FeedbackRowView fullAllRow = new FeedbackRowView(activity);

            if (AppState.feedbackCount>0) {
                fullAllRow.bind(LocalizationUtils.getOthersString(this, "feedback_all_sites"), AppState.feedbackCount,0);

            }else{
                fullAllRow.bind(LocalizationUtils.getOthersString(this, "feedback_all_sites"), AppState.feedbackCount,2);

            }

            siteTable.addView(fullAllRow);
            fullAllRow.setClickable(true);

            // Clicks are attached to the inner layout cFListLayoutId, not to the row view, so only
            // that inner layout reacts to taps.
            LinearLayout clickLayout = (LinearLayout) fullAllRow.findViewById(R.id.cFListLayoutId);
            clickLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    progressDialog = ProgressDialog.show(activity, "", LocalizationUtils.getTranslatedString(activity, "login", "label_load"), true);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            syncSiteListFull();
                        }
                    }).start();
                }
            });
        }

        for (i = 0; i < j; i++) {
            currentSite = (ChangeRequestGroup) sites.get(i);

            FeedbackRowView feedbackRowView = new FeedbackRowView(activity);
            LinearLayout clickLayout = (LinearLayout) feedbackRowView.findViewById(R.id.cFListLayoutId);

            // The site id becomes both the row key and the click layout's tag. The handler later
            // turns v.getTag() into a string with "" + for lookupKey.
            feedbackRowView.rowKey = currentSite.getId();
            clickLayout.setTag(feedbackRowView.rowKey);

            new BankOfferGroup();
            // If bankSummaries has an entry for the site, that entry is renamed to the site name
            // and supplies the count. Otherwise a new BankOfferGroup is stored in pendingOffers
            // under the id.
            if (CustomerOfferModel.getInstance().bankSummaries != null
                    && CustomerOfferModel.getInstance().bankSummaries
                    .get(currentSite.getId()) != null) {

                ((BankOfferGroup) CustomerOfferModel.getInstance().bankSummaries
                        .get(currentSite.getId())).bankName = currentSite.getName();

                BankOfferGroup summaryGroup = (BankOfferGroup) CustomerOfferModel.getInstance().bankSummaries
                        .get(currentSite.getId());

                // The open count picks the binding. For example, openCount 4 gives bind(name, 4,
                // 0), and openCount 0 gives bind(name, 0, 1).
                if (summaryGroup.openCount > 0) {
                    feedbackRowView.bind(currentSite.getName(), summaryGroup.openCount,
                            0);
                } else {
                    feedbackRowView
                            .bind(currentSite.getName(), 0,
                                    1);
                }
                feedbackRowView.setClickable(true);

                clickLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CustomerOfferModel.getInstanceWithContext(activity).lookupKey = ""
                                + v.getTag();
                        progressDialog = ProgressDialog.show(activity, "", LocalizationUtils.getTranslatedString(activity, "login", "label_load"), true);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                syncSiteListQuick();
                            }
                        }).start();

                    }
                });

                siteTable.addView(feedbackRowView);

            } else {
                // put replaces any earlier pendingOffers entry for this id, so each call to
                // populateSites starts that site's group fresh.
                CustomerOfferModel.getInstance().pendingOffers.put(currentSite.getId(), new BankOfferGroup());
                ((BankOfferGroup) CustomerOfferModel.getInstance().pendingOffers
                        .get(currentSite.getId())).bankName = currentSite.getName();

                BankOfferGroup summaryGroup = (BankOfferGroup) CustomerOfferModel.getInstance().pendingOffers
                        .get(currentSite.getId());

                if (summaryGroup.openCount > 0) {
                    feedbackRowView.bind(currentSite.getName(), summaryGroup.openCount,
                            0);
                } else {
                    feedbackRowView
                            .bind(currentSite.getName(), 0,
                                    1);
                }
                feedbackRowView.setClickable(true);
                clickLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CustomerOfferModel.getInstanceWithContext(activity).lookupKey = ""
                                + v.getTag();
                        progressDialog = ProgressDialog.show(activity, "", LocalizationUtils.getTranslatedString(activity, "login", "label_load"), true);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                syncSiteListQuick();
                            }
                        }).start();
                    }
                });

                siteTable.addView(feedbackRowView);
            }
        }
    }

    /**
     * The flag only chooses the message key, and both calls in sortSites pass true. The email body
     * starts with the permission_error text and gets the feedback-viewing phrase only when the
     * user's status carries the 0x100000 flag.
     */
    private void showPermissionConflict(boolean permission) {
        if (permission) {
            conflictLayout.setConflictMessage(LocalizationUtils
                    .getOthersString(this, "permission_conflict_2"));
        } else {
            conflictLayout.setConflictMessage(LocalizationUtils
                    .getOthersString(this,
                            "permission_conflict"));
        }

        String adminEmailBody = LocalizationUtils
                .getOthersString(this, "permission_error") + " ";

        PermissionManager permissionManager = PermissionManager.getInstance(this);

        // The status is looked up for the user name of the loaded site details and tested against
        // the same 0x100000 value that loadSites tests on site rights.
        if (permissionManager.hasFlag(AuthManager.getInstance().getStatus(this,
                AppState.loadSiteDetails(this).getUserName()), 0x100000)) {
            adminEmailBody += LocalizationUtils.getOthersString(this, "viewing")
                    + " "
                    + LocalizationUtils.getOthersString(this,
                    "customer_feedback_title"
            )
                    + " " + LocalizationUtils.getOthersString(this,
                    "comprice_focal");
        }

        conflictLayout.setEmailDetails(LocalizationUtils
                        .getOthersString(this, "permission_email"),
                LocalizationUtils.getOthersString(this,
                        "permission_email_subject"),
                adminEmailBody);

        conflictLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds sites from AppState.nearbySites on every call, in array order until sortSites sorts
     * them. It also records each kept site's name in bankNames under its id.
     */
    private void loadSites() {

        this.sites = new ArrayList();
        for (ChangeRequestGroup record : AppState.nearbySites) {
            // keep only sites whose permission mask has the customer feedback bit
            if ((PermissionManager.getInstance(this)
                    .getSiteRights(record.getId()).position & 0x100000) == 0x100000) {
                this.sites.add(record);
                CustomerOfferModel.getInstance().bankNames.put(record.getId(), record.getName());
            }
        }
    }

    /**
     * Registers this activity as the click listener for the home and back buttons, which onClick
     * handles, and as the PageCacheManager listener. It also publishes the status bar through
     * AppState.
     */
    private void initViews() {
        titleBar = (TitleBarLayout) findViewById(R.id.customerFeedbacksiteListHeader);
        titleBar.homeButton.setOnClickListener(this);
        titleBar.backButton.setOnClickListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);
        titleBar.headerText.setText(LocalizationUtils.getOthersString(this, "customer_feedback_title").toUpperCase());


        // nearbySites is replaced with a shallow copy of the stored site entries. sortSites later
        // replaces it again with the filtered, sorted array.
        AppState.nearbySites = AppState.getSiteEntries(this).clone();
        siteTable = (TableLayout) findViewById(R.id.customerFeedbackSiteslist);

        conflictLayout = (PermissionsConflictLayout) findViewById(R.id.permissions_conflict_layout);
        conflictLayout
                .setEmailButtonContent(LocalizationUtils.getOthersString(this,
                        "permission_email"));
    }

    @Override
    public void onSessionStateChanged(boolean sessionController) {
        super.onSessionStateChanged(sessionController);
        // Once the session reports a logout, the screen closes.
        if(!AppState.isLoggedIn){
            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // The back branch calls onBackPressed, which already applies the zoom-out transition, and
        // then finish.
        if (view.getId() == titleBar.backButton.getId()) {
            onBackPressed();
            finish();
        } else if (view.getId() == titleBar.homeButton.getId()) {
            // onClick already runs on the UI thread, where runOnUiThread executes the runnable
            // immediately, so the home screen opens before finish is called.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Navigator.getInstance().openHomeScreen(CustomerFeedbackSiteListActivity.this);
                    overridePendingTransition(R.anim.no_animation,
                            R.anim.zoom_center_out);
                }
            });

            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception during setup is caught, and the stack trace is printed only when
        // AppState.isReady(). Otherwise the screen stays partly built with no message.
        try {

            setContentView(R.layout.customerfeedback_list_activity);

            activity = this;
            initViews();
            // sortSites is what fills sites, so it must run before the size check. When
            // nearbySites is null or empty, sites stays null and the check below throws into the
            // catch block.
            sortSites();
            if (this.sites.size() > 0) {
                populateSites();
            }
        } catch (Exception localException) {
            if (AppState.isReady())
                localException.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a logout, finish is called, but the rest of onResume still runs.
        if(!AppState.isLoggedIn){
            this.finish();
        }
        // Makes this activity the cache listener again in case another screen took it while this
        // one was in the background. The status bar is re-published and gets this activity as its
        // resend listener.
        PageCacheManager.getInstance(this).setListener(this);

        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        if (AppState.submissionStatusBar != null) {
            AppState.submissionStatusBar.attachResendListener(this);
        }
    }

    @Override
    public void run() {

    }

    /**
     * If the array is empty or no site passes the rights filter, the list stays empty and the
     * conflict panel is shown instead.
     */
    void sortSites() {

        if (AppState.nearbySites != null && AppState.nearbySites.length > 0) {
            loadSites();

            if (this.sites.size() > 0) {
                // Names are compared with String.compareTo, which is case-sensitive, so "Zeta"
                // sorts before "alpha".
                Collections.sort(sites, new Comparator() {

                    public int compareSites(ChangeRequestGroup site1,
                                            ChangeRequestGroup site2) {
                        return site1.getName().compareTo(site2.getName());
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareSites((ChangeRequestGroup) o1,
                                (ChangeRequestGroup) o2);
                    }
                });
                // AppState.nearbySites then holds only the qualifying sites in name order, until
                // initViews copies the stored entries again.
                AppState.nearbySites = (ChangeRequestGroup[]) sites
                        .toArray(new ChangeRequestGroup[sites.size()]);
            } else {
                showPermissionConflict(true);
            }
        } else {
            showPermissionConflict(true);
        }
    }
}
