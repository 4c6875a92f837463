/*
 * Shows a site's history of recommended sell-in and sell-out prices as a table of blocks, with one
 * block per history entry and product rows inside each block. onCreate first reads the site's
 * permission bits into two flags. initViews then sets up the header, the status bar and the
 * conflict panel, picks the site named in the intent extras from AppState.nearbySites, and passes
 * the DataManager's sell-in and sell-out entry lists to populatePriceRows. That method pairs
 * entries by list index, pairs items within an entry by their currency field, and hides columns
 * that the flags forbid or that have no data. The activity shares state through static AppState
 * fields and finishes itself when the session fails or the login flag is cleared.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.core.AppState;
import app.core.Constants;
import app.core.StringUtils;
import app.changerequest.ChangeRequestGroup;
import app.cache.PageCacheManager;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.navigation.BaseActivity;
import app.navigation.Navigator;
import app.stock.model.ItemSnapshot;
import app.stock.model.StockEntry;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.PermissionsConflictLayout;

import java.util.ArrayList;

import app.permissions.PermissionManager;

import app.data.DataManager;

import app.views.ViewFinder2;
import app.views.ViewFinder;

/**
 * Activity shown for viewing the history of recommended prices.
 */
@SuppressLint("InflateParams")
public class RecommendedPriceHistoryActivity extends BaseActivity {
  /**
   * Outer table that receives one inflated block per history index; clearTableRows leaves its
   * first child untouched.
   */
  private TableLayout pricesTable;
  // site data
  private ChangeRequestGroup selectedFuel;
  /**
   * Header label set once, from the selected site's category, while the first block is built; it
   * keeps its inflated text when there are no blocks.
   */
  private TextView titleText;
  /**
   * Panel shown when data and permission flags disagree; the code here only ever makes it visible
   * and never hides it again.
   */
  private PermissionsConflictLayout permissionsConflictLayout;
  /**
   * Text from the intent extra under Constants.currencyKey, appended after the translated currency
   * label in every block.
   */
  private String subtitle;

  // permissions
  private boolean canViewSellIn;
  /**
   * Both flags are cached from the site rights in loadPermissionFlags and must be set before
   * populatePriceRows reads them, which onCreate ensures by calling it before initViews.
   */
  private boolean canViewSellOut;

  /* ==========================================================
   * View setup
   * ========================================================== */
  
