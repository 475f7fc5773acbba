/*
 * Shows a list of GrapeSearchService tags, each as a clickable item labelled with its key, and
 * reports the tapped service to a SmartCompleteTagsClickListener. The list passed in is used
 * directly rather than copied. getListItems returns that same list, and removeItem and
 * insertItemAtPosition change it in place, each sending a matching item notification. setListItems
 * swaps in another list and redraws every row.
 */
package com.welsabex.android.channels;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.welsabex.android.R;
import com.welsabex.android.autocomplete.grapesearch.api.GrapeSearchService;

import java.util.ArrayList;

public class GrapeSearchTagsAdapter extends RecyclerView.Adapter {
    interface SmartCompleteTagsClickListener {
        void onClick(GrapeSearchService service);
    }

    private final SmartCompleteTagsClickListener mClickListener;
    /**
     * Shared with whoever supplied it, so a change made outside this adapter only shows after a
     * notify call.
     */
    private ArrayList<GrapeSearchService> mServices;
    private static final int VIEW_TYPE_ITEM_TAG = 0;

    public GrapeSearchTagsAdapter(ArrayList<GrapeSearchService> services, SmartCompleteTagsClickListener clickListener) {
        mServices = services;
        mClickListener = clickListener;
    }

    public ArrayList<GrapeSearchService> getListItems() {
        return mServices;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Any view type other than the tag type would leave this null, but getItemViewType returns
        // the tag type for every position.
        RecyclerView.ViewHolder vh = null;
        switch (viewType) {
            case VIEW_TYPE_ITEM_TAG:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_grape_search_tag_item, parent, false);
                vh = new ListItemViewHolder(v);
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            case VIEW_TYPE_ITEM_TAG:
                final GrapeSearchService listItem = getListItemForPosition(position);
                final ListItemViewHolder tagViewHolder = (ListItemViewHolder) holder;
                tagViewHolder.nameText.setText(listItem.key);
                // The listener captures this position's service; when a holder is rebound, its
                // listener is replaced with one for the new item.
                InstrumentationCallbacks.setOnClickListenerCalled(tagViewHolder.layout, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mClickListener.onClick(listItem);
                    }
                });
                tagViewHolder.layout.setClickable(true);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mServices.size();
    }

    private GrapeSearchService getListItemForPosition(int position) {
        return mServices.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_ITEM_TAG;
    }

    public boolean isEmpty() {
        return mServices.isEmpty();
    }

    public void setListItems(ArrayList<GrapeSearchService> services) {
        mServices = services;
        notifyDataSetChanged();
    }

    public void removeItem(GrapeSearchService service) {
        for (int i = 0; i < mServices.size(); i++) {
            // Matches by equals and sends one removal notice for each element removed, at the
            // index it had at that moment.
            if (mServices.get(i).equals(service)) {
                mServices.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    /**
     * previousLastItem must lie between 0 and the current size. Passing the size appends: with 3
     * tags, index 3 adds a fourth at the end, while index 4 throws IndexOutOfBoundsException.
     */
    public void insertItemAtPosition(int previousLastItem, GrapeSearchService listItem) {
        mServices.add(previousLastItem, listItem);
        notifyItemInserted(previousLastItem);
    }

    public class ListItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;
        public final LinearLayout layout;

        /**
         * Looks up both views once per holder, so binding only has to set the text and the
         * listener.
         */
        public ListItemViewHolder(View v) {
            super(v);
            layout = ButterKnife.findById(v, R.id.tag_layout);
            nameText = ButterKnife.findById(v, R.id.tag_text_view);
        }
    }
}
