/*
 * Shows one offer's title, description, validity and state, taken from the offers already held in
 * OffersManager. findOffer uses the first listed site and tries each offer state in turn. If no
 * offer is found, the screen shows an error text and hides Next. Otherwise Next passes the same
 * arguments Bundle to the navigation listener, which moves on to the opt-in step.
 */
package app.offer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.config2.LocalizationUtils;
import app.offerdata.OfferResult;
import app.offers2.OffersManager;
import app.offers2.OffersManager.OfferStatus;

import com.cynovia.engine.offerbank.ui.activity.OfferNavigationListener;
import com.cynovia.sitibv.retailsitemanager.R;

/**
 * The first step of an offer: its texts, validity and state at the site (arguments
 * "selectedOfferKey", "fromfargment", "selectedSites"). Next asks the host for the opt-in step.
 */
public class OfferDetailsFragment extends Fragment {

    private OfferNavigationListener navigationListener;

    public void setNavigationListener(OfferNavigationListener listener) {
        navigationListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offer_details, container, false);
        // The arguments must be set before the view is built, or the next line throws.
        final Bundle args = getArguments();
        // A missing "selectedOfferKey" reads as 0.
        OfferResult offer = findOffer(args.getInt("selectedOfferKey"), args.getString("selectedSites"));

        TextView title = (TextView) view.findViewById(R.id.offerDetailsTitle);
        TextView description = (TextView) view.findViewById(R.id.offerDetailsDescription);
        TextView validity = (TextView) view.findViewById(R.id.offerDetailsValidity);
        TextView state = (TextView) view.findViewById(R.id.offerDetailsStatus);
        Button next = (Button) view.findViewById(R.id.offerDetailsNextButton);
        next.setText(LocalizationUtils.getOthersString(getActivity(), "Next"));
        // Without an offer, the other text views stay as the layout set them and Next is hidden.
        if (offer == null) {
            title.setText(LocalizationUtils.getOthersString(getActivity(), "offer_fetch_error"));
            next.setVisibility(View.GONE);
            return view;
        }
        title.setText(offer.getTitle());
        description.setText(offer.getDescription());
        // Joins the two dates with " - ", for example "2 - 9" for validFrom 2 and validTo 9.
        validity.setText(offer.getValidFrom() + " - " + offer.getValidTo());
        state.setText(LocalizationUtils.getOthersString(getActivity(), statusKey(offer.getStatus())));
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (navigationListener != null) {
                    // Hands over the unchanged arguments Bundle, so the next step receives the
                    // same offer key and sites.
                    navigationListener.onNavigationEvent(OfferNavigationListener.NavigationEvent.ON_NEXT_SELECTED, args);
                }
            }
        });
        return view;
    }

    /** The offer as held for the first of the sites, in whatever state it is there. */
    static OfferResult findOffer(int offerKey, String sites) {
        // With no sites there is nothing to look up, so the screen takes the error path.
        if (sites == null) {
            return null;
        }
        // Takes only the first id, trimmed: for example, "1001, 1002" gives "1001".
        String siteNo = sites.split(",")[0].trim();
        // The order of OfferStatus.values() decides which state wins when the offer is held in
        // more than one.
        for (OfferStatus status : OfferStatus.values()) {
            try {
                OfferResult offer = OffersManager.getInstance().getOffersByStatus(status, siteNo, offerKey);
                if (offer != null) {
                    return offer;
                }
            } catch (Exception e) {
                // No offers in this state at the site.
            }
        }
        return null;
    }

    private static String statusKey(OfferStatus status) {
        // Any state other than OPTEDIN or OPTEDOUT is shown with the pending text.
        switch (status) {
            case OPTEDIN:
                return "opted_in_offers";
            case OPTEDOUT:
                return "opted_out_offers";
            default:
                return "pending_offers";
        }
    }
}
