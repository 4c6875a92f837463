/*
 * Shows a site's information block, with name, address, status, affiliation, and opening and
 * closing dates as localized "label: value" lines. The constructor inflates the layout, and
 * initViews caches the text views and the edit button. showSiteInfo fills the lines from the
 * SiteAttributes that a RouteTrack returns from getProvider, and clearSiteInfo puts back the bare
 * labels. The caller sets what the edit button does through setEditButtonOnClickLister.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.overview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.core.StringUtils;
import app.site.SiteAttributes;
import app.track.RouteTrack;
import app.views.ViewFinder2;

import com.cynovia.sitibv.retailsitemanager.R;

public class CmdSiteInfoSection extends LinearLayout {

    /**
     * Set once by the constructor. Every localization lookup uses it, including those in
     * showSiteInfo, which ignores its activity argument.
     */
    public Context context;

    private TextView siteNameView;
    private TextView addressView;
    private TextView statusView;
    private TextView affiliationView;
    private TextView affiliationTypeView;
    private TextView tradingHoursView;
    private TextView closingDateView;
    private TextView openingDateView;
    private Button editButton;
    /**
     * Keeps the provider from the last showSiteInfo call that had one. clearSiteInfo does not
     * reset it.
     */
    private SiteAttributes siteInfo;

    public CmdSiteInfoSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.cmd_overview_site_information, this);
        initViews();
    }

    private void initViews() {
        ViewFinder2 uiFinder = new ViewFinder2(context);
        uiFinder.setRoot(this);

        uiFinder.findTitleView(R.id.siteInfoTitle).setText(LocalizationUtils
                .getOthersString(context, "cmd_site_information_label"));

        siteNameView = uiFinder.findTextView(R.id.title_site_name);
        addressView = uiFinder.findTextView(R.id.title_address);
        statusView = uiFinder.findTextView(R.id.site_status);
        affiliationView = uiFinder.findTextView(R.id.organizational_affiliation);
        affiliationTypeView = uiFinder.findTextView(R.id.affiliation_type);
        // Only clearSiteInfo writes to tradingHoursView. showSiteInfo leaves its text as it is.
        tradingHoursView = uiFinder.findTextView(R.id.trading_hrs_qty);


        // A separate ViewFinder2 is built with the root passed to its constructor, just for the
        // button lookup.
        editButton = new ViewFinder2(context, this).findButton(R.id.siteInfoEdit);
        editButton.setText(LocalizationUtils.getOthersString(context,
                ConfigKeys.fuelPricingEdit));

        // These lookups still use the first finder, which remains rooted at this view.
        closingDateView = uiFinder.findTextView(R.id.closing_date);
        openingDateView = uiFinder.findTextView(R.id.opening_date);

    }

    public void showSiteInfo(RouteTrack routeTrack,final Activity activity){

        // If the track or its provider is null, every line keeps its previous text. To get a blank
        // block, call clearSiteInfo.
        if(routeTrack!=null && routeTrack.getProvider() != null){
            siteInfo = routeTrack.getProvider();
            if(siteInfo!=null){

                siteNameView.setText(LocalizationUtils.getOthersString(context, ConfigKeys.smdSiteName) + ": "
                        + siteInfo.name);

                // Only the non-blank parts are added, each later part prefixed with ", ". For
                // example, address "1 Main St", blank city, country "France" and postcode "75001"
                // give "1 Main St, France, 75001". A blank address with city "Lyon" gives ",
                // Lyon".
                String address = "";
                if (!StringUtils.isBlank(siteInfo.address))
                    address += siteInfo.address;
                if (!StringUtils.isBlank(siteInfo.city)) {
                    address += ", " + siteInfo.city;
                }
                if (!StringUtils.isBlank(siteInfo.countryName)) {
                    address += ", " + siteInfo.countryName;
                }
                if (!StringUtils.isBlank(siteInfo.postcode)) {
                    address += ", " + siteInfo.postcode;
                }
                addressView.setText(LocalizationUtils.getOthersString(context, "Address")
                        + ": " + address);


                // A statusCode of -1 leaves the lookup id as "". Any other code is turned into its
                // decimal string, so 3 becomes "3", and that string is passed to the Site_Status
                // name lookup.
                String siteStatus = "";
                if( siteInfo.statusCode != -1){
                    siteStatus+=siteInfo.statusCode;
                }

                statusView.setText(LocalizationUtils
                        .getOthersString(context, "cmd_site_status")
                        + ": "
                        + LocalizationUtils.getNameById(
                        context, "Site_Status", siteStatus));



                // The affiliation type is translated through the Organisational_Affiliation_type
                // lookup. A blank type shows only the label.
                String affiliation = "";
                if (!StringUtils.isBlank(siteInfo.affiliationType)) {
                    affiliation = LocalizationUtils.getNameById(
                            context, "Organisational_Affiliation_type",
                            siteInfo.affiliationType);
                }
                affiliationTypeView.setText(LocalizationUtils
                        .getOthersString(context, "cmd_affiliation_type_label")
                        + ": " + affiliation);

                // The affiliation code is shown raw, with no lookup. A null code would appear as
                // "null" through string concatenation.
                affiliationView.setText(LocalizationUtils
                        .getOthersString(context, "cmd_organisational_affiliation_label")
                        + ": " + siteInfo.affiliationCode);


                // Dates are numeric values, and zero or negative means no date, so only the label
                // is shown. The opening date below follows the same rule.
                String closingDate = "";
                if (siteInfo.closingDate >0) {
                    closingDate = StringUtils.formatDate(context,
                            siteInfo.closingDate);
                }
                closingDateView.setText(LocalizationUtils
                        .getOthersString(context, "cmd_site_closing_date")
                        + ": "
                        + closingDate);

                String openingDate = "";
                if(siteInfo.openingDate >0){
                    openingDate = StringUtils.formatDate(context, siteInfo.openingDate) ;
                }
                openingDateView.setText(LocalizationUtils
                        .getOthersString(context, "cmd_site_opening_date")
                        + ": "
                        + openingDate);
            }

        }
    }

    /**
     * Each line is reset to its label plus ": ". The status line is the exception: it uses the
     * unsent_competitors_status key followed by a single space. Trading hours also get their label
     * here.
     */
    public void clearSiteInfo(){

        siteNameView.setText(LocalizationUtils.getOthersString(context,
                ConfigKeys.smdSiteName)
                + ": ");

        addressView.setText(LocalizationUtils
                .getOthersString(context, "Address")
                + ": ");

        statusView.setText(LocalizationUtils.getOthersString(context,
                "unsent_competitors_status") + " ");

        affiliationTypeView.setText(LocalizationUtils
                .getOthersString(context, "cmd_affiliation_type_label")
                + ": ");

        affiliationView.setText(LocalizationUtils
                .getOthersString(
                        context, "cmd_organisational_affiliation_label")
                + ": ");
        tradingHoursView.setText(LocalizationUtils
                .getOthersString(
                        context, "cmd_trading_hours_label")
                + ": ");

        closingDateView.setText(LocalizationUtils
                .getOthersString(context, "cmd_site_closing_date")
                + ": ");

        openingDateView.setText(LocalizationUtils
                .getOthersString(context, "cmd_site_opening_date")
                + ": ");
    }

    /**
     * Replaces any earlier listener on the edit button.
     */
    public void setEditButtonOnClickLister(View.OnClickListener onClickListener) {
        if (editButton != null) {
            editButton.setOnClickListener(onClickListener);
        }
    }
}
