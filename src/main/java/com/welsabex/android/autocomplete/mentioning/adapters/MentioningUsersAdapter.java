/*
 * Shows mention suggestions in a RecyclerView as a synthetic header row at position 0, followed by
 * the supplied items shifted down by one. Each item's class picks its view type; user, room and
 * no-match rows share one layout, while the header has its own. setListItems replaces the items
 * and the private-message flag and refreshes every row. setLookupString and setCurrentChannel only
 * store values that are read at bind time, so they should be set before the refresh that uses
 * them.
 */
package com.welsabex.android.autocomplete.mentioning.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.welsabex.android.R;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.autocomplete.mentioning.model.MentionsAutoCompleteLists;
import com.welsabex.android.utils.UserStatusUtils;
import com.welsabex.android.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class MentioningUsersAdapter extends RecyclerView.Adapter {
    /**
     * View types returned by getItemViewType; any item that is not a user, room or no-match marker
     * is given the header view type.
     */
    private static final int VIEW_TYPE_ITEM_USER = 0;
    private static final int VIEW_TYPE_ITEM_ROOM = 1;
    private static final int VIEW_TYPE_ITEM_NO_MATCHES = 2;
    private static final int VIEW_TYPE_HEADER = 3;

    private final Context mContext;
    /**
     * Resolved once from the primary color and used to tint the matched part of room names.
     */
    private final int mHighlightColor;

    /**
     * Chooses between the two header texts; only setListItems changes it.
     */
    private boolean mIsPrivateMessageChannel;
    private ArrayList<Object> mUserAndRoomItems = new ArrayList<>();
    private String mLookupString;
    private Channel mCurrentChannel;

    public MentioningUsersAdapter(Context context, ArrayList<Object> items) {
        mContext = context;
        mUserAndRoomItems = items;
        mHighlightColor = context.getResources().getColor(R.color.primary_color);
    }

    public ArrayList<Object> getListItems() {
        return mUserAndRoomItems;
    }

    /**
     * Replaces the list instead of merging into it, and redraws all rows because the header text
     * can change with the private-message flag.
     */
    public void setListItems(MentionsAutoCompleteLists mentionsAutoCompleteLists, boolean isPrivateMessageChannel) {
        mUserAndRoomItems = mentionsAutoCompleteLists.getUsersPlusThisRoomList();
        mIsPrivateMessageChannel = isPrivateMessageChannel;
        notifyDataSetChanged();
    }

    public void setLookupString(String lookup) {
        mLookupString = lookup;
    }

    public void setCurrentChannel(Channel channel) {
        mCurrentChannel = channel;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getListItemForPosition(position);
        if (item instanceof MentioningUsersListItem.User) {
            return VIEW_TYPE_ITEM_USER;
        }
        else if (item instanceof MentioningUsersListItem.Room) {
            return VIEW_TYPE_ITEM_ROOM;
        }
        else if (item instanceof MentioningUsersListItem.NoMatches) {
            return VIEW_TYPE_ITEM_NO_MATCHES;
        }
        else {
            return VIEW_TYPE_HEADER;
        }
    }

    /**
     * The first three types inflate the same row layout and differ only in how they are bound; an
     * unknown type returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM_USER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_mentioning_user_list_item, parent, false);
            return new ListItemViewHolder(view);
        }
        else if (viewType == VIEW_TYPE_ITEM_ROOM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_mentioning_user_list_item, parent, false);
            return new ListItemViewHolder(view);
        }
        else if (viewType == VIEW_TYPE_ITEM_NO_MATCHES) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_mentioning_user_list_item, parent, false);
            return new ListItemViewHolder(view);
        }
        else if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_mentioning_user_header, parent, false);
            return new HeaderViewHolder(view);
        }
        return null;
    }

    /**
     * Binds by the item's class, not by the holder's view type, and casts the holder to match; a
     * header item always gets a HeaderViewHolder because getItemViewType classified it the same
     * way.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        final Object item = getListItemForPosition(position);

        if (item instanceof MentioningUsersListItem.User) {
            final ListItemViewHolder holder = (ListItemViewHolder) viewHolder;
            final MentioningUsersListItem.User userItem = (MentioningUsersListItem.User) item;

            if (userItem.user.getAvatarUrl() != null) {
                holder.iconImage.setImageURI(Uri.parse(userItem.user.getAvatarUrl()));
            }
            else {
                holder.iconImage.setImageURI(Utils.resourceToUri(R.drawable.img_default_user_avatar));
            }
            UserStatusUtils.setUserStatusIcon(holder.statusIcon, userItem.user.getStatus());
            // Prefers the server-provided highlight markup over the plain display name and renders
            // it as HTML, so the highlight's tags become styling.
            holder.nameText.setText(Html.fromHtml(userItem.user.getHighlight() == null ? userItem.user.getDisplayName() : userItem.user.getHighlight()), TextView.BufferType.SPANNABLE);

            // Clickability is set on every bind because holders are recycled and may come from an
            // item with a different listener.
            if (userItem.clickListener != null) {
                holder.layout.setOnClickListener(view -> userItem.clickListener.onClick(viewHolder));
                holder.layout.setClickable(true);
            } else {
                holder.layout.setClickable(false);
            }
        }

        else if (item instanceof MentioningUsersListItem.Room) {
            final ListItemViewHolder holder = (ListItemViewHolder) viewHolder;
            final MentioningUsersListItem.Room roomItem = (MentioningUsersListItem.Room) item;

            // Rooms have no presence status, so the status icon is hidden.
            holder.statusIcon.setVisibility(View.GONE);
            holder.iconImage.setImageResource(R.drawable.icon_mentioning_room);

            SpannableStringBuilder str = new SpannableStringBuilder(roomItem.room.getName());
            // Finds the first case-insensitive occurrence of the lookup in the room name, so the
            // lookup must be non-null here. For name "General Chat" and lookup "chat" the index is
            // 8, and characters 8 to 12 are tinted.
            int searchTermColorStartIndex = str.toString().toLowerCase().indexOf(mLookupString.toLowerCase());
            // A missing match gives -1 and is skipped; an empty lookup matches at 0 with an end of
            // 0 and is skipped by the second test.
            if (searchTermColorStartIndex >= 0 && searchTermColorStartIndex + mLookupString.length() >= 1) {
                str.setSpan(new ForegroundColorSpan(mHighlightColor), searchTermColorStartIndex, searchTermColorStartIndex + mLookupString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.nameText.setText(str);

            if (roomItem.clickListener != null) {
                holder.layout.setOnClickListener(view -> roomItem.clickListener.onClick(viewHolder));
                holder.layout.setClickable(true);
            } else {
                holder.layout.setClickable(false);
            }
        }

        else if (item instanceof MentioningUsersListItem.NoMatches) {
            final ListItemViewHolder holder = (ListItemViewHolder) viewHolder;

            holder.statusIcon.setVisibility(View.GONE);
            holder.nameText.setText(mContext.getString(R.string.mentioning_users_no_matches, mLookupString));
            holder.iconImage.setImageResource(R.drawable.icon_mentioning_no_matches);
            holder.layout.setClickable(false);
        }

        else if (item instanceof MentioningUsersListItem.Header) {
            final HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
            final MentioningUsersListItem.Header headerItem = (MentioningUsersListItem.Header) item;

            holder.titleText.setText(headerItem.title);
        }
    }

    /**
     * Adds one row for the header when there are items; an empty list shows nothing, not even the
     * header.
     */
    @Override
    public int getItemCount() {
        return mUserAndRoomItems.size() > 0 ? mUserAndRoomItems.size() + 1 : 0;
    }

    /**
     * Maps adapter positions to items. Position 0 is a header built fresh on each call, and
     * positions 1 to size map to items 0 to size-1; with three items, position 3 returns the last
     * item and position 4 falls through. The room header needs mCurrentChannel to be set when the
     * private-message flag is false.
     */
    private Object getListItemForPosition(int position) {
        if (mUserAndRoomItems.size() > 0) {
            if (position == 0) {
                if (mIsPrivateMessageChannel) return new MentioningUsersListItem.Header(mContext.getString(R.string.mentioning_users_in_pm_zero));
                else return new MentioningUsersListItem.Header(mContext.getString(R.string.mentioning_users_in_room_zero, mCurrentChannel.getName()));
            }
            else if (position <= mUserAndRoomItems.size() + 1 - 1) {
                return mUserAndRoomItems.get(position - 1);
            }
        }
        // An out-of-range position, or any position on an empty list, is recorded to Crashlytics
        // and then thrown wrapped in a second RuntimeException.
        RuntimeException e = new RuntimeException("Position should always be between 0 and the sum of the sizes of mUserItems, mUsersInOtherRoomsItems and mOtherRoomsList.");
        FirebaseCrashlytics.getInstance().recordException(e);
        throw new RuntimeException(e);
    }

    /**
     * Holds the shared row views found by id; user, room and no-match rows all use it.
     */
    public class ListItemViewHolder extends RecyclerView.ViewHolder {
        public final View layout;
        public final View statusIcon;
        public final ImageView iconImage;
        public final TextView nameText;

        public ListItemViewHolder(View view) {
            super(view);
            layout = ButterKnife.findById(view, R.id.mentioning_user_layout);
            statusIcon = ButterKnife.findById(view, R.id.mentioning_user_status);
            iconImage = ButterKnife.findById(view, R.id.mentioning_user_avatar);
            nameText = ButterKnife.findById(view, R.id.mentioning_user_name);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleText;

        public HeaderViewHolder(View view) {
            super(view);
            titleText = ButterKnife.findById(view, R.id.main_mentioning_users_header);
        }
    }

}
