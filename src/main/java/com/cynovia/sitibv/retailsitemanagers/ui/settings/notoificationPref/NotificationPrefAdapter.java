/*
 * Adapts a list of NotificationPreference items into rows, each holding a site name and a yes/no
 * pair of images. A row shows exactly one image, chosen from the item's enabled value. Tapping the
 * visible image swaps it for the other, writes the new value into the list item and reports the
 * row position and new state to the optional listener. The list is kept by reference, so the
 * caller sees these edits in its own list.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.settings.notoificationPref;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynovia.sitibv.retailsitemanager.R;

import app.model.NotificationPreference;
import app.views.ViewFinder;

import java.util.List;

public class NotificationPrefAdapter extends RecyclerView.Adapter
{

    private Context context;
    /**
     * Raw list; each element is cast to NotificationPreference when a row is bound.
     */
    List items;
    ViewFinder textHelper;
    private OnPreferenceChangeListener listener;

    public NotificationPrefAdapter(
                                   Activity activity,
                                   List items,
                                   OnPreferenceChangeListener onPreferenceChangeListener) {
        this.items = items;
        this.context = activity.getApplicationContext();
        // Used only by the view holder, to style each row's site name.
        this.textHelper = new ViewFinder(activity.getApplicationContext(), activity);
        listener = onPreferenceChangeListener;
    }

    class PrefViewHolder extends RecyclerView.ViewHolder
    {

        TextView siteName;
        ImageView yesButton, noButton;

        public PrefViewHolder(
                              View itemView) {
            super(itemView);
            siteName = (TextView) itemView.findViewById(R.id.textViewSiteName);
            siteName = textHelper.applyStyle(siteName);
            yesButton = (ImageView) itemView.findViewById(R.id.imageViewYes);
            noButton = (ImageView) itemView.findViewById(R.id.imageViewNo);

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
                                                      ViewGroup viewGroup,
                                                      int viewType) {
        View view = LayoutInflater
                .from(context)
                .inflate(
                        R.layout.notification_preference_row_item,
                        viewGroup,
                        false);
        return new PrefViewHolder(view);
    }

    /**
     * Each bind sets the name and image state, then installs new click listeners that replace
     * those from any earlier bind of the recycled view. The listeners use the position passed to
     * this bind.
     */
    @Override
    public void onBindViewHolder(
                                 final RecyclerView.ViewHolder viewHolder,
                                 final int position) {
        final NotificationPreference item = (NotificationPreference) items.get(position);
        PrefViewHolder holder = (PrefViewHolder) viewHolder;
        holder.siteName.setText(item.siteName);
        updateRowState(viewHolder, item.enabled);

        holder.noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                ((PrefViewHolder) viewHolder).yesButton.setVisibility(View.VISIBLE);
                ((NotificationPreference) items.get(position)).enabled = true;
                // The listener may be null; the item is still updated in that case.
                if (listener != null) {
                    listener.onPreferenceChanged(position, true);
                }
            }
        });
        holder.yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                ((PrefViewHolder) viewHolder).noButton.setVisibility(View.VISIBLE);
                ((NotificationPreference) items.get(position)).enabled = false;
                if (listener != null) {
                    listener.onPreferenceChanged(position, false);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The same layout id is returned for every position, so all rows share one pool of recycled
     * holders.
     */
    @Override
    public int getItemViewType(int position) {
        // every row uses the same layout
        return R.layout.notification_preference_row_item;
    }

    /**
     * Called after the list item has already been updated, with that row's position and its new
     * enabled state.
     */
    public interface OnPreferenceChangeListener
    {
        public void onPreferenceChanged(int position, boolean status);
    }

    /**
     * Shows the yes image when enabled is true and the no image otherwise, never both.
     */
    private void updateRowState(
                                RecyclerView.ViewHolder holder,
                                boolean enabled) {
        if (enabled) {
            ((PrefViewHolder) holder).yesButton.setVisibility(View.VISIBLE);
            ((PrefViewHolder) holder).noButton.setVisibility(View.GONE);
        } else {
            ((PrefViewHolder) holder).yesButton.setVisibility(View.GONE);
            ((PrefViewHolder) holder).noButton.setVisibility(View.VISIBLE);
        }
    }
}
