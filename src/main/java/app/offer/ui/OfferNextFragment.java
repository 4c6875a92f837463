/*
 * Builds one check box per site named in "selectedSites" and keeps each box in step with its
 * OfferItem. On submit it turns the items into an opt-in request and sends it. Only after a 200
 * response are the manager's offers updated for each opted-in and opted-out site. The stored offer
 * preferences are then cleared, and an alert whose OK button finishes the host activity is shown.
 * A non-200 response or a failure shows an error and leaves the offers unchanged.
 */
package app.offer.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.api.ApiClient;
import app.config2.LocalizationUtils;
import app.core.AppUtils;
import app.http.ApiCall;
import app.http.ApiCallback;
import app.http.ApiResponse;
import app.offer.OfferPreferences;
import app.offerdata.OfferOptInRequest;
import app.offers2.OffersManager;

import com.cynovia.sitibv.retailsitemanager.R;

import java.util.List;

/**
 * The opt-in step of an offer: one tick box per site of the offer (all ticked at first). Submit
 * sends the ticked sites as opted in and the others as opted out; once the offers bank accepts,
 * the held offers take the new states and the screen closes.
 */
public class OfferNextFragment extends Fragment {

    /**
     * A raw list of OffersManager.OfferItem; the elements are cast wherever they are read.
     */
    private List items;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offer_next, container, false);
        final int offerKey = getArguments().getInt("selectedOfferKey");
        String sites = getArguments().getString("selectedSites");

        OffersManager manager = OffersManager.getInstance();
        // A null "selectedSites" becomes an empty array, so no boxes are added.
        items = manager.toOfferItems(OffersManager.findSitesByName(sites == null ? new String[0] : sites.split(",")));

        LinearLayout siteList = (LinearLayout) view.findViewById(R.id.offerSitesList);
        for (Object item : items) {
            final OffersManager.OfferItem offerItem = (OffersManager.OfferItem) item;
            CheckBox box = (CheckBox) inflater.inflate(R.layout.offer_site_row, siteList, false);
            box.setText(offerItem.getLabel());
            // Each box starts from the item's own selected state.
            box.setChecked(offerItem.isSelected());
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Keeps the item in step with the box, because submit reads the items and not
                    // the views.
                    offerItem.setSelected(isChecked);
                }
            });
            siteList.addView(box);
        }

        Button submit = (Button) view.findViewById(R.id.offerSubmitButton);
        submit.setText(LocalizationUtils.getOthersString(getActivity(), "Submit_Button"));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(offerKey);
            }
        });
        return view;
    }

    private void submit(final int offerKey) {
        // The request is built from the items' selected flags at the moment Submit is tapped.
        final OfferOptInRequest request = OffersManager.getInstance().buildOfferSummary(offerKey, items);
        // The dialog is kept in a field so that either callback can dismiss it.
        progressDialog = ProgressDialog.show(getActivity(), "", LocalizationUtils.getTranslatedString(getActivity(), "login", "label_load"), true);
        ApiClient.getInstance().getService().optIn(request).enqueue(new ApiCallback() {
            @Override
            public void onResponse(ApiCall call, ApiResponse response) {
                // Dismissed first on every path, so the dialog never stays up after a response.
                progressDialog.dismiss();
                // Any code other than 200 counts as a refusal, and the held offers keep their old
                // states.
                if (response.getCode() != 200) {
                    showError();
                    return;
                }
                // The request's lists are raw, so each site is turned into a String before the
                // manager is updated.
                for (Object site : request.getOptedIn()) {
                    OffersManager.getInstance().markOptedIn(String.valueOf(site), offerKey);
                }
                for (Object site : request.getOptedOut()) {
                    OffersManager.getInstance().markOptedOut(String.valueOf(site), offerKey);
                }
                // The manager is updated even when the fragment has already been detached; only
                // the UI steps are skipped.
                if (getActivity() == null) {
                    return;
                }
                OfferPreferences.getInstance(getActivity()).clearPreferences();
                AppUtils.showAlertWithButton(getActivity(), null, LocalizationUtils.getOthersString(getActivity(), "offer_submit_success"),
                        LocalizationUtils.getOthersString(getActivity(), "Ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Tapping OK closes the whole host activity, not only this step.
                                getActivity().finish();
                            }
                        });
            }

            @Override
            public void onFailure(ApiCall call, Throwable t) {
                // A transport failure gives the same error as a refused response.
                progressDialog.dismiss();
                showError();
            }
        });
    }

    private void showError() {
        // Skips the alert when the fragment is no longer attached to an activity.
        if (getActivity() == null) {
            return;
        }
        AppUtils.showAlert(getActivity(), null, LocalizationUtils.getOthersString(getActivity(), "offer_submit_error"));
    }
}
