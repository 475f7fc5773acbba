/*
 * Lays the drawer out as one flat list: organization rows first, then fixed action rows, all using
 * the same item layout. setOrganizations rebuilds both lists and the current organization id
 * together. onBindViewHolder splits a position between the two lists by the organization count.
 * Clicks leave through OnDrawerItemClickListener, carrying either the Organization or an ITEM_
 * constant.
 */
package com.welsabex.android.mainactivity;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.welsabex.android.R;
import com.welsabex.android.api.models.Organization;

import java.util.ArrayList;

/**
 * Rows of the main screen's drawer: the user's organizations to switch between (only when there
 * are several, the current one in bold), then settings, join rooms, create room (where the
 * organization allows it) and log out. Empty until setOrganizations is called.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerItemViewHolder> {

    /**
     * These values are also indices into ITEM_TITLES, so a new item needs the next free value and
     * a title at that index.
     */
    public static final int ITEM_SETTINGS = 0;
    public static final int ITEM_JOIN_ROOMS = 1;
    public static final int ITEM_CREATE_ROOM = 2;
    public static final int ITEM_LOG_OUT = 3;

    /**
     * Titles of the ITEM_ constants, indexed by them.
     */
    private static final int[] ITEM_TITLES = {R.string.drawer_settings, R.string.drawer_join_rooms,
            R.string.create_new_room, R.string.drawer_log_out};

    public interface OnDrawerItemClickListener {
        void onOrganizationClick(Organization organization);

        /**
         * item is one of the ITEM_ constants.
         */
        void onItemClick(int item);
    }

    private final Context mContext;
    private final OnDrawerItemClickListener mOnDrawerItemClickListener;
    private final ArrayList<Organization> mOrganizations = new ArrayList<>();
    private final ArrayList<Integer> mItems = new ArrayList<>();
    /**
     * Holds -1 when there is no current organization. It is compared with each organization's id
     * to choose the bold row.
     */
    private int mCurrentOrganizationId = -1;

    public DrawerAdapter(Context context, OnDrawerItemClickListener onDrawerItemClickListener) {
        mContext = context;
        mOnDrawerItemClickListener = onDrawerItemClickListener;
    }

    /**
     * Rebuilds the rows for the user's organizations and the current one, which may be null.
     */
    public void setOrganizations(SparseArray<Organization> organizations, Organization currentOrganization) {
        mOrganizations.clear();
        // Rows follow the SparseArray's order, which ascends by key.
        if (organizations != null && organizations.size() > 1) {
            for (int i = 0; i < organizations.size(); i++) {
                mOrganizations.add(organizations.valueAt(i));
            }
        }
        mCurrentOrganizationId = currentOrganization != null ? currentOrganization.getId() : -1;

        // Rebuilt on every call, so the create row always follows the permission of whichever
        // organization is current at that moment.
        mItems.clear();
        mItems.add(ITEM_SETTINGS);
        mItems.add(ITEM_JOIN_ROOMS);
        // As in the join rooms list: an unknown permission still offers the row.
        Boolean canCreateRoom = currentOrganization != null ? currentOrganization.getPermission("can_create_room") : null;
        // Only an explicit false hides the row; a null organization also yields null here, which
        // keeps the row.
        if (canCreateRoom == null || canCreateRoom) {
            mItems.add(ITEM_CREATE_ROOM);
        }
        mItems.add(ITEM_LOG_OUT);

        // Both lists may have changed, so the whole list is redrawn rather than single rows.
        notifyDataSetChanged();
    }

    @Override
    public DrawerItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_drawer_list_item, parent, false);
        return new DrawerItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DrawerItemViewHolder holder, int position) {
        // Example: with 3 organization rows and 4 action rows, position 2 is the third
        // organization, and position 4 maps to mItems index 1, the join rooms row.
        if (position < mOrganizations.size()) {
            final Organization organization = mOrganizations.get(position);
            holder.titleText.setText(organization.getName());
            // The typeface is set in both branches because a recycled view keeps the previous
            // row's style.
            holder.titleText.setTypeface(null, organization.getId() == mCurrentOrganizationId ? Typeface.BOLD : Typeface.NORMAL);
            // Each bind sets a new listener that captures this row's organization, replacing the
            // one a recycled view carried over.
            holder.itemView.setOnClickListener(v -> mOnDrawerItemClickListener.onOrganizationClick(organization));
        } else {
            final int item = mItems.get(position - mOrganizations.size());
            holder.titleText.setText(mContext.getString(ITEM_TITLES[item]));
            holder.titleText.setTypeface(null, Typeface.NORMAL);
            holder.itemView.setOnClickListener(v -> mOnDrawerItemClickListener.onItemClick(item));
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 before the first setOrganizations call, since both lists start empty.
        return mOrganizations.size() + mItems.size();
    }

    public static class DrawerItemViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleText;

        public DrawerItemViewHolder(View itemView) {
            super(itemView);

            titleText = ButterKnife.findById(itemView, R.id.drawer_item_text);
        }
    }
}
