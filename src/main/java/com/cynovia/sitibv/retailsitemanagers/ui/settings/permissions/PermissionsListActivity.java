/*
 * Builds a settings screen that lists permission entries in a table. The first row is a fixed
 * account-permissions row. It is followed by a "site permissions" header and one row per site
 * entry, sorted by name, whose site id is non-empty. Each row opens the details screen through
 * Navigator: the account row passes true with empty strings, and site rows pass false with the
 * entry's site id and name. onCreate inflates the layout, wires the title bar and status bar, and
 * fills the table once. onResume re-registers this activity with the page cache and the shared
 * status bar. The activity finishes itself whenever AppState reports the user as logged out, both
 * on a session change and on resume.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.settings.permissions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import app.cache.PageCacheManager;
import app.changerequest.ChangeRequestGroup;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.navigation.BaseActivity;
import app.navigation.Navigator;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import app.views.ViewFinder2;

public class PermissionsListActivity extends BaseActivity {

    private TableLayout table;
    /**
     * Holds the site entries in name order once populateList has run; row click listeners read it
     * by index through getPermissions, so each row's captured index must match this array's order.
     */
    private ChangeRequestGroup[] permissions;

    @Override
    public void onSessionStateChanged(final boolean disableAnimations) {
        super.onSessionStateChanged(disableAnimations);

        // Checked after the base class has handled the change, so the screen closes as soon as the
        // session is no longer logged in.
        if (!AppState.isLoggedIn) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sets the slide-right animation used for the closing transition; finish() then makes sure
        // the activity ends.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.permissions_list_layout);

        initViews();

        super.loadContent();

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Set again on every resume, as initViews does at creation, so this activity is the
        // page-cache listener whenever it is in front.
        PageCacheManager.getInstance(this).setListener(this);

        // AppState.submissionStatusBar is one shared reference; each resume points it at this
        // screen's bar and makes this activity the resend click listener.
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        if (AppState.submissionStatusBar != null) {
            AppState.submissionStatusBar.attachResendListener(this);
        }

        // Repeats the login check on resume, so returning to this screen after a logout closes it.
        if (!AppState.isLoggedIn) {
            finish();
        }

    }

    private void initViews() {

        table = (TableLayout) findViewById(R.id.permissionsListTable);
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);

        // titleBar is inherited from BaseActivity; setTitleBarListener routes back, home and share
        // clicks to this activity.
        titleBar = (TitleBarLayout) findViewById(R.id.permissionListHeaderId);
        titleBar.headerText.setText(LocalizationUtils.getOthersString(PermissionsListActivity.this, "permissions_title").toUpperCase());
        titleBar.setTitleBarListener(this);

        // Runs last because it needs the table found above.
        populateList();
    }

    private void populateList() {

        // One ViewFinder2 serves every row; it is re-rooted with setRoot before each lookup, so a
        // lookup always searches the most recently rooted row.
        final ViewFinder2 vf;
        LinearLayout row;
        final PermissionsListActivity host = this;

        // The account row is always the first row, whether or not any site entries exist.
        row = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.permissions_list_item, null);
        vf = new ViewFinder2(this);
        vf.setRoot(row);
        vf.findTextView(R.id.permissionTitleId).setText(LocalizationUtils.getOthersString(PermissionsListActivity.this, "account_permissions"));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true with empty site id and name selects the account-level details rather than a
                // site.
                Navigator.getInstance().openPermissionsDetails(host, true, "", "");
            }
        });

        table.addView(row);

        // The entries are copied into a list, sorted, and written back, so permissions holds the
        // sorted array from here on.
        permissions = AppState.getSiteEntries(this);

        ArrayList<ChangeRequestGroup> list = new ArrayList<ChangeRequestGroup>();
        list.addAll(Arrays.asList(permissions));
        // Orders by String.compareTo on the names, which is case-sensitive: "Zeta" sorts before
        // "alpha" because uppercase letters come first.
        Collections.sort(list, new Comparator<ChangeRequestGroup>() {
            public int compareByName(final ChangeRequestGroup lhs, final ChangeRequestGroup rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }

            @Override
            public int compare(final ChangeRequestGroup lhs, final ChangeRequestGroup rhs) {
                return compareByName(lhs, rhs);
            }
        });
        permissions = list.toArray(new ChangeRequestGroup[list.size()]);

        // The header is added only if at least one entry has a non-empty site id; with zero
        // entries, or only entries with empty ids, neither header nor site rows appear.
        if (permissions.length > 0) {
            boolean sitePermission = false;
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].getSiteId() != null && !permissions[i].getSiteId().equals("")) {
                    sitePermission = true;
                    break;
                }
            }

            if (sitePermission) {
                row = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.permission_header_layout, null);
                vf.setRoot(row);
                vf.findTextView(R.id.sitePermissionsTitle).setText(LocalizationUtils.getOthersString(PermissionsListActivity.this, "site_permissions"));
                table.addView(row);
            }
        }

        if (permissions.length > 0) {

            for (int i = 0; i < permissions.length; i++) {
                // A row is inflated for every entry but added only when its site id is non-empty:
                // for [A (site "1"), B (site "")] only A gets a row, while the index stays 0 for
                // A.
                row = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.permissions_list_item, null);
                if (permissions[i].getSiteId() != null && !permissions[i].getSiteId().equals("")) {
                    vf.setRoot(row);
                    vf.findTextView(R.id.permissionTitleId).setText(permissions[i].getName());
                    final PermissionsListActivity activity = this;
                    // position indexes the sorted permissions array; the listener reads the array
                    // again at click time, not a copy taken now.
                    final int position = i;
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Navigator.getInstance().openPermissionsDetails(activity, false, getPermissions(PermissionsListActivity.this)[position].getSiteId(), getPermissions(PermissionsListActivity.this)[position].getName());
                        }
                    });
                    table.addView(row);
                }
            }
        }
    }

    /**
     * Static accessor that lets the anonymous click listeners read the sorted array.
     */
    static ChangeRequestGroup[] getPermissions(final PermissionsListActivity host) {
        return host.permissions;
    }
}