  private void initViews() {
    // Stores this layout's status bar in the single static AppState slot; onResume repeats this so
    // the slot points at this screen's bar whenever the screen comes back to the foreground.
    AppState.submissionStatusBar = findViewById(R.id.historyRecommendedPricesSubmissionStatusBarId);
    // Registers this activity as the cache manager's listener; onResume registers it again.
    PageCacheManager.getInstance(this).setListener(this);

    titleBar = findViewById(R.id.historyRecommendedPricesHeader);
    // The header text is the translated history title from the Others group, in upper case.
    titleBar.headerText.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingRecommendedPricesHistory).toUpperCase());
    titleBar.setVisibility(View.VISIBLE);
    titleBar.setTitleBarListener(this);

    ViewFinder vf = new ViewFinder(this, this);
    titleText = vf.findTextView(R.id.historyRecommendedPricesTitle);

    pricesTable = findViewById(R.id.historyRecommendedPricesTable);

    permissionsConflictLayout = findViewById(R.id.permissions_conflict_layout);
    // The email button text uses the same permission_email string that populatePriceRows later
    // passes as the email target.
    permissionsConflictLayout.setEmailButtonContent(LocalizationUtils.getOthersString(this, "permission_email"));

    // Load page detail
    Bundle b = getIntent().getExtras();
    // When the intent carries no extras, b is null and this line throws; initViews ends there and
    // onCreate catches the exception, so the table stays unfilled.
    String SiteID = b.getString(Constants.shellSiteIndexKey);
    subtitle = b.getString(Constants.currencyKey);

    // Picks the first nearby site whose title equals the SiteID extra and stops searching at that
    // match.
    selectedFuel = null;
    for (ChangeRequestGroup site : AppState.nearbySites) {
      if (site.getTitle().equals(SiteID)) {
        selectedFuel = site;
        break;
      }
    }

    // Fallback: with no match, the first nearby site is used; with an empty array, selectedFuel
    // stays null.
    if (selectedFuel == null && AppState.nearbySites.length > 0) {
      selectedFuel = AppState.nearbySites[0];
    }

    // Load selected site's historical prices
    DataManager dm = DataManager.getInstance(this);
    // The lists are taken as they stand in the DataManager; product rows are filtered later by the
    // DataManager's siteId, not by the SiteID extra.
    ArrayList<StockEntry> sellinPricesList = dm.sellInEntries;
    ArrayList<StockEntry> selloutPricesList = dm.sellOutEntries;

    // Load prices
    populatePriceRows(sellinPricesList, selloutPricesList);
  }

  private void loadPermissionFlags() {
    // Rights are looked up for the DataManager's siteId, and the int in their position field is
    // treated as a bit set.
    int permissionFlags = PermissionManager.getInstance(this).getSiteRights(DataManager.getInstance(this).siteId).position;

    // cache common permissions
    canViewSellIn = (permissionFlags & 0x10) == 16;
    canViewSellOut = (permissionFlags & 8) == 8;
  }

  /* ==========================================================
   * Session handling
   * ========================================================== */
  
  @Override public void onSessionStateChanged(boolean sessionDidSucceed) {
    // A failed session closes the screen after the base class has handled the change.
    super.onSessionStateChanged(sessionDidSucceed);
    if (! sessionDidSucceed) {
      finish();
    }
  }

  /* ==========================================================
   * Navigation
   * ========================================================== */
  
  @Override public void onBackPressed() {
    super.onBackPressed();

    // Plays the slide-right exit animation after the base class has handled back, then closes the
    // screen.
    this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    finish();
  }

  @Override public void onClick(View v) {
    super.onClick(v);

    // The back button goes through onBackPressed, so it gets the same exit animation as the system
    // back key.
    if (v.getId() == this.titleBar.backButton.getId()) {
      this.onBackPressed();
      finish();

    } else if (v.getId() == this.titleBar.homeButton.getId()) {
      // Home opens the home screen with a zoom-out transition and closes this screen.
      Navigator.getInstance().openHomeScreen(this);
      this.overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
      finish();
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.history_recommended_prices);

    // Permission flags are read before initViews because populatePriceRows, called at the end of
    // initViews, chooses columns and the conflict panel from them.
    loadPermissionFlags();
    // Any exception from initViews or populatePriceRows is printed and swallowed; views set up
    // before the failure keep their state and the rest stay as inflated.
    try {
      initViews();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override protected void onResume() {
    super.onResume();

    PageCacheManager.getInstance(this).setListener(this);
    // On resume the status bar is looked up under the same ID as in initViews, and the resend
    // listener is attached when it is present.
    AppState.submissionStatusBar = findViewById(R.id.historyRecommendedPricesSubmissionStatusBarId);
    if (AppState.submissionStatusBar != null) {
      AppState.submissionStatusBar.attachResendListener(this);
    }

    // Closes the screen when the shared AppState login flag is false on resume.
    if (! AppState.isLoggedIn) {
      finish();
    }
  }

  /* ==========================================================
   * Table population
   * ========================================================== */
  
  public void clearTableRows (final TableLayout tableLayout) {
    // The first child (index 0) is left alone. Each later child that is a TableRow has its own
    // children removed but stays in the table, and other view types are skipped; with one or no
    // children the loop does nothing.
    int rowCount = tableLayout.getChildCount();
    int firstRow = 1;

    for (int index = firstRow; index < rowCount; index++) {
      View child = tableLayout.getChildAt(index);

      if (child instanceof TableRow) {
        ((ViewGroup) child).removeAllViews();
      }
    }
  }

  private void populatePriceRows(ArrayList sellinPricesList, ArrayList selloutPricesList) {
    // Runs first so rows from an earlier call are emptied before new blocks are added.
    clearTableRows(pricesTable);

    // Get number of rows
    int rowCount = 0;
    // rowCount becomes the larger of the two list sizes, so one block is built per index of the
    // longer list; for example, 3 sell-in and 5 sell-out entries give 5 blocks, and the last two
    // have no sell-in entry.
    boolean shouldShowConflictLabel = false;

    // A null or empty list that the user may view raises the conflict panel; an empty list without
    // the matching permission does not.
    if (sellinPricesList != null && sellinPricesList.size() > 0) {
      rowCount = (sellinPricesList.size() > 0) ? sellinPricesList.size() : rowCount;
    } else {
      if (canViewSellIn) {
        shouldShowConflictLabel = true;
      }
    }
    if (selloutPricesList != null && selloutPricesList.size() > 0) {
      rowCount = (rowCount < selloutPricesList.size()) ? selloutPricesList.size() : rowCount;
    } else {
      if (canViewSellOut) {
        shouldShowConflictLabel = true;
      }
    }

    // check if permissions should conflict
    if (canViewSellIn && canViewSellOut && sellinPricesList != null && sellinPricesList.size() > 0 && selloutPricesList != null && selloutPricesList.size() > 0) {
      // check that prices have the same number of entries
      if (selloutPricesList.size() != sellinPricesList.size()) {
        // Example: with both permissions, 4 sell-in and 5 sell-out entries raise the panel, while
        // equal sizes do not.
        shouldShowConflictLabel = true;
      }
    }

    if (shouldShowConflictLabel) {
      // The email body joins four localized strings with spaces; the same text is built again for
      // the per-block sell-out check below.
      String emailMessage = LocalizationUtils.getOthersString(this, "permission_error") + " ";
      emailMessage += LocalizationUtils.getOthersString(this, "viewing") + " ";
      emailMessage += LocalizationUtils.getOthersString(this, "RSOP_NSIP_permission") + " ";
      emailMessage += LocalizationUtils.getOthersString(this, "comprice_focal");

      permissionsConflictLayout.setConflictMessage(LocalizationUtils.getOthersString(this, "permission_conflict_2"));
      permissionsConflictLayout.setEmailDetails(LocalizationUtils.getOthersString(this, "permission_email"), LocalizationUtils.getOthersString(this, "permission_email_subject"), emailMessage);
      permissionsConflictLayout.setVisibility(View.VISIBLE);
    }

    // Get StockEntry data for row header
    for (int curRow = 0; curRow < rowCount; curRow ++) {

      // Create and populate row
      LayoutInflater vi = LayoutInflater.from(this);
      // Inflated with no parent, so the XML layout parameters of the block's root are not applied;
      // the block is added to pricesTable at the end of this iteration.
      View v = (LinearLayout) vi.inflate(R.layout.history_recommended_prices_row, null);

      // The title is set only on the first block and only when at least one block exists;
      // selectedFuel must be non-null at this point.
      if (curRow == 0) {
        // Set site name via header title cell
        titleText.setText(selectedFuel.getCategory());
      }
      TableLayout recommendedPricesTable = v.findViewById(R.id.history_recommendedPricesTable);
      // ivf is rooted at the block for its header cells and is re-rooted at each product row
      // further down.
      ViewFinder2 ivf = new ViewFinder2(this);
      ivf.setRoot(v);

      TextView recommendedPricesSubTitle1 = ivf.findTextView(R.id.history_recommendedPricesSubTitle1);
      TextView recommendedPricesSubTitle2 = ivf.findTextView(R.id.history_recommendedPricesSubTitle2);
      TextView recommendedPricesCurrency = ivf.findLabel(R.id.history_recommendedPricesCurrency);
      TextView recommendedPricesTableCell2 = ivf.findLabel(R.id.history_recommendedPricesTableCell2);
      TextView recommendedPricesTableCell3 = ivf.findLabel(R.id.history_recommendedPricesTableCell3);

      recommendedPricesSubTitle1.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingSellInValid));
      recommendedPricesSubTitle2.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingSellOutValid));
      // The currency label ends with ": " and subtitle is then appended, so a label "Currency" and
      // a subtitle "EUR" give "Currency: EUR".
      recommendedPricesCurrency.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingCurrency) + ": ");
      recommendedPricesTableCell2.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingRecommendedPricesSellIn));
      recommendedPricesTableCell3.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingRecommendedPricesSellOut));
      recommendedPricesCurrency.setText(recommendedPricesCurrency.getText().toString() + subtitle);
      // Get sellin/sellout data
      StockEntry sellinPrices = null;
      // Each block pairs the entry at curRow with the entry at curRow + 1 in the same list, which
      // is used for matching items; an index past a list's end leaves its variable null. For a
      // 3-entry list at curRow 2, the current entry is index 2 and the next one is null.
      StockEntry sellinPricesNext = null;
      StockEntry selloutPrices = null;
      StockEntry selloutPricesNext = null;

      if (sellinPricesList != null && sellinPricesList.size() > curRow) {
        sellinPrices = (StockEntry) sellinPricesList.get(curRow);
      }
      if (sellinPricesList != null && sellinPricesList.size() > curRow + 1) {
        sellinPricesNext = (StockEntry) sellinPricesList.get(curRow + 1);
      }
      if (selloutPricesList != null && selloutPricesList.size() > curRow) {
        selloutPrices = (StockEntry) selloutPricesList.get(curRow);
      }
      if (selloutPricesList != null && selloutPricesList.size() > curRow + 1) {
        selloutPricesNext = (StockEntry) selloutPricesList.get(curRow + 1);
      }

      // Get entities and set up/split
      int prices = 0;
      // Item counts of the four entries, with a missing entry counting as 0; these counts pick the
      // branch below: sell-in only, sell-out only, or mixed (which also covers neither).
      int pricesNext = 0;
      int selloutCount = 0;
      int selloutCountNext = 0;
      if (sellinPrices != null) {
        prices = sellinPrices.items.size();
        // Each subtitle gets the formatted timestamp of its own entry appended after the
        // translated label.
        recommendedPricesSubTitle1.setText(recommendedPricesSubTitle1.getText().toString() + StringUtils.formatDate(this, sellinPrices.timestamp));
      }
      if (sellinPricesNext != null) {
        pricesNext = sellinPricesNext.items.size();
      }
      if (selloutPrices != null) {
        selloutCount = selloutPrices.items.size();
        recommendedPricesSubTitle2.setText(recommendedPricesSubTitle2.getText().toString() + StringUtils.formatDate(this, selloutPrices.timestamp));
      }
      if (selloutPricesNext != null) {
        selloutCountNext = selloutPricesNext.items.size();
      }

      // Set up permission views
      if (!canViewSellIn || prices <= 0) {
        recommendedPricesSubTitle1.setVisibility(View.GONE);
        recommendedPricesTableCell2.setVisibility(View.GONE);

        LinearLayout delimiter = v.findViewById(R.id.sellInDelimID);
        if (delimiter != null) {
          delimiter.setVisibility(View.GONE);
        }
      } else {
        recommendedPricesSubTitle1.setVisibility(View.VISIBLE);
        recommendedPricesTableCell2.setVisibility(View.VISIBLE);
      }

      if (!canViewSellOut || selloutCount <= 0) {
        recommendedPricesSubTitle2.setVisibility(View.GONE);
        recommendedPricesTableCell3.setVisibility(View.GONE);

        LinearLayout delimiter = v.findViewById(R.id.sellOutDelimID);
        if (delimiter != null) {
          delimiter.setVisibility(View.GONE);
        }
      } else {
        recommendedPricesSubTitle2.setVisibility(View.VISIBLE);
        recommendedPricesTableCell3.setVisibility(View.VISIBLE);
      }

      // Populate sellin view if it has data AND sellout view does not
      if (prices > 0 && selloutCount == 0) {

        // With sell-in items but no sell-out items, a user who may view sell-out gets the conflict
        // panel and no rows for this block; sell-in rows are drawn only without sell-out
        // permission.
        if (canViewSellOut) {
          // Show RSOP permission issue
          String emailMessage = LocalizationUtils.getOthersString(this, "permission_error") + " ";
          emailMessage += LocalizationUtils.getOthersString(this, "viewing") + " ";
          emailMessage += LocalizationUtils.getOthersString(this, "RSOP_NSIP_permission") + " ";
          emailMessage += LocalizationUtils.getOthersString(this, "comprice_focal");

          permissionsConflictLayout.setConflictMessage(LocalizationUtils.getOthersString(this, "permission_conflict_2"));
          permissionsConflictLayout.setEmailDetails(LocalizationUtils.getOthersString(this, "permission_email"), LocalizationUtils.getOthersString(this, "permission_email_subject"), emailMessage);
          permissionsConflictLayout.setVisibility(View.VISIBLE);

        } else {

          for (int currentPrice = 0; currentPrice < prices; currentPrice++) {
            ItemSnapshot snapshot = sellinPrices.items.get(currentPrice);
            // Products that the DataManager does not list for its siteId are skipped before any
            // view is inflated.
            if (!DataManager.getInstance(this).containsProduct(DataManager.getInstance(this).siteId, snapshot.description)) {
              continue;
            }

            ItemSnapshot nextPricesSnapshot = null;
            // The next-entry item is first taken at the same index. If its currency differs by
            // exact compare, the whole next entry is searched case-insensitively, and when nothing
            // matches the same-index item is kept. For example, with current [X,Y] and next [Y,X],
            // index 0 gives Y for X, and the search then finds X.
            if (currentPrice < pricesNext) {
              nextPricesSnapshot = sellinPricesNext.items.get(currentPrice);

              // does this match?
              if (!nextPricesSnapshot.currency.equals(snapshot.currency) && pricesNext > 0) {
                // find matching currency

                for (ItemSnapshot candidate : sellinPricesNext.items) {
                  if (candidate.currency.equalsIgnoreCase(snapshot.currency)) {
                    nextPricesSnapshot = candidate;
                    break;
                  }
                }
              }
            }

            TableRow p = (TableRow) vi.inflate(R.layout.fuelprice_recommendedprices_row, null);
            ivf.setRoot(p);

            TextView recommendedPricesCell1 = ivf.findTextView(R.id.fuelPricing_recommendedPricesCell1);
            // The label is the site's product name, looked up by description, when
            // showProductNames is set; otherwise it is the item's currency field.
            recommendedPricesCell1.setText(
            	AppState.getSiteDetails().cultureSettings.showProductNames ?
            	DataManager.getInstance(this).findProduct(DataManager.getInstance(this).siteId, snapshot.description).siteName :
            	snapshot.currency
            );

            // In this sell-in-only row, Cell3, held in sellinCell and used as the sell-out column
            // in the mixed rows, is emptied, stripped of drawables and hidden along with its
            // delimiter.
            TextView sellinCell = ivf.findTextView(R.id.fuelPricing_recommendedPricesCell3);
            sellinCell.setGravity(Gravity.CENTER);
            sellinCell.setText("");
            sellinCell.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            sellinCell.setVisibility(View.GONE);

            LinearLayout delimiter = p.findViewById(R.id.sellOutDelimID);
            if (delimiter != null) {
              delimiter.setVisibility(View.GONE);
            }

            // Both branches fill Cell2 the same way, with the sell-in unit price formatted by the
            // sipFormat culture setting.
            if (nextPricesSnapshot == null) {
              String price = "" + snapshot.unitPrice;
              price = StringUtils.formatPrice(price, AppState.loadSiteDetails(this).cultureSettings.sipFormat, false);

              TextView selloutCell = ivf.findTextView(R.id.fuelPricing_recommendedPricesCell2);
              selloutCell.setGravity(Gravity.CENTER);

              // A negative unit price leaves the cell blank; zero and higher values are shown
              // formatted.
              if (snapshot.unitPrice >= 0) {
                selloutCell.setText(price);
                selloutCell.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
              } else {
                selloutCell.setText("");
              }

              // Without sell-in permission the rows are still built, but the price cell and its
              // delimiter are hidden.
              if (!canViewSellIn) {
                selloutCell.setVisibility(View.GONE);

                delimiter = p.findViewById(R.id.sellInDelimID);
                if (delimiter != null) {
                  delimiter.setVisibility(View.GONE);
                }
              }

            } else {

              String price = "" + snapshot.unitPrice;
              price = StringUtils.formatPrice(price, AppState.loadSiteDetails(this).cultureSettings.sipFormat, false);

              TextView selloutCell = ivf.findTextView(R.id.fuelPricing_recommendedPricesCell2);
              selloutCell.setGravity(Gravity.CENTER);
              if (snapshot.unitPrice >= 0) {
                selloutCell.setText(price);
                selloutCell.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
              } else {
                selloutCell.setText("");
              }

              if (!canViewSellIn) {
                selloutCell.setVisibility(View.GONE);

                delimiter = p.findViewById(R.id.sellInDelimID);
                if (delimiter != null) {
                  delimiter.setVisibility(View.GONE);
                }
              }
            }

            if (DataManager.getInstance(this).containsProduct(DataManager.getInstance(this).siteId, snapshot.description)) {
              // Each product row is followed by a horizontal separator row.
              recommendedPricesTable.addView(p);
              TableRow sepRow = ((TableRow) vi.inflate(R.layout.fuelprice_recommendedprices_delim_hor, null));
              recommendedPricesTable.addView(sepRow);
            }
          }
        }
    // Populate sellout view if it has data AND sellin view does not
      } else if (prices == 0 && selloutCount > 0) {

        // set up sellout rows
        for (int curSellout = 0; curSellout < selloutCount; curSellout++) {

          // Sell-out-only rows mirror the sell-in ones, except that there is no conflict check,
          // Cell2 is hidden, and Cell3 shows the sell-out price formatted with priceFormat instead
          // of sipFormat.
          ItemSnapshot snapshot = selloutPrices.items.get(curSellout);
          if (!DataManager.getInstance(this).containsProduct(DataManager.getInstance(this).siteId, snapshot.description)) {
            continue;
          }

          ItemSnapshot nextPricesSnapshot = null;
          if (curSellout < selloutCountNext) {
            // Uses the same next-entry matching as the sell-in branch, applied to the sell-out
            // entries.
            nextPricesSnapshot = selloutPricesNext.items.get(curSellout);

            // does this match?
            if (!nextPricesSnapshot.currency.equals(snapshot.currency) && selloutCountNext > 0) {
              // find matching currency

              for (ItemSnapshot candidate : selloutPricesNext.items) {
                if (candidate.currency.equalsIgnoreCase(snapshot.currency)) {
                  nextPricesSnapshot = candidate;
                  break;
                }
              }
            }
          }

          TableRow p = (TableRow) vi.inflate(R.layout.fuelprice_recommendedprices_row, null);
          ivf.setRoot(p);

          String description;
          if (AppState.getSiteDetails().cultureSettings.showProductNames) {
            // As above, the product name replaces the currency field only when showProductNames is
            // set.
            description = DataManager.getInstance(this).findProduct(DataManager.getInstance(this).siteId, snapshot.description).siteName;
          } else {
            description = snapshot.currency;
          }
          TextView recommendedPricesCell1 = ivf.findTextView(R.id.fuelPricing_recommendedPricesCell1);
          recommendedPricesCell1.setText(description);

          TextView sellinCell = ivf.findTextView(R.id.fuelPricing_recommendedPricesCell2);
          sellinCell.setGravity(Gravity.CENTER);
          sellinCell.setText("");
          sellinCell.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
          sellinCell.setVisibility(View.GONE);

          LinearLayout delimiter = p.findViewById(R.id.sellInDelimID);
          if (delimiter != null) {
            delimiter.setVisibility(View.GONE);
          }

          if (nextPricesSnapshot == null) {
            String price = "" + snapshot.unitPrice;
            price = StringUtils.formatPrice(price, AppState.loadSiteDetails(this).cultureSettings.priceFormat, false);

            TextView selloutCell = ivf.findTextView(R.id.fuelPricing_recommendedPricesCell3);
            selloutCell.setGravity(Gravity.CENTER);
            if (snapshot.unitPrice >= 0) {
              selloutCell.setText(price);
              selloutCell.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {
              selloutCell.setText("");
            }

            // Sell-out permission is also checked per row; without it the row is kept with only
            // its label visible, since Cell2 is already hidden.
            if (!canViewSellOut) {
              selloutCell.setVisibility(View.GONE);

              delimiter = p.findViewById(R.id.sellOutDelimID);
              if (delimiter != null) {
                delimiter.setVisibility(View.GONE);
              }
            }
          } else {
            String price = "" + snapshot.unitPrice;
            price = StringUtils.formatPrice(price, AppState.loadSiteDetails(this).cultureSettings.priceFormat, false);

            TextView selloutCell = ivf.findTextView(R.id.fuelPricing_recommendedPricesCell3);
            selloutCell.setGravity(Gravity.CENTER);
            if (snapshot.unitPrice >= 0) {
              selloutCell.setText(price);
              selloutCell.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {
              selloutCell.setText("");
            }

            if (!canViewSellOut) {
              selloutCell.setVisibility(View.GONE);

              delimiter = p.findViewById(R.id.sellOutDelimID);
              if (delimiter != null) {
                delimiter.setVisibility(View.GONE);
              }
            }
          }

          if (DataManager.getInstance(this).containsProduct(DataManager.getInstance(this).siteId, snapshot.description)) {
            recommendedPricesTable.addView(p);
            TableRow sep = ((TableRow) vi.inflate(R.layout.fuelprice_recommendedprices_delim_hor, null));
            recommendedPricesTable.addView(sep);
          }
        }
        // Both views have data (or neither has)
      } else {
        // onlinePrices collects the items of this sell-out entry whose currency matches no sell-in
        // item, compared case-insensitively; it is filled only when sell-out has more items than
        // sell-in. For example, sell-in [A,B] and sell-out [A,B,C] give [C].
        ArrayList<ItemSnapshot> onlinePrices = new ArrayList<ItemSnapshot>();
        ArrayList<ItemSnapshot> offlinePrices = new ArrayList<ItemSnapshot>();

        // This branch is also reached when both counts are 0, where sellinPrices may be null, so
        // the count already taken above is used here.
        int sellinPricesCount = prices;

        if (sellinPricesCount < selloutCount) {
        // there are more sellout prices than sellin prices,
        // find the ones without a sellin match and add them to array lists
        for (int i = 0; i < selloutCount; i++) {
          boolean alreadyExists = false;

          for (int j = 0; j < sellinPricesCount; j++) {
            ItemSnapshot selloutItem = selloutPrices.items.get(i);
            ItemSnapshot sellinItem = sellinPrices.items.get(j);

            if (selloutItem.currency.equalsIgnoreCase(sellinItem.currency)) {
              alreadyExists = true;

              break;
            }
          }

          if (!alreadyExists) {
            onlinePrices.add(selloutPrices.items.get(i));
          }
        }
        // offlinePrices is built the same way from the next sell-out and next sell-in entries;
        // when the next sell-in entry has no items, every next sell-out item is added.
        for (int i = 0; i < selloutCountNext; i++) {
          boolean alreadyExists = false;

          for (int j = 0; j < pricesNext; j++) {
            ItemSnapshot selloutItemNext = selloutPricesNext.items.get(i);
            ItemSnapshot sellinItemNext = sellinPricesNext.items.get(j);

            if (selloutItemNext.currency.equalsIgnoreCase(sellinItemNext.currency)) {
              alreadyExists = true;

              break;
            }
          }

          if (!alreadyExists) {
            offlinePrices.add(selloutPricesNext.items.get(i));
          }
        }
      }

      // Builds one row per sell-out item index, so sell-in items beyond selloutCount get no row.
      // In the example above, indexes 0 and 1 pair A and B with their sell-out matches, and index
      // 2 takes C from onlinePrices with "-" for sell-in. When both counts are 0 the loop runs
      // zero times and the block is added with no product rows.
      for (int currentPrice = 0; currentPrice < selloutCount; currentPrice++) {
        ItemSnapshot snapshot = null;
        ItemSnapshot snapshotSellIn = null;
        // The sell-in item is taken from this entry while currentPrice is below its size; the next
        // sell-in entry is only searched for the same product. Past that size, snapshotSellIn
        // stays null, the sell-in cell shows "-" and the row is filled from the unmatched sell-out
        // list instead.
        if (currentPrice < prices) {
          snapshotSellIn = sellinPrices.items.get(currentPrice);
        }
        if (snapshotSellIn != null && currentPrice < pricesNext) {
          // snapshot is the same-product item from the next sell-in entry, found by the same
          // index-then-search rule used above.
          snapshot = sellinPricesNext.items.get(currentPrice);

          // does this match?
          if (!snapshot.currency.equals(snapshotSellIn.currency) && pricesNext > 0) {
            // find matching currency

            for (ItemSnapshot candidate : sellinPricesNext.items) {
              if (candidate.currency.equalsIgnoreCase(snapshotSellIn.currency)) {
                snapshot = candidate;
                break;
              }
            }
          }
        }

        // Starts as a new ItemSnapshot and is replaced below by the matching sell-out item or by
        // an unmatched one from onlinePrices.
        ItemSnapshot nextPricesSnapshot = new ItemSnapshot();
        if (snapshotSellIn != null) {
          // The sell-out price for a sell-in item comes from the first sell-out item of the same
          // entry whose currency matches case-insensitively; if none matches, the starting value
          // remains.
          for (int i = 0; i < selloutPrices.items.size(); i++) {
            if (snapshotSellIn.currency.equalsIgnoreCase(selloutPrices.items.get(i).currency)) {
              nextPricesSnapshot = selloutPrices.items.get(i);

              if (selloutPricesNext != null && i < selloutPricesNext.items.size()) {
                if (!selloutPricesNext.items.get(i).currency.equals(nextPricesSnapshot.currency)) {
                  for (ItemSnapshot candidate : selloutPricesNext.items) {
                    if (candidate.currency.equalsIgnoreCase(nextPricesSnapshot.currency)) {
                      break;
                    }
                  }
                }
              }
              break;
            }
          }
        } else if (onlinePrices.size() > 0) {
          // Without a sell-in item, the head of onlinePrices supplies the row and is removed, so
          // each unmatched sell-out item is used at most once, in list order.
          ItemSnapshot source = onlinePrices.get(0);
          if (selloutPricesNext != null) {
            if (selloutPricesNext.items != null && selloutPricesNext.items.size() > 0) {
              if (selloutPricesNext.items.size() > 0) {
                for (ItemSnapshot candidate : selloutPricesNext.items) {
                  if (candidate.currency.equalsIgnoreCase(source.currency)) {
                    break;
                  }
                }

                selloutPricesNext.items.get(0);
              }
            }
          }

          nextPricesSnapshot = source;

          onlinePrices.remove(0);
        }
        // Neither path found an item (no sell-out price for this product), or the site does not
        // sell its product: nothing to show.
        if (nextPricesSnapshot.description == null || !DataManager.getInstance(this).containsProduct(DataManager.getInstance(this).siteId, nextPricesSnapshot.description)) {
          continue;
        }

        String desc;
        // Without showProductNames, the currency field is shown instead of the product name looked
        // up by description.
        if (AppState.getSiteDetails().cultureSettings.showProductNames) {
          DataManager dm = DataManager.getInstance(this);
          desc = dm.findProduct(dm.siteId, nextPricesSnapshot.description).siteName;
        } else {
          desc = nextPricesSnapshot.currency;
        }
        // The sell-in column shows "-" when the row came from onlinePrices and otherwise the
        // sell-in price formatted with sipFormat; the sell-out price always uses priceFormat.
        String sellinUnitPrice;
        if (snapshotSellIn != null) {
          String price = "" + snapshotSellIn.unitPrice;
          sellinUnitPrice = StringUtils.formatPrice(price, AppState.loadSiteDetails(this).cultureSettings.sipFormat, false);
        } else {
          sellinUnitPrice = "-";
        }

        String price = "" + nextPricesSnapshot.unitPrice;
        String selloutUnitPrice = StringUtils.formatPrice(price, AppState.loadSiteDetails(this).cultureSettings.priceFormat, false);

        TableRow r = (TableRow) vi.inflate(R.layout.fuelprice_recommendedprices_row, null);
        ivf.setRoot(r);

        TextView recommendedPricesCell1 = ivf.findTextView(R.id.fuelPricing_recommendedPricesCell1);
        recommendedPricesCell1.setText(desc);

        TextView sellinData = ivf.findTextView(R.id.fuelPricing_recommendedPricesCell2);
        sellinData.setGravity(Gravity.CENTER);

        LinearLayout delimiter = r.findViewById(R.id.sellInDelimID);
        // Visibility depends on permission, not on data: with sell-in permission, the cell and its
        // delimiter are shown even when the text is "-".
        if (!canViewSellIn) {
          sellinData.setVisibility(View.GONE);
          if (delimiter != null) {
            delimiter.setVisibility(View.GONE);
          }
        } else {
          sellinData.setText(sellinUnitPrice);
          sellinData.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
          delimiter = r.findViewById(R.id.sellInDelimID);
          delimiter.setVisibility(View.VISIBLE);
        }

        TextView selloutData = ivf.findTextView(R.id.fuelPricing_recommendedPricesCell3);
        selloutData.setGravity(Gravity.CENTER);

        // In the same way, the sell-out text and its delimiter are shown only with sell-out
        // permission.
        if (!canViewSellOut) {
          selloutData.setVisibility(View.GONE);

          delimiter = r.findViewById(R.id.sellOutDelimID);
          if (delimiter != null) {
            delimiter.setVisibility(View.GONE);
          }
        } else {
          selloutData.setText(selloutUnitPrice);
          selloutData.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

          delimiter = r.findViewById(R.id.sellOutDelimID);
          delimiter.setVisibility(View.VISIBLE);
        }

        // Rows are attached only when the product is visible for the current site. The horizontal
        // separator is added only together with its row.
        if (DataManager.getInstance(this).containsProduct(DataManager.getInstance(this).siteId, nextPricesSnapshot.description)) {
          recommendedPricesTable.addView(r);
          TableRow sepRow = ((TableRow) vi.inflate(R.layout.fuelprice_recommendedprices_delim_hor, null));
          recommendedPricesTable.addView(sepRow);
        }
      }
    }

      // Every block is added, including one that received no product rows, so each call adds
      // rowCount blocks to pricesTable.
      pricesTable.addView(v);
    }
  }
}
