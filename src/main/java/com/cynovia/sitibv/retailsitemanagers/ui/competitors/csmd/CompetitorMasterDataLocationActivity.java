/*
 * Extends CmdAddLocationActivity, whose sharedSite carries both the site's stored point and the
 * pin's selected point. onCreate keeps a copy of the stored point and replaces the submit handler:
 * an unchanged pin just leaves, and otherwise submitPin runs on a worker thread. submitPin
 * restores the stored point, sends the selected one, reloads the site and keeps the new point.
 * onBackPressed always writes the kept point back, so after a submit sharedSite matches the
 * reloaded site.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd;

import android.os.Bundle;
import android.view.View;

import com.cynovia.sitibv.retailsitemanager.R;

import app.config2.LocalizationUtils;
import app.core.AppUtils;
import app.manager.AppManager;

/**
 * The location screen of the competitor site master data: the map pin of a listed competitor site
 * (the overview's "Use map"). Submit sends the pin's point as the site's coordinates, as the
 * overview's "Enter coordinates" does; an unmoved pin goes back without sending.
 */
public class CompetitorMasterDataLocationActivity extends CmdAddLocationActivity {

    /** The site's point as the screen opened (or as the submit reloaded it): the inherited buttons copy the pin into the site. */
    private double latitude;
    private double longitude;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        latitude = sharedSite.getLatitude();
        longitude = sharedSite.getLongitude();
        findViewById(R.id.location_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exact double comparison, so any movement of the pin counts as a change; an
                // untouched pin equals the kept point and the screen just goes back.
                if (sharedSite.getSelectedLatitude() == latitude && sharedSite.getSelectedLongitude() == longitude) {
                    onBackPressed();
                    return;
                }
                // The network calls in submitPin run off the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        submitPin();
                    }
                }).start();
            }
        });
    }

    /** Leaving (Previous, back, or after the submit) keeps the site's point as it was, or as the submit reloaded it. */
    @Override
    public void onBackPressed() {
        sharedSite.setLatitude(latitude);
        sharedSite.setLongitude(longitude);
        super.onBackPressed();
    }

    private void submitPin() {
        try {
            // Restores the kept point first, undoing anything the inherited buttons copied into
            // the stored point; only the selected point is sent as the new one.
            sharedSite.setLatitude(latitude);
            sharedSite.setLongitude(longitude);
            AppManager.getInstance().updateCoordinates(this, sharedSite.getSelectedLatitude(), sharedSite.getSelectedLongitude());
            AppManager.getInstance().refreshTrack(this, sharedSite.getId(), sharedSite.label2);
            // Taken from the reloaded current site, so a later back press writes the server's
            // point rather than the pre-submit one.
            latitude = AppManager.getInstance().getCurrentSite().getLatitude();
            longitude = AppManager.getInstance().getCurrentSite().getLongitude();
            AppManager.getInstance().setUpdated(true);
            AppUtils.showAlertAndGoBack(this, LocalizationUtils.getOthersString(this, "Confirm_Title"),
                    LocalizationUtils.getOthersString(this, "Confirm_Msg"), LocalizationUtils.getOthersString(this, "Ok"));
        } catch (Exception e) {
            AppUtils.showError(e, this, true);
        }
    }
}
