/*
 * Competitors menu screen that offers two rows: capturing competitor prices and the competitor
 * site master data list. The price row shows only when the user holds both permission 32 and
 * permission 256. When permission 262144 is held, a red notice appears if any competitor route
 * track for the current site is unverified. This check runs on create and again on every resume.
 * Tapping a row hands navigation to Navigator, and this screen closes when it loses window focus.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.navigation.BaseActivity;
import app.navigation.Navigator;

import app.config.PreferenceStore;
import app.core.AppState;

import app.cache.PageCacheManager;

import app.track.RouteTrack;

import app.site.manager.SiteRepository;

import app.manager.AppManager;

import app.permissions.PermissionManager;

import com.cynovia.sitibv.retailsitemanager.R;

import java.util.ArrayList;
import java.util.List;

import app.config2.LocalizationUtils;

import app.views.ViewFinder2;

public class CompetitorMasterDataOverview extends BaseActivity
{

  private LinearLayout captureCompetitorPricesLayout;
  private TextView captureCompetitorPricesSeparator;
  private LinearLayout compMasterDataLayout;
  private TextView verifiedView;

  /**
   * Must run after setContentView, since it resolves views from the
   * competitor_master_data_overview layout. onClick later compares against the two row layouts
   * stored here.
   */
  private void initViews()
  {
    AppState.submissionStatusBar = findViewById(R.id.submissionStatusBarId);
    titleBar = findViewById(R.id.homeScreenHeader);
    titleBar.setTitleBarListener(this);
    String tittleText = LocalizationUtils.getOthersString(this, "Competitors");
    // The localized title is shown in upper case.
    titleBar.headerText.setText(tittleText.toUpperCase());
    captureCompetitorPricesLayout = findViewById(R.id.captureCompetitorPrices);
    captureCompetitorPricesSeparator = findViewById(R.id.captureCompetitorPricesSeparator);
    captureCompetitorPricesLayout.setOnClickListener(this);
    if (PermissionManager.getInstance(this).hasPermission(32) && PermissionManager.getInstance(this).hasPermission(256))
    {
      captureCompetitorPricesLayout.setVisibility(View.VISIBLE);
      captureCompetitorPricesSeparator.setVisibility(View.VISIBLE);
    }
    else
    {
      captureCompetitorPricesLayout.setVisibility(View.GONE);
      captureCompetitorPricesSeparator.setVisibility(View.GONE);
    }
    ViewFinder2 viewFinder = new ViewFinder2(this);
    viewFinder.styleRow(captureCompetitorPricesLayout);
    viewFinder.findTextView( R.id.captureCompetitorDescTitleId).setText(LocalizationUtils.getOthersString(this, "capture_competitor_prices"));

    compMasterDataLayout = findViewById(R.id.compMasterDataLayoutId);
    captureCompetitorPricesSeparator = findViewById(R.id.compMasterDataLayoutSeparator);
    compMasterDataLayout.setOnClickListener(this);
    viewFinder.styleRow(compMasterDataLayout);
    viewFinder.findTextView(R.id.compMasterDescTitleId).setText(LocalizationUtils.getOthersString(this, "competitor_site_master_data"));

    viewFinder.styleRow(compMasterDataLayout);
    verifiedView = viewFinder.findTextView(R.id.compMasterDataVerified);
    verifiedView.setText(LocalizationUtils.getOthersString(this, "user_verified_smd"));
    verifiedView.setTextColor(getResources().getColor(R.color.red));
  }

  // Keeps only the competitors whose site belongs to the current site
  private List filterSmdCompetitors(List competitors)
  {
    List filteredCompetitorsList = new ArrayList();

    for (int i = 0; i < competitors.size(); i++)
    {
      RouteTrack routeTrack = (RouteTrack) competitors.get(i);
      // Each track's label2 is resolved to a site within the logged-in country, and the track is
      // kept when that site's ID matches the current site, ignoring case. If getSite returns no
      // site (an empty one, whose ID is null), the track is skipped.
      if (AppState.currentSite.getSiteId().equalsIgnoreCase(SiteRepository.getInstance().getSite(this, PreferenceStore.getInstance().getUsername(this), routeTrack.label2).getSiteId()))
      {
        filteredCompetitorsList.add(routeTrack);
      }
    }
    return filteredCompetitorsList;
  }

  @Override
  public void onFocusChanged(boolean hasFocus)
  {

    super.onFocusChanged(hasFocus);
    // Any loss of window focus closes this screen, whether from a dialog or from moving to another
    // screen.
    if (!hasFocus)
    {
      finish();
    }
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
    overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
  }

  @Override
  public void onClick(View v)
  {
    super.onClick(v);
    if (v.getId() == titleBar.backButton.getId())
    {
      // finish() is called explicitly after onBackPressed, so the activity closes even if the base
      // class handling does not finish it.
      onBackPressed();
      finish();
    }
    else if (v.getId() == titleBar.homeButton.getId())
    {
      // onClick is already on the UI thread, so runOnUiThread runs the navigation at once, before
      // the finish() that follows.
      this.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          Navigator.getInstance().openHomeScreen(CompetitorMasterDataOverview.this);
          overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
        }
      });
      finish();
    }
    else if (v.getId() == captureCompetitorPricesLayout.getId())
    {
      this.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          // Passes false as the second argument to the price capture screen.
          Navigator.getInstance().openCaptureCompetitorPrices(CompetitorMasterDataOverview.this, false);
        }
      });
    }
    else if (v.getId() == compMasterDataLayout.getId())
    {
      this.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          Navigator.getInstance().openCompetitorSiteMasterDataList(CompetitorMasterDataOverview.this);
        }
      });
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.competitor_master_data_overview);
    // A failure while setting up the views is only printed, so the cache listener below is still
    // registered.
    try
    {
      initViews();
      if(PermissionManager.getInstance(this).hasPermission(262144)){
        updateVerifiedVisibility();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Registers this screen with the page cache. onResume does this again because the listener is
    // shared across screens.
    PageCacheManager.getInstance(this).setListener(this);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    PageCacheManager.getInstance(this).setListener(this);
    AppState.submissionStatusBar = findViewById(R.id.submissionStatusBarId);
    if (AppState.submissionStatusBar != null)
    {
      AppState.submissionStatusBar.attachResendListener(this);
    }
    if (!AppState.isActive)
    {
      finish();
    }
    // The unverified notice is refreshed on every resume, so a track verified on another screen is
    // reflected when the user comes back here.
    if(PermissionManager.getInstance(this).hasPermission(262144)){
      updateVerifiedVisibility();
    }
  }

  /**
   * The loop stops at the first unverified track and shows the notice. Each verified track before
   * that hides it, so for [verified, unverified] the notice ends up visible. An empty list leaves
   * the visibility as it was.
   */
  void updateVerifiedVisibility(){
    List competitorsList = filterSmdCompetitors(AppManager.getInstance().getRouteTracks(this));
    for (int i = 0; i < competitorsList.size(); i++) {
      RouteTrack compTrack = (RouteTrack) competitorsList.get(i);
      if (!compTrack.isVerified()) {
        verifiedView.setVisibility(View.VISIBLE);
        break;
      } else {
        verifiedView.setVisibility(View.GONE);
      }
    }
  }
}
