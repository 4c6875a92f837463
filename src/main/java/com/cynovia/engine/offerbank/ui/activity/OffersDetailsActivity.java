/*
 * Shows one offer's details, then an optional follow-on step, inside a single fragment container.
 * When opened from one of the offer list tabs, the details fragment is added straight away;
 * otherwise the offer is first fetched by key and stored in OffersManager before it is shown, and
 * exit confirmation is turned on. Details fragments call back through OfferNavigationListener to
 * push OfferNextFragment onto the back stack. backStackCount, kept current by onBackStackChanged,
 * decides whether Back pops that step or asks before leaving and clearing the saved offer
 * preferences.
 */
package com.cynovia.engine.offerbank.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.navigation.BaseActivity;

import app.config2.LocalizationUtils;

import app.core.AppUtils;
import app.core.Logger2;

import app.navigation.Navigator;

import app.http.ApiCall;
import app.http.ApiCallback;
import app.http.ApiResponse;

import app.api.ApiClient;

import app.offer.OfferPreferences;

import app.offerdata.OfferResult;

import app.offers2.OffersManager;

import app.offer.ui.OfferDetailsFragment;
import app.offer.ui.OfferNextFragment;
import app.offer.ui.OptedInOffersFragment;
import app.offer.ui.OptedOutOffersFragment;
import app.offer.ui.PendingOffersFragment;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

public class OffersDetailsActivity extends BaseActivity implements View.OnClickListener, OfferNavigationListener, FragmentManager.OnBackStackChangedListener {

    TitleBarLayout titleBar;
    ImageButton backButton, homeButton;
    FragmentManager fragmentManager;
    /**
     * Static and public: the simple name of the fragment this activity showed last, shared across
     * all instances.
     */
    public static String currentFragmentName;
    String offerKey;
    String fromFragment;
    String selectedSites;

    /**
     * True only on the fetch path; it makes the Home button ask before leaving.
     */
    boolean confirmBeforeExit;

