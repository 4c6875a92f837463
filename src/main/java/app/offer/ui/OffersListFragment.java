/*
 * Base class for one tab of offers. The view is built once, but each onResume fetches the site's
 * offers again with the localized locale text. The parsed offers are stored in OffersManager under
 * that site, then read back through the subclass's readOffers and drawn as rows. Fetch failures,
 * parse errors and empty tabs all end in showMessage, which clears the rows and shows a localized
 * text.
 */
package app.offer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.api.ApiClient;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.http.ApiCall;
import app.http.ApiCallback;
import app.http.ApiResponse;
import app.navigation.Navigator;
import app.offerdata.OfferResult;
import app.offers2.OffersException;
import app.offers2.OffersManager;

import com.cynovia.sitibv.retailsitemanager.R;

import java.util.List;

/**
 * One tab of the offer bank: the offers of the chosen site (extra "selectedSiteKey" of the host,
 * else the current site) that are in this tab's state. The site's offers are read again from the
 * offers bank each time the tab shows; tapping an offer opens its details.
 */
public abstract class OffersListFragment extends Fragment {

    private LinearLayout offersList;
    private TextView emptyText;
    private ProgressBar progressBar;

    /** The tab's tag, passed on to the details screen as the screen it came from. */
    protected abstract String getTabTag();

    /** The tab's offers at the site; throws OffersException (undeclared) when there are none. */
    protected abstract List readOffers(OffersManager manager, String siteId);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offers_list, container, false);
        offersList = (LinearLayout) view.findViewById(R.id.offersList);
        emptyText = (TextView) view.findViewById(R.id.offersEmptyText);
        progressBar = (ProgressBar) view.findViewById(R.id.offersProgressBar);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The id is null when neither the extra nor a current site exists; it is still sent as is.
        final String siteId = getSiteId();
        progressBar.setVisibility(View.VISIBLE);
        ApiClient.getInstance().getService().getOffers(LocalizationUtils.getOthersString(getActivity(), "site_offers_locale"), siteId)
                .enqueue(new ApiCallback() {
                    @Override
                    public void onResponse(ApiCall call, ApiResponse response) {
                        // The callback can arrive after the fragment is detached; returning early
                        // keeps it away from stale views.
                        if (!isAdded()) {
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                        // The offers are stored for the site before showOffers runs, because
                        // readOffers reads them back from the manager.
                        if (response.getCode() == 200) {
                            try {
                                OffersManager.getInstance().setSiteOffers(siteId, OfferResult.parse(response.getBody()));
                                showOffers(siteId);
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        showMessage("offer_fetch_error");
                    }

                    @Override
                    public void onFailure(ApiCall call, Throwable t) {
                        if (!isAdded()) {
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                        showMessage("offer_fetch_error");
                    }
                });
    }

    private String getSiteId() {
        // The host's extra wins; the current site is used only when the extra is missing.
        String siteId = getActivity().getIntent().getStringExtra("selectedSiteKey");
        if (siteId == null && AppState.currentSite != null) {
            siteId = AppState.currentSite.getSiteId();
        }
        return siteId;
    }

    private void showOffers(final String siteId) {
        // Clearing first keeps repeated resumes from adding the same rows again.
        offersList.removeAllViews();
        List offers;
        try {
            offers = readOffers(OffersManager.getInstance(), siteId);
        } catch (Exception e) {
            // The manager reports an empty tab by an OffersException whose message is a text key.
            if (e instanceof OffersException) {
                showMessage(e.getMessage());
                return;
            }
            // Any exception that is not an OffersException is rethrown unchanged.
            throw e;
        }
        // Hides an empty-tab text left over from an earlier resume.
        emptyText.setVisibility(View.GONE);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (Object item : offers) {
            final OfferResult offer = (OfferResult) item;
            View row = inflater.inflate(R.layout.offer_list_row, offersList, false);
            ((TextView) row.findViewById(R.id.offerRowTitle)).setText(offer.getTitle());
            ((TextView) row.findViewById(R.id.offerRowValidity)).setText(offer.getValidFrom() + " - " + offer.getValidTo());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the offer number as a string, along with this tab's tag and the site
                    // id.
                    Navigator.openOffersDetails(getActivity(), String.valueOf(offer.getOfferNo()), getTabTag(), siteId);
                }
            });
            offersList.addView(row);
        }
    }

    private void showMessage(String key) {
        // Any rows already drawn are removed, so the message is the only content shown.
        offersList.removeAllViews();
        emptyText.setText(LocalizationUtils.getOthersString(getActivity(), key));
        emptyText.setVisibility(View.VISIBLE);
    }
}
