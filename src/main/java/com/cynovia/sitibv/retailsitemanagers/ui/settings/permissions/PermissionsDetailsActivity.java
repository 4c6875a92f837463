/*
 * Displays 21 permission rows, each set on or off from one bit of an integer permission mask, for
 * either the account itself or one site chosen by the caller. onCreate reads the intent extras,
 * binds and labels the views, then calls loadContent, which picks one of two paths from the isUser
 * extra. The account path only sets each row's state from the mask that PermissionManager returns.
 * The site path checks each bit against the site's rights entry, highlights bits that also fail
 * the plain isAllowed check, and gathers a multi-line conflict text that becomes the body of an
 * email in the conflict layout. The screen closes itself whenever AppState.isActive is false on
 * resume or on a session change.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.settings.permissions;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.navigation.BaseActivity;

import app.core.AppState;
import app.core.StringUtils;

import app.auth3.AuthManager;
import app.cache.PageCacheManager;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.model.PermissionFlags;
import app.model.ValueEntry;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.PermissionsConflictLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.PermissionsEntryLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import app.permissions.PermissionManager;

import app.views.ViewFinder;

/**
 *        This class presents the permissions assigned to current user.
 */

public class PermissionsDetailsActivity extends BaseActivity
{
    /**
     * Set from the isUserKey extra, and false when that extra is absent. True selects the account
     * path in loadContent and the uppercased account title in bindViews. False selects the site
     * path and the site-name title.
     */
    private boolean isUser;
    /**
     * selectedSiteId keys the site rights lookup in applyPermissionStates. It falls back to "-1"
     * when the extra is missing or empty. siteName is used only in the site-path title and may
     * stay null.
     */
    private String selectedSiteId, siteName;

    /**
     * Last mask returned by PermissionManager.getPermissions. The account path tests its bits with
     * hasFlag. The site path stores it but checks bits through the manager instead.
     */
    private int permissionFlags;

    /**
     * Section headings whose text is set once in bindViews from localized strings. They carry no
     * permission state.
     */
    private TextView captureCompTitle, compDetailsTitle, diagnosticTitle, customerFeedbackTitle;
    private TextView fuelPricingTitle, messagesTitle, masterDataTitle, pelraRioTitle, siteEventTitle;
    /**
     * Its initial visibility comes from the layout. Only applyPermissionStates changes it, to
     * VISIBLE, and only when it has built conflict text.
     */
    private PermissionsConflictLayout conflictLayout;

    /**
     * One row per permission bit. Either apply method gives each row its localized label and an
     * allowed flag, and the site path may also recolour the row's nameView.
     */
    private PermissionsEntryLayout viewCompEntry, reportCompEntry, compDetailsEntry, compRankingEntry;
    private PermissionsEntryLayout viewPumpPriceEntry, reportPumpPriceEntry;
    private PermissionsEntryLayout viewPumpVolEntry, reportPumpVolEntry;

