/*
 * Shows the details of one change request for a competitor site in read-only form. onCreate first
 * picks the request from AppManager's change request list, using the index passed in the launching
 * intent. It then binds and labels the views, and fills them from that request and from the
 * current site. Old and new values are formatted differently depending on the request's title. The
 * status colour and the closing comment depend on the request's numeric state. Because the shared
 * status bar and the page cache listener live in AppState and PageCacheManager, they are claimed
 * again in onResume.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.navigation.BaseActivity;
import app.navigation.Navigator;

import app.core.AppState;
import app.core.StringUtils;

import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;

import app.cache.PageCacheManager;

import app.changerequest.ChangeRequest;

import app.manager.AppManager;

import com.cynovia.sitibv.retailsitemanager.R;

import app.views.ViewFinder;

/**
 * Fields without a private modifier are package-visible, so code in this package can also reach
 * them.
 */
public class CmdChangeRequestActivity extends BaseActivity
{
  TextView requestIdView;
  private TextView statusView;
  private TextView timeStampView;
  TextView requestedByView;
  TextView siteIdView;
  TextView siteNameView;
  TextView countryView;
  TextView lastChangedView;
  TextView assignedTeamView;

  TextView headerView;
  TextView oldValuesView;
  TextView newValuesView;
  TextView furtherDetailsView;
  private TextView commentLabelView;
  TextView commentValueView;

  private ChangeRequest changeRequest;

  /**
   * When the "selectedCRIndex" extra is missing, the index falls back to 0 and the first request
   * in the list is shown. When there is no intent at all, changeRequest stays unset, so this must
   * run before populateViews, which reads it without checks.
   */
  private void loadChangeRequest()
  {
    Intent intent = getIntent();
    if (intent != null)
    {
      int selectedChangeRequestIndex = intent.getIntExtra("selectedCRIndex", 0);
      changeRequest = AppManager.getInstance().getChangeRequests().get(selectedChangeRequestIndex);
    }
  }

  /**
   * Must run after setContentView, because every lookup here resolves IDs from the
   * change_request_details_layout. Labels are filled once here with localized text, and the value
   * views are kept for populateViews. Some labels get ": " or ":" appended, and others are used
   * exactly as localized.
   */
  private void bindViews()
  {
    // Claims the shared status bar reference and the cache listener for this screen. onResume
    // repeats both, since another screen may have taken them over.
    AppState.submissionStatusBar = findViewById(R.id.submissionStatusBarId);
    PageCacheManager.getInstance(this).setListener(this);
    titleBar = findViewById(R.id.siteMasterDataHeaderId);
    titleBar.headerText.setText(LocalizationUtils.getOthersString(this, "competitor_site_master_data"));
    titleBar.setTitleBarListener(this);
    ViewFinder viewFinder = new ViewFinder(this, this);
    headerView = viewFinder.findTextView(R.id.changeRequestheader);
    requestIdView = viewFinder.findValueView(R.id.changeRequestIDheader);
    viewFinder.findTextView(R.id.statusLabelId).setText(LocalizationUtils.getOthersString(this, "unsent_competitors_status"));
    statusView = viewFinder.findTextView(R.id.statusValueId);
    timeStampView = viewFinder.findValueView(R.id.changeRequestTimeStamp);

    viewFinder.findTextView(R.id.requestedByLabelId).setText(LocalizationUtils.getOthersString(this, "smd_requestedBy"));
    requestedByView = viewFinder.findValueView(R.id.requestedByValueId);

    String detailedRequestMsg = LocalizationUtils.getOthersString(this, "smd_detailsofRequest") + ": ";
    viewFinder.findTextView(R.id.detailsOfRequestLabelId).setText(detailedRequestMsg);

    String siteId = LocalizationUtils.getOthersString(this, ConfigKeys.smdSiteId) + ": ";
    viewFinder.findTextView(R.id.siteIdLabelId).setText(siteId);
    siteIdView = viewFinder.findValueView(R.id.siteIdValueId);

    String siteName = LocalizationUtils.getOthersString(this, ConfigKeys.smdSiteName) + ": ";
    viewFinder.findTextView(R.id.siteNameLabelId).setText(siteName);
    siteNameView = viewFinder.findValueView(R.id.siteNameValueId);

    String country = LocalizationUtils.getOthersString(this, "smd_country") + ":";
    viewFinder.findTextView(R.id.countryLabelId).setText(country);
    countryView = viewFinder.findValueView(R.id.countryValueId);

    viewFinder.findTextView(R.id.oldValuesLabelId).setText(LocalizationUtils.getOthersString(this, "smd_oldvalues"));
    oldValuesView = viewFinder.findValueView(R.id.oldValuesValueId);

    String newValues = LocalizationUtils.getOthersString(this, "smd_newvalues") + ":";
    viewFinder.findTextView(R.id.newValuesLabelId).setText(newValues);
    newValuesView = viewFinder.findValueView(R.id.newValuesValueId);

    furtherDetailsView = viewFinder.findValueView(R.id.furtherDetailsId);

    viewFinder.findTextView(R.id.assignedTeamLabelId).setText(LocalizationUtils.getOthersString(this, "smd_assignedteam"));
    assignedTeamView = viewFinder.findValueView(R.id.assignedTeamValueId);

    viewFinder.findTextView(R.id.lastChangedLabelId).setText(LocalizationUtils.getOthersString(this, "smd_lastchanged"));
    lastChangedView = viewFinder.findValueView(R.id.lastChangedValueId);

    commentLabelView = viewFinder.findTextView(R.id.commentLabelId);
    commentLabelView.setText(LocalizationUtils.getOthersString(this, "cr_comment"));
    commentValueView = viewFinder.findValueView(R.id.commentValueId);
  }

