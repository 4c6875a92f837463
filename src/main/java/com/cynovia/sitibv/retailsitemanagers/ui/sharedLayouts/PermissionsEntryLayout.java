/*
 * Row view showing a permission name with a tick when it is granted and a cross when it is not.
 * The child views are public fields, found once after inflation, so callers can reach them
 * directly.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovia.sitibv.retailsitemanager.R;

import app.views.ViewFinder2;

public class PermissionsEntryLayout extends LinearLayout {

    private Context context;
    public TextView nameView;
    public ImageView crossImage;
    public ImageView tickImage;
    public LinearLayout entryLayout;

    public PermissionsEntryLayout(Context context, AttributeSet attrs) {

        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.permission_entry_item, this);

        this.context = context;

        bindViews();
    }

    private void bindViews() {
        nameView = (TextView) findViewById(R.id.permissionNameId);
        crossImage = (ImageView) findViewById(R.id.permissionCrossImage);
        tickImage = (ImageView) findViewById(R.id.permissionTickImage);
        entryLayout = (LinearLayout) findViewById(R.id.permissionEntryID);
    }

    /**
     * Exactly one of the two images is visible after each call; the font is applied to the name
     * view on every call.
     */
    public void setEntry(String name, boolean value) {

        ViewFinder2 vf = new ViewFinder2(context);
        vf.applyFont(nameView);
        nameView.setText(name);

        if (value) {
            crossImage.setVisibility(GONE);
            tickImage.setVisibility(VISIBLE);
        } else {
            crossImage.setVisibility(VISIBLE);
            tickImage.setVisibility(GONE);
        }
    }
}