    private PermissionsEntryLayout viewNsipEntry, viewRsopEntry;
    private PermissionsEntryLayout messagesEntry;
    private PermissionsEntryLayout receiveNsipEntry,deliveryEntry;
    private PermissionsEntryLayout receiveRsopEntry;
    /**
     * siteDetailsEntry uses bit 2, diagnosticViewEntry bit 131072 and customerFeedbackEntry bit
     * 1048576. The stock and site-event rows on the next line use bits 8192, 16384, 32768 and
     * 65536.
     */
    private PermissionsEntryLayout siteDetailsEntry,diagnosticViewEntry,customerFeedbackEntry;
    private PermissionsEntryLayout stockViewEntry, stockReportEntry,siteEventViewEntry,siteEventReportEntry;
    /**
     * Builds an error message listing the missing competitor, NSIP/RSOP and pump permissions.
     *
     * @return String error text, empty if neither viewing nor reporting is missing.
     */
    private String buildPermissionErrorText()
    {
        // The text always starts with the permission_error prefix and a space. Whether it is kept
        // is decided only at the end, so all parts are appended first.
        String errorText = LocalizationUtils.getOthersString(this, "permission_error") + " ";

        // These five booleans are copied from the flags object below and decide which localized
        // parts are joined. They start false, so an allowed bit adds nothing.
        boolean hasNoViewing = false;
        boolean hasNoReporting = false;

        boolean hasNoCompPermission = false;
        boolean hasNoNSIPRSOPPermission = false;
        boolean hasNoPumpPermission = false;

        // Uses isAllowed without a site entry. This is the same check applyPermissionStates uses
        // to decide that one of its first eight rows is highlighted.
        PermissionManager pm = PermissionManager.getInstance(this);

        // PermissionFlags serves as a scratch record. Every check below sets viewing or reporting
        // plus one group field, so at least one of viewing and reporting is true whenever any of
        // the eight bits is denied.
        PermissionFlags flags = new PermissionFlags();

        // Bits 32 and 256 feed the comp group. Bits 128 and 1024 set pumpViewing, 64 and 512 set
        // pumpReporting, and 16 and 8 set nsip and rsop. These are the same eight bits as the
        // first eight rows checked in applyPermissionStates.
        if (!pm.isAllowed(32))
        {
            flags.viewing = true;
            flags.comp = true;
        }

        if (!pm.isAllowed(256))
        {
            flags.reporting = true;
            flags.comp = true;
        }

        // The two pump fields are merged into one flag below, so for the wording only the viewing
        // or reporting field set alongside matters.
        if (!pm.isAllowed(128))
        {
            flags.viewing = true;
            flags.pumpViewing = true;
        }

        if (!pm.isAllowed(1024))
        {
            flags.reporting = true;
            flags.pumpViewing = true;
        }

        if (!pm.isAllowed(64))
        {
            flags.viewing = true;
            flags.pumpReporting = true;
        }

        if (!pm.isAllowed(512))
        {
            flags.reporting = true;
            flags.pumpReporting = true;
        }

        // Bits 16 and 8 only ever add to viewing; neither sets reporting.
        if (!pm.isAllowed(16))
        {
            flags.viewing = true;
            flags.nsip = true;
        }

        if (!pm.isAllowed(8))
        {
            flags.viewing = true;
            flags.rsop = true;
        }

        hasNoViewing = flags.viewing;
        hasNoReporting = flags.reporting;
        hasNoCompPermission = flags.comp;
        // NSIP and RSOP share one phrase, as do the two pump fields, so denying both bits of a
        // pair still adds the phrase only once.
        hasNoNSIPRSOPPermission = flags.nsip || flags.rsop;
        hasNoPumpPermission = flags.pumpViewing || flags.pumpReporting;

        // Picks the verb part. Both denied gives "viewing/reporting", otherwise the single denied
        // one is used. With neither denied nothing is added here, and the text is cleared at the
        // end anyway.
        if (hasNoViewing && hasNoReporting)
        {
            errorText += LocalizationUtils.getOthersString(this, "viewing") + "/" + LocalizationUtils.getOthersString(this, "reporting");
        }
        else if (hasNoViewing)
        {
            errorText += LocalizationUtils.getOthersString(this, "viewing");
        }
        else if (hasNoReporting)
        {
            errorText += LocalizationUtils.getOthersString(this, "reporting");
        }

        // Group phrases follow the verb in the fixed order comp, NSIP/RSOP, pump. They are joined
        // by " / " only between phrases that are both present.
        if (hasNoCompPermission)
        {
            errorText += " " + LocalizationUtils.getOthersString(this, "comp_permission");
        }

        // Adds the separator between comp and NSIP/RSOP only when both are present, so a lone
        // phrase gets no dangling slash.
        if (hasNoCompPermission && hasNoNSIPRSOPPermission)
        {
            errorText += " / ";
        }

        if (hasNoNSIPRSOPPermission)
        {
            errorText += LocalizationUtils.getOthersString(this, "RSOP_NSIP_permission");
        }

        // Adds the slash before the pump phrase when any earlier phrase exists. Example: with only
        // bits 32 and 128 denied, viewing, comp and pumpViewing are set. That gives the prefix,
        // viewing, a space, the comp phrase, " / ", the pump phrase, a space and comprice_focal.
        if ((hasNoCompPermission || hasNoNSIPRSOPPermission) && (hasNoPumpPermission))
        {
            errorText += " / ";
        }

        if (hasNoPumpPermission)
        {
            errorText += LocalizationUtils.getOthersString(this, "pump_permission");
        }

        // The closing comprice_focal phrase is always appended, with a leading space.
        errorText += " " + LocalizationUtils.getOthersString(this, "comprice_focal");

        // Every denied bit sets viewing or reporting, so this clears the text exactly when all
        // eight bits pass isAllowed. Callers can therefore test the result for emptiness.
        if (!hasNoViewing && !hasNoReporting)
        {
            errorText = "";
        }

        return errorText;
    }

    /**
     * Reads incoming intent extras.
     */
    private void readIntentExtras()
    {
        // Must run before bindViews, which reads isUser and siteName to build the title.
        Intent intent = getIntent();

        // With no intent the fields keep their defaults: isUser false, and selectedSiteId and
        // siteName null. That sends loadContent down the site path with a null site id.
        if (intent != null)
        {
            isUser = intent.getBooleanExtra("isUserKey", false);
            selectedSiteId = intent.getStringExtra("selectedSiteKey");

            // When an intent exists, a missing or empty site key becomes "-1", so getSiteRights
            // receives a non-empty id.
            if (StringUtils.isNullOrEmpty(selectedSiteId))
            {
                selectedSiteId = "-1";
            }

            siteName = intent.getStringExtra("siteNameKey");
        }
    }