  @Override
  public void onFocusChanged(boolean hasFocus)
  {
    super.onFocusChanged(hasFocus);
    // The screen closes itself as soon as focus changes while the app is marked inactive.
    if (!AppState.isActive)
    {
      finish();
    }
  }

  @Override
  protected void populateViews()
  {
    // The header is built as the status text, then ": ", then the title localized from the "names"
    // group. When the request has a non-blank comment, " - comment" is appended, for example
    // "Open: Site Name - typo".
    super.populateViews();
    String title = LocalizationUtils.getGsdString(this, "names", changeRequest.getTitle());
    String headerText = changeRequest.getStatusText() + ": " + title;
    if (!StringUtils.isBlank(changeRequest.getComment()))
    {
      headerText += " - " + changeRequest.getComment();
    }
    headerView.setText(headerText);
    String requestId = LocalizationUtils.getOthersString(this, "smd_changerequestid") + ": " + changeRequest.getDetails();
    requestIdView.setText(requestId);
    // The colour comes from the raw state, before the label is changed below. So a negative state
    // still gets the colour picked by getStatusColor's default branch.
    statusView.setTextColor(getResources().getColor(getStatusColor(changeRequest.getState())));

    // For a negative state the stored label is cleared, so the "values" lookup below receives an
    // empty key instead of the old label.
    if(changeRequest.getState() < 0) {
      changeRequest.setStatusLabel("");
    }
    statusView.setText(LocalizationUtils.getGsdString(this, "values", changeRequest.getStatusLabel()));
    String timeStamp = LocalizationUtils.getOthersString(this, "smd_sent") + " " + changeRequest.getDate();
    timeStampView.setText(timeStamp);

    String requestedBy = changeRequest.getCode();

    // A blank requester code is replaced with an empty string, so blank text never reaches the
    // view as it is.
    if (StringUtils.isBlank(requestedBy))
    {
      requestedBy = "";
    }
    requestedByView.setText(requestedBy);
    siteIdView.setText(AppManager.getInstance().getCurrentSite().getSiteId());
    siteNameView.setText(AppManager.getInstance().getCurrentSite().getSiteName());
    countryView.setText(AppManager.getInstance().getCurrentSite().getCountry());

    // The old value comes from getShiftTime and the new value from getTimeRange. Each stays ""
    // when its source is blank or cannot be parsed, because the empty catch blocks swallow the
    // failure.
    String oldValueStr = "";
    String newValuesStr = "";

    // Both date titles hold epoch milliseconds as text. For example, "1700000000000" is parsed to
    // a long and then formatted through StringUtils.formatDate.
    if (changeRequest.getTitle().equalsIgnoreCase("Site_Closing_Date"))
    {
      if (!StringUtils.isBlank(changeRequest.getShiftTime()))
      {

        try
        {
          oldValueStr = StringUtils.formatDate(this, Long.parseLong(changeRequest.getShiftTime()));
        }
        catch (Exception e)
        {
        }
      }
      if (!StringUtils.isBlank(changeRequest.getTimeRange()))
      {
        try
        {
          newValuesStr = StringUtils.formatDate(this, Long.parseLong(changeRequest.getTimeRange()));
        }
        catch (Exception e)
        {
        }
      }
    }
    else if (changeRequest.getTitle().equalsIgnoreCase("Site_Opening_Date"))
    {
      if (!StringUtils.isBlank(changeRequest.getShiftTime()))
      {
        try
        {
          oldValueStr = StringUtils.formatDate(this, Long.parseLong(changeRequest.getShiftTime()));
        }
        catch (Exception e)
        {
        }
      }
      if (!StringUtils.isBlank(changeRequest.getTimeRange()))
      {
        try
        {
          newValuesStr = StringUtils.formatDate(this, Long.parseLong(changeRequest.getTimeRange()));
        }
        catch (Exception e)
        {
        }
      }
    }
    else if (changeRequest.getTitle().equalsIgnoreCase("Site_Status_Code"))

    {
      // Status-like titles store an ID, and the ID is turned into a name from the category given
      // as the second argument. Here only the new-value lookup is inside a try.
      if (!StringUtils.isBlank(changeRequest.getShiftTime()))
      {
        oldValueStr = LocalizationUtils.getNameById(this, "Site_Status", changeRequest.getShiftTime());
      }
      if (!StringUtils.isBlank(changeRequest.getTimeRange()))
      {
        try
        {
          newValuesStr = LocalizationUtils.getNameById(this, "Site_Status", changeRequest.getTimeRange());
        }
        catch (Exception e)
        {
        }
      }
    }
    else if (changeRequest.getTitle().equalsIgnoreCase("Organisational_Affiliation_Type_Code"))
    {
      if (!StringUtils.isBlank(changeRequest.getShiftTime()))
      {
        oldValueStr = LocalizationUtils.getNameById(this, "Organisational_Affiliation_type", changeRequest.getShiftTime());
      }
      if (!StringUtils.isBlank(changeRequest.getTimeRange()))
      {
        try
        {
          newValuesStr = LocalizationUtils.getNameById(this, "Organisational_Affiliation_type", changeRequest.getTimeRange());
        }
        catch (Exception e)
        {
        }
      }
    }

    else if (changeRequest.getTitle().equalsIgnoreCase("ROAD_TYPE_CODE"))
    {
      if (!StringUtils.isBlank(changeRequest.getShiftTime()))
      {
        oldValueStr = LocalizationUtils.getNameById(this, "ROAD_TYPE", changeRequest.getShiftTime());
      }
      if (!StringUtils.isBlank(changeRequest.getTimeRange()))
      {
        try
        {
          newValuesStr = LocalizationUtils.getNameById(this, "ROAD_TYPE", changeRequest.getTimeRange());
        }
        catch (Exception ex)
        {

        }
      }
    }
    else if (changeRequest.getTitle().equalsIgnoreCase("Longitude_No") || (changeRequest.getTitle().equalsIgnoreCase("Latitude_No")))
    {
      if (!StringUtils.isBlank(changeRequest.getShiftTime()))
      {
        try
        {
          // "%f" always prints six decimals in the default locale, so "4.9" becomes "4.900000". A
          // value that cannot be parsed leaves the string as "".
          oldValueStr = String.format("%f", Double.parseDouble(changeRequest.getShiftTime()));
        }
        catch (Exception e)
        {
        }
      }
      if (!StringUtils.isBlank(changeRequest.getTimeRange()))
      {
        try
        {
          newValuesStr = String.format("%f", Double.parseDouble(changeRequest.getTimeRange()));
        }
        catch (Exception e)
        {
        }
      }
    }
    else
    {
      // For any other title both raw strings are passed through as they are, and either one may be
      // null.
      oldValueStr = changeRequest.getShiftTime();
      newValuesStr = changeRequest.getTimeRange();
    }

    // Every branch's result goes through the "values" localization group, so a date or coordinate
    // string is also used as a lookup key.
    oldValuesView.setText(LocalizationUtils.getGsdString(this, "values", oldValueStr));
    newValuesView.setText(LocalizationUtils.getGsdString(this, "values", newValuesStr));

    lastChangedView.setText(StringUtils.formatDateTime(this, changeRequest.getStartTime()));

    // The comment text is looked up by the state number as a key, for example state 2 uses key
    // "2". The comment row is shown only when that lookup is non-blank. For requests that are not
    // closed, the row keeps its layout visibility.
    if (changeRequest.isClosed())
    {
      String comment = LocalizationUtils.getOthersString(this, changeRequest.getState() + "");
      if (!StringUtils.isBlank(comment))
      {
        commentValueView.setText(comment);
        commentValueView.setVisibility(View.VISIBLE);
        commentLabelView.setVisibility(View.VISIBLE);
      }
      else
      {
        commentValueView.setVisibility(View.GONE);
        commentLabelView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
    // Plays the slide-right animation instead of the default transition before the activity
    // closes.
    this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    finish();
  }

  @Override
  public void onClick(View v)
  {
    super.onClick(v);
    if (v.getId() == titleBar.backButton.getId())
    {
      onBackPressed();
    }
    else if (v.getId() == titleBar.homeButton.getId())
    {
      Navigator.getInstance().openHomeScreen(this);
      overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The order matters: the layout must exist before bindViews, and populateViews needs both the
    // request and the bound views.
    setContentView(R.layout.change_request_details_layout);
    loadChangeRequest();
    bindViews();
    populateViews();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // finish() does not return early, so the listener and status bar lines below still run on a
    // closing screen.
    if (!AppState.isActive)
    {
      finish();
    }
    PageCacheManager.getInstance(this).setListener(this);
    AppState.submissionStatusBar = findViewById(R.id.submissionStatusBarId);
    if (AppState.submissionStatusBar != null)
    {
      AppState.submissionStatusBar.attachResendListener(this);
    }
  }

  /**
   * A state from 0 to 5 gets its own colour, and any state not covered falls to darkGrey,
   * including negative ones. The check after the switch then overrides every state from 201 to 230
   * with rejected. For example, 215 first gets darkGrey from the default branch and is then
   * changed to rejected. The starting value is always replaced by the switch.
   */
  int getStatusColor(int statusCode)
  {
    int color = R.color.rejected_color;
    switch (statusCode)
    {
      case 0:

        color = R.color.new_color;
        break;
      case 1:
        color = R.color.Approved_color;
        break;
      case 2:
        color = R.color.rejected_color;
        break;
      case 3:
        color = R.color.overwritten_color;
        break;
      case 4:
        color = R.color.cancelled_color;
        break;

      case 5:
        color = R.color.implemented_color;
        break;
      case 201:
      case 202:
      case 203:
      case 204:
        color = R.color.rejected_color;
        break;
      default:
        color = R.color.darkGrey;
        break;
    }
    if (statusCode > 200 && statusCode < 231)
    {
      color = R.color.rejected_color;
    }
    return color;
  }
}
