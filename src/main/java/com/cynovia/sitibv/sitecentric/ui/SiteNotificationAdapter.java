/*
 * Lists sites as RecyclerView rows, each showing the site name and its unread message count.
 * Counts are looked up in AppState.messageIndex at bind time, so rebinding a row picks up the
 * current index. A row tap passes the adapter position to the ItemClickListener given in the
 * constructor.
 */
package com.cynovia.sitibv.sitecentric.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.changerequest.ChangeRequestGroup;
import app.core.AppState;
import app.messages.MessageIndex;

import com.cynovia.sitibv.retailsitemanager.R;

import java.util.List;
import java.util.Map;

public class SiteNotificationAdapter extends RecyclerView.Adapter {

    private List items;
    private Map unreadCounts;
    private ItemClickListener itemClickListener;
    private Map sitesById;

    public SiteNotificationAdapter(List items, ItemClickListener listener, Map sitesById) {
        this.items = items;
        itemClickListener = listener;
        this.sitesById = sitesById;

        if (AppState.messageIndex != null)
            this.unreadCounts = AppState.messageIndex.getMessagesBySite();
        else
            this.unreadCounts = null;
    }

    /**
     * Holds the row's views, found once when the row is inflated so that binding reuses them.
     */
    public class SiteViewHolder extends RecyclerView.ViewHolder {

        public TextView siteNameView;
        public TextView unreadCountView;
        public TextView verificationView;
        public RelativeLayout rowContainer;

        public SiteViewHolder(View view) {
            super(view);
             siteNameView = ((TextView) view.findViewById(R.id.textViewSiteName));
            unreadCountView = (TextView) view.findViewById(R.id.textViewNotificationSum);
            verificationView = (TextView) view.findViewById(R.id.textViewSiteDataVerfification);
            rowContainer = (RelativeLayout)view.findViewById(R.id.rowContainer);
        }
    }

    @Override
    public SiteViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // so the row's layout params apply.
        View builtView = LayoutInflater.from(
                viewGroup.getContext()).inflate(R.layout.site_item_row_sumnotifications, viewGroup, false);
        return new SiteViewHolder(builtView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        SiteViewHolder siteViewHolder = (SiteViewHolder) holder;
        bindRow(siteViewHolder, position);
    }

    public void bindRow(SiteViewHolder siteViewHolder, final int position) {
        // items is a raw List, so each element must be a ChangeRequestGroup or this cast throws
        // ClassCastException.
        ChangeRequestGroup item = (ChangeRequestGroup) items.get(position);

        siteViewHolder.siteNameView.setText(item.getName());
        int unread = getUnreadCount(item);
        // Concatenating with "" turns the count into text; passing the int alone would make
        // setText look it up as a string resource id.
        siteViewHolder.unreadCountView.setText("" + unread);
        if (unread == 0) {
            siteViewHolder.unreadCountView.setBackgroundResource(R.drawable.shape_unread_cout_textview_zero);
        } else {
            siteViewHolder.unreadCountView.setBackgroundResource(R.drawable.shape_unred_count_textview);
        }

        // The click reports the position captured at bind time; with a null listener, taps are
        // ignored.
        siteViewHolder.rowContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
    }

    private int getUnreadCount(ChangeRequestGroup site) {
        MessageIndex index = AppState.messageIndex;
        // A null index or a site with no unread entries yields 0, which also selects the
        // zero-count background in bindRow.
        if(index !=null && index.hasUnread(site.getId())) {
            return AppState.messageIndex.countUnread(site.getId());
        }
        else
            return 0;
    }

    @Override
    public int getItemCount() {
        // items must be non-null; its size sets the row count.
        return this.items.size();
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

}