    /**
     * Sets enable or disable state on each permission flag of the selected site
     * and shows a conflict message for permissions that are missing.
     */
    private void applyPermissionStates()
    {
        // Runs only on the site path. permissionFlags is refreshed here, but this method reads no
        // bits from it; its checks go through isAllowedFor and isAllowed.
        PermissionManager pm = PermissionManager.getInstance(this);
        permissionFlags = pm.getPermissions();
        // This site's rights entry is the argument of every isAllowedFor call below, so each row's
        // state reflects this site.
        ValueEntry entry = pm.getSiteRights(selectedSiteId);

        // hasPermErrors collects denials for one group at a time and is reset after that group's
        // summary. errorText grows by one line per group, with lines joined by newlines.
        boolean hasPermErrors = false;
        String errorText = "";

        // Each row follows the same pattern: isAllowedFor with the site entry sets the row's
        // state. Only when that check fails and isAllowed without an entry also fails is the label
        // turned dark red and bold and its group flagged.
        if (pm.isAllowedFor(32, entry))
        {
            viewCompEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_comp"), true);
        }
        else
        {
            // Reached whenever the site check fails. A bit that passes isAllowed still shows as
            // not allowed here, but gets no highlight and adds no text.
            viewCompEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_comp"), false);

            if (!pm.isAllowed(32))
            {
                hasPermErrors = true;
                // setTypeface keeps the label's current typeface and only adds bold, so its font
                // family is kept.
                viewCompEntry.nameView.setTextColor(getResources().getColor(R.color.darkRed));
                viewCompEntry.nameView.setTypeface(viewCompEntry.nameView.getTypeface(),
                        Typeface.BOLD);
            }
        }

        // Bit 256 pairs with bit 32 in the comp phrase of buildPermissionErrorText.
        if (pm.isAllowedFor(256, entry))
        {
            reportCompEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_report_comp"), true);
        }
        else
        {
            reportCompEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_report_comp"), false);

            if (!pm.isAllowed(256))
            {
                hasPermErrors = true;
                reportCompEntry.nameView.setTextColor(getResources().getColor(R.color.darkRed));
                reportCompEntry.nameView.setTypeface(reportCompEntry.nameView.getTypeface(),
                        Typeface.BOLD);
            }
        }

        // Bits 8 and 16 both feed the shared NSIP/RSOP phrase of the first summary line.
        if (pm.isAllowedFor(8, entry))
        {
            viewRsopEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_rso"), true);
        }
        else
        {
            viewRsopEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_rso"), false);

            if (!pm.isAllowed(8))
            {
                hasPermErrors = true;
                viewRsopEntry.nameView.setTextColor(getResources().getColor(R.color.darkRed));
                viewRsopEntry.nameView.setTypeface(viewRsopEntry.nameView.getTypeface(),
                        Typeface.BOLD);
            }
        }
       
       
        if (pm.isAllowedFor(16, entry))
        {
            viewNsipEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_nsi"), true);
        }
        else
        {
            viewNsipEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_nsi"), false);

            if (!pm.isAllowed(16))
            {
                hasPermErrors = true;
                viewNsipEntry.nameView.setTextColor(getResources().getColor(R.color.darkRed));
                viewNsipEntry.nameView.setTypeface(viewNsipEntry.nameView.getTypeface(),
                        Typeface.BOLD);
            }
        }
      
       
        // The four pump rows, bits 128, 1024, 64 and 512, feed the pump phrase. Any one of them
        // denied is enough to trigger the summary.
        if (pm.isAllowedFor(128, entry))
        {
            viewPumpPriceEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_pump"), true);
        }
        else
        {
            viewPumpPriceEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_pump"), false);

            if (!pm.isAllowed(128))
            {
                hasPermErrors = true;
                viewPumpPriceEntry.nameView.setTextColor(getResources().getColor(R.color.darkRed));
                viewPumpPriceEntry.nameView.setTypeface(viewPumpPriceEntry.nameView.getTypeface(),
                        Typeface.BOLD);
            }
        }

        if (pm.isAllowedFor(1024, entry))
        {
            reportPumpPriceEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_report_pump"), true);
        }
        else
        {
            reportPumpPriceEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_report_pump"), false);

            if (!pm.isAllowed(1024))
            {
                hasPermErrors = true;
                reportPumpPriceEntry.nameView.setTextColor(getResources().getColor(R.color.darkRed));
                reportPumpPriceEntry.nameView.setTypeface(reportPumpPriceEntry.nameView.getTypeface(),
                        Typeface.BOLD);
            }
        }

        if (pm.isAllowedFor(64, entry))
        {
            viewPumpVolEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_volume"), true);
        }
        else
        {
            viewPumpVolEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_volume"), false);

            if (!pm.isAllowed(64))
            {
                hasPermErrors = true;
                viewPumpVolEntry.nameView.setTextColor(getResources().getColor(R.color.darkRed));
                viewPumpVolEntry.nameView.setTypeface(viewPumpVolEntry.nameView.getTypeface(),
                        Typeface.BOLD);
            }
        }

        if (pm.isAllowedFor(512, entry))
        {
            reportPumpVolEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_report_volume"), true);
        }
        else
        {
            reportPumpVolEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_report_volume"), false);

            if (!pm.isAllowed(512))
            {
                hasPermErrors = true;
                reportPumpVolEntry.nameView.setTextColor(getResources().getColor(R.color.darkRed));
                reportPumpVolEntry.nameView.setTypeface(reportPumpVolEntry.nameView.getTypeface(),
                        Typeface.BOLD);
            }
        }

        // If any of the first eight rows was highlighted, buildPermissionErrorText builds the
        // whole first line. It re-checks the same eight bits with isAllowed, so it returns
        // non-empty text here. The flag is cleared so the push group starts fresh.
        if (hasPermErrors)
        {
            errorText = buildPermissionErrorText();
            hasPermErrors = false;
        }

        // The messages row, bit 4, does not use hasPermErrors. A denial appends its own
        // combox_data_conflict line directly.
        if (pm.isAllowedFor(4, entry))
        {
            messagesEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_message"), true);
        }
        else
        {
            messagesEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_message"), false);

            if (!pm.isAllowed(4))
            {
                messagesEntry.nameView.setTextColor(getResources().getColor(R.color.darkRed));
                messagesEntry.nameView.setTypeface(messagesEntry.nameView.getTypeface(),
                        Typeface.BOLD);

                // A newline is added only when earlier text exists, so the text never starts with
                // an empty line. The same guard comes before every later line.
                if (!StringUtils.isNullOrEmpty(errorText))
                {
                    errorText += "\n";
                }

                errorText += LocalizationUtils.getOthersString(this, "combox_data_conflict");
            }
        }

        // Bits 4096, 2048 and 2097152 form the push group. Any highlighted bit among them yields a
        // single push_notification_data_conflict line below, not one line per row.
        if (pm.isAllowedFor(4096, entry))
        {
            receiveNsipEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_push_nsi"), true);
        }
        else
        {
            receiveNsipEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_push_nsi"), false);

            if (!pm.isAllowed(4096))
            {
                hasPermErrors = true;
                receiveNsipEntry.nameView.setTextColor(getResources().getColor(R.color.darkRed));
                receiveNsipEntry.nameView.setTypeface(receiveNsipEntry.nameView.getTypeface(),
                        Typeface.BOLD);
            }
        }

        if (pm.isAllowedFor(2048, entry))
        {
            receiveRsopEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_push_rso"), true);
        }
        else
        {
            receiveRsopEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_push_rso"), false);

            if (!pm.isAllowed(2048))
            {
                hasPermErrors = true;
                receiveRsopEntry.nameView.setTextColor(getResources().getColor(R.color.darkRed));
                receiveRsopEntry.nameView.setTypeface(receiveRsopEntry.nameView.getTypeface(),
                        Typeface.BOLD);
            }
        }

        if (pm.isAllowedFor(2097152, entry))
        {
            deliveryEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_push_delivery"), true);
        }
        else
        {
            deliveryEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_push_delivery"), false);

            if (!pm.isAllowed(2097152))
            {
                hasPermErrors = true;
                deliveryEntry.nameView.setTextColor(getResources().getColor(R.color.darkRed));
                deliveryEntry.nameView.setTypeface(deliveryEntry.nameView.getTypeface(),
                        Typeface.BOLD);
            }
        }
        // hasPermErrors is cleared after this line is appended, so the stock group below starts
        // from its own bits.
        if (hasPermErrors)
        {
            if (!StringUtils.isNullOrEmpty(errorText))
            {
                errorText += "\n";
            }

            errorText += LocalizationUtils.getOthersString(this, "push_notification_data_conflict");
            hasPermErrors = false;
        }

        // Site master data, bit 2, works like messages: it appends its own line without touching
        // hasPermErrors.
        if (pm.isAllowedFor(2, entry))
        {
            siteDetailsEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_smd"), true);
        }
        else
        {
            siteDetailsEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_smd"), false);

            if (!pm.isAllowed(2))
            {
                siteDetailsEntry.nameView.setTextColor(getResources().getColor(R.color.darkRed));
                siteDetailsEntry.nameView.setTypeface(siteDetailsEntry.nameView.getTypeface(),
                        Typeface.BOLD);

                if (!StringUtils.isNullOrEmpty(errorText))
                {
                    errorText += "\n";
                }

                errorText += LocalizationUtils.getOthersString(this, "site_master_data_conflict");
            }
        }

        // noStockViewing is read later, in the stock summary after the reporting check. It chooses
        // between "viewing", "reporting" and "viewing/reporting".
        boolean noStockViewing = false;

        // Stock view bit 8192: a denial flags both the group and the viewing verb.
        if (pm.isAllowedFor(8192, entry))
        {
            stockViewEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "vmife_view_stock"), true);
        }
        else
        {
            stockViewEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "vmife_view_stock"), false);

            if (!pm.isAllowed(8192))
            {
                hasPermErrors = true;
                noStockViewing = true;
                stockViewEntry.nameView.setTextColor(getResources().getColor(R.color.darkRed));
                stockViewEntry.nameView.setTypeface(stockViewEntry.nameView.getTypeface(),
                        Typeface.BOLD);
            }
        }

        // noStockReporting plays the same role for bit 16384 as noStockViewing does for 8192.
        boolean noStockReporting = false;

        if (pm.isAllowedFor(16384, entry))
        {
            stockReportEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "vmife_report_stock"), true);
        }
        else
        {
            stockReportEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "vmife_report_stock"), false);

            if (!pm.isAllowed(16384))
            {
                hasPermErrors = true;
                noStockReporting = true;
                stockReportEntry.nameView.setTextColor(getResources().getColor(R.color.darkRed));
                stockReportEntry.nameView.setTypeface(stockReportEntry.nameView.getTypeface(),
                        Typeface.BOLD);
            }
        }

        // This stock summary is written whenever hasPermErrors is true after both stock checks.
        if (hasPermErrors)
        {
            if (!StringUtils.isNullOrEmpty(errorText))
            {
                errorText += "\n";
            }

            // Example: with both stock bits denied, the line is the prefix, viewing, "/",
            // reporting, a space, the stock group phrase, a space and comprice_focal.
            errorText += LocalizationUtils.getOthersString(this, "permission_error") + " ";

            if (noStockViewing)
            {
                errorText += LocalizationUtils.getOthersString(this, "viewing");

                if (noStockReporting)
                {
                    errorText += "/";
                }
            }

            if (noStockReporting)
            {
                errorText += LocalizationUtils.getOthersString(this, "reporting") + " ";
            }

            // The group name is looked up through a ConfigKeys constant, not a string literal as
            // in the other lookups.
            errorText += LocalizationUtils.getOthersString(this, ConfigKeys.vmifeStockReadDeliver) + " ";

            errorText += LocalizationUtils.getOthersString(this, "comprice_focal");

            hasPermErrors = false;
        }

        // hasNoViewing and the hasNoReporting below are local to this method. They apply only to
        // the site-event bits 32768 and 65536.
        boolean hasNoViewing = false;

        if (pm.isAllowedFor(32768, entry))
        {
            siteEventViewEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "vmife_view_se"), true);
        }
        else
        {
            siteEventViewEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "vmife_view_se"), false);

            if (!pm.isAllowed(32768))
            {
                hasPermErrors = true;
                hasNoViewing = true;
                siteEventViewEntry.nameView.setTextColor(getResources().getColor(R.color.darkRed));
                siteEventViewEntry.nameView.setTypeface(siteEventViewEntry.nameView.getTypeface(),
                        Typeface.BOLD);
            }
        }

        boolean hasNoReporting = false;

        if (pm.isAllowedFor(65536, entry))
        {
            siteEventReportEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "vmife_report_se"), true);
        }
        else
        {
            siteEventReportEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "vmife_report_se"), false);

            if (!pm.isAllowed(65536))
            {
                hasPermErrors = true;
                hasNoReporting = true;
                siteEventReportEntry.nameView.setTextColor(getResources().getColor(R.color.darkRed));
                siteEventReportEntry.nameView.setTypeface(siteEventReportEntry.nameView.getTypeface(),
                        Typeface.BOLD);
            }
        }

        // Builds its line in the same way as the stock summary, with vmife_site_event as the group
        // name. hasPermErrors is not reset afterwards, and no later row reads it.
        if (hasPermErrors)
        {
            if (!StringUtils.isNullOrEmpty(errorText))
            {
                errorText += "\n";
            }

            errorText += LocalizationUtils.getOthersString(this, "permission_error") + " ";

            if (hasNoViewing)
            {
                errorText += LocalizationUtils.getOthersString(this, "viewing");

                if (hasNoReporting)
                {
                    errorText += "/";
                }
            }

            if (hasNoReporting)
            {
                errorText += LocalizationUtils.getOthersString(this, "reporting") + " ";
            }

            errorText += LocalizationUtils.getOthersString(this, "vmife_site_event") + " ";

            errorText += LocalizationUtils.getOthersString(this, "comprice_focal");
        }

        // Diagnostics, bit 131072, writes a one-line message that puts the row's own label between
        // the prefix and comprice_focal.
        if (pm.isAllowedFor(131072, entry))
        {
            diagnosticViewEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_diagnostics"), true);
        }
        else
        {
            diagnosticViewEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_diagnostics"), false);

            if (!pm.isAllowed(131072))
            {
                diagnosticViewEntry.nameView.setTextColor(getResources().getColor(R.color.darkRed));
                diagnosticViewEntry.nameView.setTypeface(diagnosticViewEntry.nameView.getTypeface(),
                        Typeface.BOLD);

                if (!StringUtils.isNullOrEmpty(errorText))
                {
                    errorText += "\n";
                }

                errorText += LocalizationUtils.getOthersString(this, "permission_error") + " ";

                errorText += LocalizationUtils.getOthersString(this, "perm_view_diagnostics") + " ";

                errorText += LocalizationUtils.getOthersString(this, "comprice_focal");
            }
        }

        // Customer feedback, bit 1048576, ends its line with its label only and adds no
        // comprice_focal suffix.
        if (pm.isAllowedFor(1048576, entry))
        {
            customerFeedbackEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_Customer_FeedBack"), true);
        }
        else
        {
            customerFeedbackEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_Customer_FeedBack"), false);

            if (!pm.isAllowed(1048576))
            {
                customerFeedbackEntry.nameView.setTextColor(getResources().getColor(R.color.darkRed));
                customerFeedbackEntry.nameView.setTypeface(customerFeedbackEntry.nameView.getTypeface(),
                        Typeface.BOLD);
                if (!StringUtils.isNullOrEmpty(errorText))
                {
                    errorText += "\n";
                }
                errorText += LocalizationUtils.getOthersString(this, "permission_error") + " ";
                errorText += LocalizationUtils.getOthersString(this, "perm_view_Customer_FeedBack");
            }
        }

        // Bits 262144 and 524288 each add a line built like the diagnostics one, naming their own
        // row label.
        if (pm.isAllowedFor(262144, entry))
        {
            compDetailsEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_CMSD"), true);
        }
        else
        {
            compDetailsEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_CMSD"), false);

            if (!pm.isAllowed(262144))
            {
                compDetailsEntry.nameView.setTextColor(getResources().getColor(R.color.darkRed));
                compDetailsEntry.nameView.setTypeface(compDetailsEntry.nameView.getTypeface(),
                        Typeface.BOLD);

                if (!StringUtils.isNullOrEmpty(errorText))
                {
                    errorText += "\n";
                }

                errorText += LocalizationUtils.getOthersString(this, "permission_error") + " ";

                errorText += LocalizationUtils.getOthersString(this, "perm_CMSD") + " ";

                errorText += LocalizationUtils.getOthersString(this, "comprice_focal");
            }
        }

        if (pm.isAllowedFor(524288, entry))
        {
            compRankingEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_cmd_ranking"), true);
        }
        else
        {
            compRankingEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_cmd_ranking"), false);

            if (!pm.isAllowed(524288))
            {
                compRankingEntry.nameView.setTextColor(getResources().getColor(R.color.darkRed));
                compRankingEntry.nameView.setTypeface(compRankingEntry.nameView.getTypeface(),
                        Typeface.BOLD);

                if (!StringUtils.isNullOrEmpty(errorText))
                {
                    errorText += "\n";
                }

                errorText += LocalizationUtils.getOthersString(this, "permission_error") + " ";

                errorText += LocalizationUtils.getOthersString(this, "perm_cmd_ranking") + " ";

                errorText += LocalizationUtils.getOthersString(this, "comprice_focal");
            }
        }

        // Only non-empty text shows the conflict layout. The email recipient and subject come from
        // localized strings, and the gathered lines become the body. With every bit allowed, the
        // layout keeps its initial visibility.
        if (!StringUtils.isNullOrEmpty(errorText))
        {
            conflictLayout.setEmailDetails(LocalizationUtils.getOthersString(this, "permission_email"),
                    LocalizationUtils.getOthersString(this, "permission_email_subject"), errorText);

            conflictLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the permission states taken from the current user's permission flags.
     */
    private void applyReadOnlyPermissions()
    {
        // Runs only when isUser is true. Rows are set from the stored mask alone, with no site
        // entry, no highlighting and no conflict text.
        PermissionManager pm = PermissionManager.getInstance(this);
        // The mask is read once. Each hasFlag call below tests one of the same 21 bit values that
        // applyPermissionStates uses for the matching row. All of these values are distinct powers
        // of two, so no two rows share a bit.
        permissionFlags = pm.getPermissions();

        if (pm.hasFlag(permissionFlags, 32))
        {
            viewCompEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_comp"), true);
        }
        else
        {
            viewCompEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_comp"), false);
        }

        if (pm.hasFlag(permissionFlags, 256))
        {
            reportCompEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_report_comp"), true);
        }
        else
        {
            reportCompEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_report_comp"), false);
        }

        if (pm.hasFlag(permissionFlags, 8))
        {
            viewRsopEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_rso"), true);
        }
        else
        {
            viewRsopEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_rso"), false);
        }


        if (pm.hasFlag(permissionFlags, 16))
        {
            viewNsipEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_nsi"), true);
        }
        else
        {
            viewNsipEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_nsi"), false);
        }


        if (pm.hasFlag(permissionFlags, 128))
        {
            viewPumpPriceEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_pump"), true);
        }
        else
        {
            viewPumpPriceEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_pump"), false);
        }

        if (pm.hasFlag(permissionFlags, 1024))
        {
            reportPumpPriceEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_report_pump"), true);
        }
        else
        {
            reportPumpPriceEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_report_pump"), false);
        }

        if (pm.hasFlag(permissionFlags, 64))
        {
            viewPumpVolEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_volume"), true);
        }
        else
        {
            viewPumpVolEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_volume"), false);
        }

        if (pm.hasFlag(permissionFlags, 512))
        {
            reportPumpVolEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_report_volume"), true);
        }
        else
        {
            reportPumpVolEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_report_volume"), false);
        }

        // Messages and site details are set in the same way as every other row here, though the
        // site path gives them their own conflict lines.
        if (pm.hasFlag(permissionFlags, 4))
        {
            messagesEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_message"), true);
        }
        else
        {
            messagesEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_message"), false);
        }

        if (pm.hasFlag(permissionFlags, 4096))
        {
            receiveNsipEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_push_nsi"), true);
        }
        else
        {
            receiveNsipEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_push_nsi"), false);
        }

        if (pm.hasFlag(permissionFlags, 2048))
        {
            receiveRsopEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_push_rso"), true);
        }
        else
        {
            receiveRsopEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_push_rso"), false);
        }

        if (pm.hasFlag(permissionFlags, 2097152))
        {
            deliveryEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_push_delivery"), true);
        }
        else
        {
            deliveryEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_push_delivery"), false);
        }

        if (pm.hasFlag(permissionFlags, 2))
        {
            siteDetailsEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_smd"), true);
        }
        else
        {
            siteDetailsEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_smd"), false);
        }
        // The stock and site-event rows, bits 8192 to 65536, are each tested on their own here,
        // without the grouping the site path applies.
        if (pm.hasFlag(permissionFlags, 8192))
        {
            stockViewEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "vmife_view_stock"), true);
        }
        else
        {
            stockViewEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "vmife_view_stock"), false);
        }

        if (pm.hasFlag(permissionFlags, 16384))
        {
            stockReportEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "vmife_report_stock"), true);
        }
        else
        {
            stockReportEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "vmife_report_stock"), false);
        }
        if (pm.hasFlag(permissionFlags, 32768))
        {
            siteEventViewEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "vmife_view_se"), true);
        }
        else
        {
            siteEventViewEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "vmife_view_se"), false);
        }

        if (pm.hasFlag(permissionFlags, 65536))
        {
            siteEventReportEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "vmife_report_se"), true);
        }
        else
        {
            siteEventReportEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "vmife_report_se"), false);
        }
        if (pm.hasFlag(permissionFlags, 131072))
        {
            diagnosticViewEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_diagnostics"), true);
        }
        else
        {
            diagnosticViewEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_diagnostics"), false);
        }
        if (pm.hasFlag(permissionFlags, 1048576))
        {
            customerFeedbackEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_Customer_FeedBack"), true);
        }
        else
        {
            customerFeedbackEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_view_Customer_FeedBack"), false);
        }

        if (pm.hasFlag(permissionFlags, 262144))
        {
            compDetailsEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_CMSD"), true);
        }
        else
        {
            compDetailsEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_CMSD"), false);
        }

        if (pm.hasFlag(permissionFlags, 524288))
        {
            compRankingEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_cmd_ranking"), true);
        }
        else
        {
            compRankingEntry.setEntry(LocalizationUtils.getOthersString(this,
                    "perm_cmd_ranking"), false);
        }
    }

    /**
     * Creates references to UI components that appear on screen.
     */
    private void bindViews()
    {
        // The conflict layout gets its fixed message and button text here. Its email details are
        // filled in later, and only by applyPermissionStates.
        conflictLayout = (PermissionsConflictLayout) findViewById(R.id.permissions_conflict_layout);
        conflictLayout.setConflictMessage(LocalizationUtils.
                getOthersString(this, "permission_conflict"));
        conflictLayout.setEmailButtonContent(LocalizationUtils.
                getOthersString(this, "permission_email"));

        // The status bar is stored in the static AppState field rather than in a field of this
        // class.
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        // Registers this activity as PageCacheManager's listener.
        PageCacheManager.getInstance(this).setListener(this);

        // titleBar is not declared in this class, so it is a field inherited from the base class.
        titleBar = (TitleBarLayout) findViewById(R.id.permissionsDetailsHeaderId);

        // The account title is uppercased; the site title built below is not. When isUser is false
        // and siteNameKey was absent, Java string concatenation renders siteName as "null".
        String titleText = LocalizationUtils.getOthersString(this, "account_permissions").toUpperCase();

        if (!isUser)
        {
            titleText = siteName + " " + LocalizationUtils.getOthersString(this, "permissions_title");
        }

        titleBar.headerText.setText(titleText);
        // Registers this activity for title bar events.
        titleBar.setTitleBarListener(this);

        // ViewFinder is built with this activity passed twice and is used only for the section
        // heading TextViews. Permission rows are found with findViewById and a cast.
        ViewFinder finder = new ViewFinder(this, this);

        captureCompTitle = finder.findTextView(R.id.captureCompTitle);
        captureCompTitle.setText(LocalizationUtils.getOthersString(this, "capture_competitor_prices"));

        compDetailsTitle = finder.findTextView(R.id.maintainCompDetailsTitle);
        compDetailsTitle.setText(LocalizationUtils.getOthersString(this, "competitor_site_master_data"));


        fuelPricingTitle = finder.findTextView(R.id.fuelPricingTitle);
        // These three headings use getTranslatedString with the "Menu" section. The other headings
        // use getOthersString.
        fuelPricingTitle.setText(LocalizationUtils.getTranslatedString(this, "Menu", "fuel_pricing"));

        messagesTitle = finder.findTextView(R.id.messagesTitle);
        messagesTitle.setText(LocalizationUtils.getTranslatedString(this, "Menu", "messages"));

        masterDataTitle = finder.findTextView(R.id.masterDataTitle);
        masterDataTitle.setText(LocalizationUtils.getTranslatedString(this, "Menu", "site_master_data"));

        pelraRioTitle = finder.findTextView(R.id.vmife_stock_read_deliver_Title);
        pelraRioTitle.setText(LocalizationUtils.getOthersString(this, "vmife_stock_read_deliver"));

        siteEventTitle = finder.findTextView(R.id.vmife_site_event_Title);
        siteEventTitle.setText(LocalizationUtils.getOthersString(this, "vmife_site_event"));

        diagnosticTitle = finder.findTextView(R.id.diagnostic_Tool_Title);
        diagnosticTitle.setText(LocalizationUtils.getOthersString(this, "homePage_DiagnosticTools"));

        customerFeedbackTitle = finder.findTextView(R.id.customer_Feedback_Title);
        customerFeedbackTitle.setText(LocalizationUtils.getOthersString(this, "customer_feedback_title"));

        // Every row must be bound here before loadContent runs, since both apply methods call
        // setEntry on each row without null checks.
        viewCompEntry = (PermissionsEntryLayout) findViewById(R.id.viewCompId);
        reportCompEntry = (PermissionsEntryLayout) findViewById(R.id.reportCompId);
        compDetailsEntry = (PermissionsEntryLayout) findViewById(R.id.maintainCompDetails);
        compRankingEntry = (PermissionsEntryLayout) findViewById(R.id.maintainCompRanking);

        viewPumpPriceEntry = (PermissionsEntryLayout) findViewById(R.id.viewPumpPriceId);
        reportPumpPriceEntry = (PermissionsEntryLayout) findViewById(R.id.reportPumpPriceId);
        viewPumpVolEntry = (PermissionsEntryLayout) findViewById(R.id.viewPumpVolId);
        reportPumpVolEntry = (PermissionsEntryLayout) findViewById(R.id.reportPumpVolId);

        viewNsipEntry = (PermissionsEntryLayout) findViewById(R.id.viewNSIPId);
        viewRsopEntry = (PermissionsEntryLayout) findViewById(R.id.viewRSOPId);

        messagesEntry = (PermissionsEntryLayout) findViewById(R.id.receiveMessagesId);

        receiveNsipEntry = (PermissionsEntryLayout) findViewById(R.id.receiveNSIP);
        receiveRsopEntry = (PermissionsEntryLayout) findViewById(R.id.receiveRSOPId);
        deliveryEntry = (PermissionsEntryLayout) findViewById(R.id.receiveDeliveryId);
        siteDetailsEntry = (PermissionsEntryLayout) findViewById(R.id.maintainSiteDetailsId);

        stockViewEntry = (PermissionsEntryLayout) findViewById(R.id.CanViewPelraRio);
        stockReportEntry = (PermissionsEntryLayout) findViewById(R.id.CanReportPelraRio);
        siteEventViewEntry = (PermissionsEntryLayout) findViewById(R.id.CanViewWelleRel);
        siteEventReportEntry = (PermissionsEntryLayout) findViewById(R.id.CanReportWelleRel);
        diagnosticViewEntry = (PermissionsEntryLayout) findViewById(R.id.CanViewDiagnosticTool);
        customerFeedbackEntry = (PermissionsEntryLayout) findViewById(R.id.CanViewCustomerFeedback);
    }

    /**
     * Closes the screen when the app is no longer active.
     */
    @Override
    public void onSessionStateChanged(boolean isOnline)
    {
        super.onSessionStateChanged(isOnline);

        // Closes the screen whenever AppState.isActive is false, whatever the value of isOnline.
        if (!AppState.isActive)
        {
            finish();
        }
    }

    /**
     * Chooses the path from isUser and needs bindViews to have run first, which onCreate ensures.
     */
    @Override
    protected void loadContent()
    {
        // The base loading runs before any row is filled.
        super.loadContent();

        if (isUser)
        {
            applyReadOnlyPermissions();
        }
        else
        {
            // The site path first copies the current mask into the static
            // AppState.permissionFlags, then checks the rows against the site's rights.
            AppState.permissionFlags = PermissionManager.getInstance(this).getPermissions();
            applyPermissionStates();
        }
    }

    /**
     * Runs the base back handling, sets the right-push transition for the closing screen, then
     * calls finish explicitly.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        this.finish();
    }

    /**
     * Runs in a fixed order: layout, then extras, then view binding, then content.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set first so that bindViews can find every row and heading.
        setContentView(R.layout.permissions_details_layout);

        // readIntentExtras comes before bindViews because the title depends on isUser and
        // siteName.
        readIntentExtras();
        bindViews();
        loadContent();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Checked on every resume, so returning to this screen after the app became inactive
        // closes it at once.
        if (!AppState.isActive)
        {
            finish();
        }
    }
}
