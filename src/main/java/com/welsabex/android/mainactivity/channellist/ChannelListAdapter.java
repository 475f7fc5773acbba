/*
 * Feeds a RecyclerView with channel rows, drawing private-message entries with the user layout and
 * all other channels with the room layout, chosen per position by getItemViewType. setListItems
 * stores one list as both the full and the visible list. The nested filter builds a new visible
 * list from the full one, and publishResults swaps it in and redraws. Binding reads only the
 * visible list and sends taps to each element's own click listener. Unless the adapter is in
 * sharing mode, it also adds long-press menus for the user profile, room info or leaving a room,
 * and leaving shows a blocking progress dialog until the server replies.
 */
package com.welsabex.android.mainactivity.channellist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.api.events.EventResponse;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.channels.UserProfileActivity;
import com.welsabex.android.channels.channeldetails.ChannelDetailsActivity;
import com.welsabex.android.utils.CLog;
import com.welsabex.android.utils.UserStatusUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class ChannelListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
          implements Filterable {

    static final String TAG = ChannelListAdapter.class.getSimpleName();

    /**
     * Pass this exact string to getFilter().filter(...) to narrow the list to pinned entries; any
     * other constraint shows the full list.
     */
    public final static String CONSTRAINT_FILTER_FAVORITES = "SEARCH_CONSTRAINT_FILTER_FAVORITES";
    /**
     * When true, no long-press menus are attached, and the flag is passed on to the unread-count
     * display.
     */
    private final boolean mForSharing;
    /**
     * Full list that the filter always starts from; it is never narrowed itself.
     */
    private ArrayList<ChannelListElement> mOriginalChannelArrayList = new ArrayList<>();
    /**
     * List that is actually shown, and that positions, view types and the item count refer to; it
     * may be the same object as the full list.
     */
    private ArrayList<ChannelListElement> mFilteredChannelArrayList = new ArrayList<>();
    private final ItemFilter itemFilter = new ItemFilter();


    private static final int VIEW_TYPE_USER = 1;
    private static final int VIEW_TYPE_ROOM = 2;
    final Activity mActivity;
    ProgressDialog mProgressDialog;

    public ChannelListAdapter(Activity activity, boolean forSharing) {
        mActivity = activity;
        mForSharing = forSharing;
        // Needs the application instance and its component to exist before any adapter is built.
        WelsaBexApp.getInstance().getAppComponent().inject(this);
    }


    /**
     * Both fields end up pointing at the same list object, so isShowingSubsetOfItems is false
     * until a filter publishes a different list. A null argument becomes an empty list. No change
     * notification is sent from here.
     */
    public void setListItems(ArrayList<ChannelListElement> elements) {
        if (elements != null) {
            mOriginalChannelArrayList = elements;
            mFilteredChannelArrayList = elements;
        } else {
            mOriginalChannelArrayList = new ArrayList<>();
            mFilteredChannelArrayList = new ArrayList<>();
        }
    }

    /**
     * True only when the filter has left a visible list of a different size than the full one, for
     * example 3 of 10 entries after filtering for favourites.
     */
    public boolean isShowingSubsetOfItems() {
        return mOriginalChannelArrayList != null &&
                  mFilteredChannelArrayList != null &&
                  (mOriginalChannelArrayList.size() != mFilteredChannelArrayList.size());
    }

    /**
     * Scans the full list, not the visible one, and redraws the whole list at the first
     * private-message partner with this id whose status is not newStatus. It does not write the
     * new status into the element.
     */
    public void updateUserStatus(int userId, int newStatus) {

        for (ChannelListElement e : mOriginalChannelArrayList) {
            if (e.isPrivateMessageChannel() && e.getPartner().getId() == userId
                      && e.getPartner().getStatus() != newStatus) {
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only two view types exist, so onCreateViewHolder always gets a value it handles.
        if (mFilteredChannelArrayList.get(position).isPrivateMessageChannel()) {
            return VIEW_TYPE_USER;
        } else {
            return VIEW_TYPE_ROOM;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == VIEW_TYPE_USER) {
            View v = LayoutInflater.from(viewGroup.getContext())
                      .inflate(R.layout.widget_channel_list_item_pm, viewGroup, false);
            return new UserViewHolder(v);
        } else if (viewType == VIEW_TYPE_ROOM) {
            View v = LayoutInflater.from(viewGroup.getContext())
                      .inflate(R.layout.widget_channel_list_item_room, viewGroup, false);
            return new RoomViewHolder(v);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The element and position are captured by the listeners below, so a tap reports the
        // position the row had when it was last bound.
        final ChannelListElement element = mFilteredChannelArrayList.get(position);

        if (holder instanceof UserViewHolder) {
            UserViewHolder userViewHolder = (UserViewHolder) holder;

            userViewHolder.nameText.setText(element.getName());

            UserDisplayer.displayAvatar(mActivity,
                      element.getPartner().getAvatarUrl(),
                      userViewHolder.otherUserAvatarDrawee);
            ChannelDisplayer.displayUnreadCount(mForSharing, element.getUnreadCount(), userViewHolder.unreadCountText);

            UserStatusUtils.setUserStatusIcon(userViewHolder.onlineBadge, element.getPartner().getStatus());

            hideSeparatorIfLastItemInList(userViewHolder.viewSeparator, position);

            // The in-call icon shows only when the partner's status equals 8; every other status
            // hides it.
            int visibility = (element.getPartner().getStatus() == 8)? View.VISIBLE : View.GONE;
            userViewHolder.inCallImageView.setVisibility(visibility);

            userViewHolder.roomLayout.setClickable(true);
            userViewHolder.itemView.setClickable(true);
            userViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rebinds this row before handing the tap on to the element's listener.
                    notifyItemChanged(position);
                    element.getClickListener().onClick(position);
                }
            });

            if (!mForSharing) {
                // Returns true so the long press is consumed and no tap follows it.
                userViewHolder.itemView.setOnLongClickListener(view -> {

                    AlertDialog.Builder lBuilder = new AlertDialog.Builder(mActivity);

                    CharSequence[] userItems = new CharSequence[] {
                              mActivity.getString(R.string.user_profile)
                    };

                    // The menu has one entry, so any choice opens the partner's profile by user
                    // id.
                    lBuilder.setItems(userItems, (dialog, pos) -> {
                        Intent intent = new Intent(mActivity, UserProfileActivity.class);
                        intent.putExtra("USER_ID", element.getPartner().getId());
                        mActivity.startActivity(intent);
                    });
                    AlertDialog alert = lBuilder.create();
                    alert.show();
                    return true;
                });
            }

            // The same TextView is passed twice, because the user layout has no separate
            // sender-name view.
            ChannelDisplayer.displayLastMessageInRoom(mActivity,
                      element.getLastMessage(),
                      element.getLastMessageTime(),
                      true,
                      userViewHolder.lastMessageRow,
                      userViewHolder.lastMessageTimeText,
                      userViewHolder.lastMessageText,
                      userViewHolder.lastMessageTimeText,
                      userViewHolder.lastMessageBySelfIconImageView);
        } else if (holder instanceof RoomViewHolder) {

            RoomViewHolder roomViewHolder = (RoomViewHolder) holder;
            roomViewHolder.nameText.setText(element.getName());

            ChannelDisplayer.displayUnreadCount(mForSharing, element, roomViewHolder.unreadCountText);

            int visibility = element.hasCall()? View.VISIBLE : View.GONE;
            roomViewHolder.inCallImageView.setVisibility(visibility);

            roomViewHolder.roomLayout.setClickable(true);
            roomViewHolder.itemView.setClickable(true);

            roomViewHolder.itemView.setOnClickListener( view -> {
                element.getClickListener().onClick(position);
            });

            hideSeparatorIfLastItemInList(roomViewHolder.viewSeparator, position);

            if (!mForSharing) {
                roomViewHolder.itemView.setOnLongClickListener(v -> {

                    // The menu is built only after the server returns the channel, because whether
                    // leaving is allowed comes from that response. On error, nothing is shown and
                    // the failure is only logged.
                    WelsaBexAPIClient.getInstance().getChannel(element.getId(), new EventResponse.IEventResponse<Channel>() {
                        @Override
                        public void onResponse(EventResponse<Channel> response) {
                            if (response.getError() != null) {
                                CLog.e(TAG, "error getting channel on longpress.");
                            } else {
                                CharSequence[] roomItems = new CharSequence[] {
                                          mActivity.getString(R.string.room_info),
                                          mActivity.getString(R.string.leave_room)
                                };


                                // Without the can_leave_channel permission, the menu keeps only
                                // room info, so index 1 can no longer be chosen.
                                if (!response.getResponse().getPermission("can_leave_channel")) {
                                    roomItems = new CharSequence[]{
                                              mActivity.getString(R.string.room_info)
                                    };
                                }

                                AlertDialog.Builder lBuilder = new AlertDialog.Builder(mActivity);
                                lBuilder.setItems(roomItems, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int position) {

                                        // Indices follow roomItems: 0 opens room info and 1 leaves
                                        // the room.
                                        if (position == 1) {
                                            // leave room
                                            leaveRoom(element.getId());
                                        } else {
                                            // room info
                                            Intent intent = new Intent(mActivity, ChannelDetailsActivity.class);
                                            intent.putExtra("CHANNEL_ID", element.getId());
                                            mActivity.startActivity(intent);
                                        }
                                    }
                                });
                                AlertDialog alert = lBuilder.create();
                                alert.show();
                            }
                        }
                    });

                    return true;
                });
            }

            // Icon and colour are set only for named rooms, so an unnamed row keeps whatever a
            // recycled view last showed.
            if (element.getName() != null) {
                int roomRid = getIconResourceFromIconName(element.getIcon());
                roomViewHolder.roomIcon.setImageResource(roomRid);
                Drawable drawable = roomViewHolder.roomIcon.getBackground();
                // The icon background in the room layout must be a GradientDrawable, or this cast
                // throws.
                final GradientDrawable gradientDrawable = (GradientDrawable) drawable;

                if (element.getColorHexString() != null) {
                    // The colour string must be in a form Color.parseColor accepts, such as
                    // #RRGGBB, or it throws IllegalArgumentException.
                    gradientDrawable.setColor(Color.parseColor(element.getColorHexString()));
                } else {
                    gradientDrawable.setColor(mActivity.getResources().getColor(R.color.room_icon_default_bg_color));
                }
            }

            // A null isPublic counts as private, so the lock icon is shown.
            if (element.isPublic() != null && element.isPublic()) {
                roomViewHolder.privateIconImageView.setVisibility(View.GONE);
            } else {
                roomViewHolder.privateIconImageView.setVisibility(View.VISIBLE);
            }

            // Room rows use the overload that takes the whole element, with a separate view for
            // the sender's name.
            ChannelDisplayer.displayLastMessageInRoom(mActivity,
                      element,
                      roomViewHolder.lastMessageRow,
                      roomViewHolder.lastMessageTimeText,
                      roomViewHolder.lastMessageText,
                      roomViewHolder.lastMessageNameText,
                      roomViewHolder.lastMessageBySelfIconImageView);
        }
    }

    /**
     * The switch matches exact, case-sensitive names: "rocket" gives room_rocket, but "Rocket", an
     * unknown name or null all fall back to room_bulb.
     */
    private int getIconResourceFromIconName(String iconName) {

        if (iconName == null) {
            return R.drawable.room_bulb;
        }
        switch (iconName) {
            case "basketball":
                return R.drawable.room_basketball;
            case "chart":
                return R.drawable.room_chart;
            case "dinner":
                return R.drawable.room_dinner;
            case "education":
                return R.drawable.room_education;
            case "mask":
                return R.drawable.room_mask;
            case "mobile":
                return R.drawable.room_mobile;
            case "news":
                return R.drawable.room_news;
            case "phone":
                return R.drawable.room_phone;
            case "piechart":
                return R.drawable.room_piechart;
            case "prizecup":
                return R.drawable.room_prizecup;
            case "rocket":
                return R.drawable.room_rocket;
            case "science":
                return R.drawable.room_science;
            case "sky":
                return R.drawable.room_sky;
            case "smile":
                return R.drawable.room_smile;
            case "tools":
                return R.drawable.room_tools;
            case "bulb":
            default:
                return R.drawable.room_bulb;
        }
    }

    /**
     * Each call replaces mProgressDialog. The dialog cannot be cancelled, so the user waits until
     * the server callback dismisses it.
     */
    final void leaveRoom(int roomId) {
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(mActivity.getString(R.string.loading));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.show();

        WelsaBexAPIClient.getInstance().leaveRoom(roomId, response -> {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // A server-supplied message is preferred over the generic text. On success nothing in
            // the adapter changes here.
            if (response.getError() != null) {
                if (response.getServerErrorMessage() != null) {
                    Toast.makeText(mActivity, response.getServerErrorMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, R.string.error_leaving_room, Toast.LENGTH_SHORT).show();
                }
            }

        }, null);

    }

    /**
     * With 5 items, position 4 hides its separator and positions 0 to 3 show theirs. INVISIBLE
     * keeps the space in the layout. Both branches set the value because recycled views carry over
     * the old state.
     */
    private void hideSeparatorIfLastItemInList(View viewSeparator, int position) {
        if (position == getItemCount() -1) {
            viewSeparator.setVisibility(View.INVISIBLE);
        } else {
            viewSeparator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // Counts the visible list, so after filtering the count shrinks to the filtered size.
        return (mFilteredChannelArrayList == null) ? 0 : mFilteredChannelArrayList.size();
    }

    @Override
    public Filter getFilter() {
        return itemFilter;
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout roomLayout;
        public final SimpleDraweeView otherUserAvatarDrawee;
        public final TextView nameText;
        public final View onlineBadge;
        public final TextView unreadCountText;
        public final LinearLayout lastMessageRow;
        public final TextView lastMessageTimeText;
        public final ImageView lastMessageBySelfIconImageView;
        public final TextView lastMessageText;
        public final View viewSeparator;
        public final ImageView inCallImageView;

        public UserViewHolder(View view) {
            super(view);

            roomLayout = ButterKnife.findById(view, R.id.room_layout);
            otherUserAvatarDrawee = ButterKnife.findById(view, R.id.room_icon);
            nameText = ButterKnife.findById(view, R.id.user_name_text_view);
            onlineBadge = ButterKnife.findById(view, R.id.online_badge);

            unreadCountText = ButterKnife.findById(view, R.id.unread_count_text);

            lastMessageRow = ButterKnife.findById(view, R.id.latest_message_linear_layout);
            lastMessageTimeText = ButterKnife.findById(view, R.id.last_message_time);
            lastMessageBySelfIconImageView = ButterKnife.findById(view, R.id.last_message_reply);
            lastMessageText = ButterKnife.findById(view, R.id.last_message_plain_text);

            viewSeparator = ButterKnife.findById(view, R.id.recycler_view_separator);
            inCallImageView = ButterKnife.findById(view, R.id.iv_in_call);
        }
    }

    public class RoomViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout roomLayout;
        public final ImageView roomIcon;
        public final TextView nameText;
        public final LinearLayout lastMessageRow;
        public final TextView lastMessageTimeText;
        public final ImageView lastMessageBySelfIconImageView;
        public final TextView lastMessageText;
        public final TextView unreadCountText;
        public final TextView lastMessageNameText;
        public final ImageView privateIconImageView;
        public final View viewSeparator;
        public final ImageView inCallImageView;

        public RoomViewHolder(View view) {
            super(view);

            roomLayout = ButterKnife.findById(view, R.id.room_layout);
            roomIcon = ButterKnife.findById(view, R.id.room_icon_moniker);
            nameText = ButterKnife.findById(view, R.id.room_name);

            lastMessageRow = ButterKnife.findById(view, R.id.latest_message_linear_layout);
            lastMessageTimeText = ButterKnife.findById(view, R.id.last_message_time);
            lastMessageBySelfIconImageView = ButterKnife.findById(view, R.id.last_message_reply);
            lastMessageNameText = ButterKnife.findById(view, R.id.last_message_name);
            lastMessageText = ButterKnife.findById(view, R.id.last_message_plain_text);

            unreadCountText = ButterKnife.findById(view, R.id.unread_count_text);
            privateIconImageView = ButterKnife.findById(view, R.id.room_icon_lock);

            viewSeparator = ButterKnife.findById(view, R.id.recycler_view_separator);
            inCallImageView = ButterKnife.findById(view, R.id.iv_in_call);
        }
    }

    /**
     * Runs performFiltering off the main thread and publishResults on it. Only the favourites
     * constraint narrows the list.
     */
    private class ItemFilter extends Filter {
        /**
         * The filtered list is a new list, so the full list is never changed.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();

            // Any other constraint, including null, returns the original list, so publishResults
            // shows all items again.
            if (CONSTRAINT_FILTER_FAVORITES.equals(constraint)) {

                ArrayList<ChannelListElement> tempList=new ArrayList<ChannelListElement>();


                for (ChannelListElement element : mOriginalChannelArrayList) {

                    // Private-message and room entries use the same test: a non-null pin count of
                    // zero or more keeps the element.
                    if (element.isPrivateMessageChannel()) {

                        if (element.getPinCount() != null &&
                                  element.getPinCount() >= 0) {
                            tempList.add(element);
                        }
                    } else {
                        if (element.getPinCount() != null && element.getPinCount() >= 0) {
                            tempList.add(element);
                        }
                    }
                }

                filterResults.values = tempList;
                filterResults.count = tempList.size();
            } else {
                // The full list object itself is returned, so after this both fields point at it
                // again.
                filterResults.values = mOriginalChannelArrayList;
                filterResults.count = mOriginalChannelArrayList.size();
            }
            return filterResults;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread, so the list swap and the redraw happen together before the
            // next layout pass.
            mFilteredChannelArrayList = (ArrayList<ChannelListElement>) results.values;
            notifyDataSetChanged();
        }

    }

}