    /**
     * Stays 0 while only the details fragment is shown, since that fragment is added without a
     * back stack entry; becomes 1 after the next step is pushed.
     */
    int backStackCount = 0;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_details);

        titleBar = (TitleBarLayout) findViewById(R.id.masterDataHeaderId);
        titleBar.headerText.setText(LocalizationUtils.getOthersString(this, "offer_details").toUpperCase());
        titleBar.setTitleBarListener(this);

        backButton = (ImageButton) findViewById(R.id.backImageButtonId);
        backButton.setOnClickListener(this);

        homeButton = (ImageButton) findViewById(R.id.homeButtonId);
        homeButton.setOnClickListener(this);

        fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);
        // After recreation the restored back stack may already hold an entry, so the count is read
        // here rather than assumed to be zero.
        backStackCount = fragmentManager.getBackStackEntryCount();
        // getExtras() must be non-null; the three extras may be null, except fromfargment, because
        // isDetailsFragment calls equals on it.
        offerKey = getIntent().getExtras().getString("selectedOfferKey");
        fromFragment = getIntent().getExtras().getString("fromfargment");
        selectedSites = getIntent().getExtras().getString("selectedSites");

        if (isDetailsFragment(fromFragment)) {
            // On recreation the fragment manager restores the container's fragment, so a details
            // fragment is added only when the container is empty.
            if (fragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
                showDetailsFragment();
            }
            confirmBeforeExit = false;
        } else {
            confirmBeforeExit = true;
            if (fragmentManager.findFragmentById(R.id.fragmentContainer) != null) {
                // A fragment is already in the container, restored after recreation, so no fetch
                // or progress dialog is started.
                return;
            }

            try {
                // Dismisses any earlier dialog before showing a new indeterminate one; a failure
                // while showing it is only logged.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                progressDialog = ProgressDialog.show(this, "", LocalizationUtils.getOthersString(this, "fetching_offer_details"), true);

            } catch (Exception ex) {
                Logger2.d("PROGRESS", ex.getMessage());
            }

            // Fetches the offer by key, passing a localized locale argument; each callback
            // dismisses progressDialog before handling the result.
            ApiClient.getInstance().getService().getSiteOffers(LocalizationUtils.getOthersString(this, "site_offers_locale"), offerKey).enqueue(new ApiCallback() {
                @Override
                public void onFailure(ApiCall apiCall, Throwable t) {
                    progressDialog.dismiss();
                    AppUtils.showAlertWithButton(OffersDetailsActivity.this, null, LocalizationUtils.getOthersString(OffersDetailsActivity.this, "offer_fetch_error"), LocalizationUtils.getOthersString(OffersDetailsActivity.this, "Ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming the error alert clears the stored offer preferences and
                            // then goes through onBackPressed, which asks for confirmation again
                            // because the back stack is empty.
                            OfferPreferences.getInstance(OffersDetailsActivity.this).clearPreferences();
                            OffersDetailsActivity.this.onBackPressed();

                        }
                    });

                }

                @Override
                public void onResponse(ApiCall apiCall, ApiResponse response) {
                    progressDialog.dismiss();
                    // Only HTTP 200 counts as success; any other code shows the same error alert
                    // as a network failure.
                    if (response.getCode() == 200) {
                        // The fetched offer is held under its sites, then shown as from a list tab.
                        try {
                            // A parse or store error is only logged, and the details fragment is
                            // still shown.
                            OffersManager.getInstance().storeOffers(OfferResult.parse(response.getBody()));
                        } catch (Exception e) {
                            Logger2.d("OFFER_BANK_MODULE", e.getMessage());
                        }
                        // showDetailsFragment commits while allowing state loss, so this call is
                        // allowed even if the activity state was already saved when the response
                        // arrived.
                        showDetailsFragment();

                    } else {
                        AppUtils.showAlertWithButton(OffersDetailsActivity.this, null, LocalizationUtils.getOthersString(OffersDetailsActivity.this, "offer_fetch_error"), LocalizationUtils.getOthersString(OffersDetailsActivity.this, "Ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                OfferPreferences.getInstance(OffersDetailsActivity.this).clearPreferences();
                                OffersDetailsActivity.this.onBackPressed();

                            }
                        });
                    }

                }
            });


        }

    }

    /**
     * True only for the tags of the three offer list tabs; any other non-null name gives false.
     */
    private boolean isDetailsFragment(String fragmentName) {

        if (fragmentName.equals(OptedInOffersFragment.TAG) || fragmentName.equals(OptedOutOffersFragment.TAG) || fragmentName.equals(PendingOffersFragment.TAG)) {
            return true;
        }
        return false;
    }

    private void showDetailsFragment() {

        // Begin a transaction
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Add the details fragment to the container

        OfferDetailsFragment detailsFragment = new OfferDetailsFragment();
        currentFragmentName = OfferDetailsFragment.class.getSimpleName();

        Bundle bundle = new Bundle();
        // offerKey arrives as a String but is passed on as an int, so it must be a decimal
        // integer; e.g. "42" becomes 42, while null or "abc" throws NumberFormatException.
        bundle.putInt("selectedOfferKey", Integer.parseInt(offerKey));
        bundle.putString("fromfargment", fromFragment);
        if (selectedSites != null) {
            bundle.putString("selectedSites", selectedSites);
        }
        detailsFragment.setArguments(bundle);

        // Set directly here; onAttachFragment sets it again whenever a details fragment is
        // attached, which covers recreation.
        detailsFragment.setNavigationListener(this);
        // Added with no back stack entry, so it stays as the bottom screen; the commit below
        // allows state loss, so it can run from a network callback after the state is saved.
        ft.add(R.id.fragmentContainer, detailsFragment, "details");
        // Complete the changes added above
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A details fragment restored after recreation (or popped back to) has lost its listener.
        if (fragment instanceof OfferDetailsFragment) {
            ((OfferDetailsFragment) fragment).setNavigationListener(this);
        }
    }

    @Override
    public void onBackStackChanged() {
        // Keeps the cached count that onBackPressed reads in step with each push and pop.
        backStackCount = fragmentManager.getBackStackEntryCount();
        Log.i("OFFER_BANK_MODULE", "FragmentBackStack count: " + fragmentManager.getBackStackEntryCount());
    }

    @Override
    public void onNavigationEvent(NavigationEvent event, Bundle args) {
        // ON_NEXT_SELECTED is the only event; its Bundle becomes the next fragment's arguments.
        switch (event) {
            case ON_NEXT_SELECTED: {
                showNextFragment(args);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With no back stack entry, Back would leave the activity, so the user must confirm first.
        // E.g. after the next step is pushed the count is 1, and Back pops to the details screen,
        // which brings the count back to 0.
        if (backStackCount == 0) {
            AppUtils.showConfirmDialog(this, LocalizationUtils.getOthersString(this, "Confirm_Title"), LocalizationUtils.getOthersString(this, "submission_cancel_confirmation"), LocalizationUtils.getOthersString(this, "No"), LocalizationUtils.getOthersString(this, "Yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Leaving clears the offer preferences before the activity finishes.
                    OfferPreferences.getInstance(OffersDetailsActivity.this).clearPreferences();
                    finish();


                }
            });


        } else {
            super.onBackPressed();
        }
    }

    private void showNextFragment(Bundle bundle) {

        // Begin a transaction
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment;
        // Replaces the details fragment under the same "details" tag; addToBackStack lets Back
        // restore it.
        fragment = new OfferNextFragment();
        currentFragmentName = OfferNextFragment.class.getSimpleName();
        fragment.setArguments(bundle);
        // Replace the contents of the container with the new fragment
        ft.replace(R.id.fragmentContainer, fragment, "details");
        ft.addToBackStack(null);
        // Complete the changes added above
        ft.commit();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backImageButtonId: {
                onBackPressed();
            }
            break;
            case R.id.homeButtonId: {
                // Same confirmation as Back, but confirming opens the home screen instead of
                // finishing the activity.
                if (confirmBeforeExit) {

                    AppUtils.showConfirmDialog(this, LocalizationUtils.getOthersString(this, "Confirm_Title"), LocalizationUtils.getOthersString(this, "submission_cancel_confirmation"), LocalizationUtils.getOthersString(this, "No"), LocalizationUtils.getOthersString(this, "Yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OfferPreferences.getInstance(OffersDetailsActivity.this).clearPreferences();
                            Navigator.getInstance().openHomeScreen(OffersDetailsActivity.this);
                            OffersDetailsActivity.this.overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);

                        }
                    });
                } else {
                    Navigator.getInstance().openHomeScreen(this);
                    this.overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
                }

            }
            break;
            default:
                break;
        }
    }

}
