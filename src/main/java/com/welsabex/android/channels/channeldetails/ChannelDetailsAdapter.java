/*
 * Feeds the channel details list. Position 0 is a header with the channel's name, description,
 * member count and action buttons, and each later position shows one member from the list shared
 * with ChannelDetailsFragment, at index position - 1. The fragment appends members to that list,
 * sets the total through setTotalMembers and calls notifyDataSetChanged, so the adapter loads no
 * members itself. The header buttons open rename or delete dialogs, open the shared-files or
 * add-people screens, or leave the channel, and channel permissions decide which of them appear.
 * Leaving may first ask for confirmation and, on success, restarts MainActivity in a fresh task.
 */
package com.welsabex.android.channels.channeldetails;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.channels.RoomDialogFragment;
import com.welsabex.android.channels.UserProfileActivity;
import com.welsabex.android.channels.invitemembers.AddPeopleActivity;
import com.welsabex.android.channels.messages.models.Member;
import com.welsabex.android.filebrowser.SharedFilesActivity;
import com.welsabex.android.mainactivity.MainActivity;
import com.welsabex.android.ui.ListButton;
import com.welsabex.android.utils.CLog;
import com.welsabex.android.utils.MessageDisplayUtils;
import com.welsabex.android.utils.UserStatusUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * Adapter for the chat room information recycler view.  It handles the rendering and interactions
 * for the list of chat room attributes and buttons in the ChannelDetailsActivity.
 */
public class ChannelDetailsAdapter extends RecyclerView.Adapter {

    /**
     * Log tag for the unexpected-holder case in onBindViewHolder.
     */
    private static final String TAG = ChannelDetailsAdapter.class.getSimpleName();

    /**
     * View types returned by getItemViewType and matched in onCreateViewHolder; the header uses -1
     * so that it differs from the member type 0.
     */
    private static final int VIEW_TYPE_USER = 0;
    private static final int VIEW_TYPE_HEADER = -1;

    private final Channel mChannel;
    private final FragmentActivity mActivity;
    /**
     * The same list object the fragment fills page by page; it is stored by reference and read on
     * every bind.
     */
    private final ArrayList<Member> mMembersList;

    /**
     * Member total reported by the server, which can be larger than mMembersList.size() while
     * pages are still loading; it stays 0 until the first page arrives.
     */
    private int mTotalMembers;

    ChannelDetailsAdapter(FragmentActivity activity, Channel channel, ArrayList<Member> membersList) {
        this.mActivity = activity;
        this.mChannel = channel;
        this.mMembersList = membersList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        final View view;
        if (viewType == VIEW_TYPE_USER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_channel_details_recycler_view_item_user, parent, false);
            viewHolder = new UserViewHolder(view);
        } else if (viewType == VIEW_TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_channel_details_header, parent, false);
            viewHolder = new HeaderViewHolder(view);
        }
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // getItemViewType gives position 0 the header type, so this branch binds the header.
        if (position == 0 && holder instanceof HeaderViewHolder) {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            // With a null channel the header keeps its layout defaults and gets no click
            // listeners.
            if (mChannel != null) {

                viewHolder.roomNameTextView.setText(mChannel.getName());

                if (mMembersList != null) {
                    // The plural string is used only above 1: a total of 3 uses members_in_room
                    // with 3, while 1 or the initial 0 use members_in_room_one.
                    viewHolder.peopleInRoomTextView.setText(mActivity.getString((mTotalMembers > 1) ? R.string.members_in_room : R.string.members_in_room_one, mTotalMembers));
                }
                // Visibility depends only on the permission, whether or not the count text was set
                // above.
                viewHolder.peopleInRoomTextView.setVisibility(mChannel.getPermission("can_see_members_list") ? View.VISIBLE : View.GONE);
                // Only a non-null, blank description hides the text; a null description leaves it
                // visible with empty text.
                if (mChannel.getDescription() != null && mChannel.getDescription().trim().length() == 0) {
                    viewHolder.roomDescriptionTextView.setVisibility(View.GONE);
                } else {
                    viewHolder.roomDescriptionTextView.setVisibility(View.VISIBLE);
                }
                viewHolder.roomDescriptionTextView.setText(mChannel.getDescription());

                // Rename and delete each require the current user to be the channel's creator and
                // hold the matching permission; a null creator id hides both.
                boolean displayRenameButton = mChannel.getCreatorId() != null &&
                        WelsaBexAPI.getInstance().getCurrentUser(true).getId() == mChannel.getCreatorId()
                        && mChannel.getPermission("can_edit_channel");

                boolean displayDeleteButton = mChannel.getCreatorId() != null &&
                        WelsaBexAPI.getInstance().getCurrentUser(true).getId() == mChannel.getCreatorId()
                        && mChannel.getPermission("can_delete_channel");

                // Only the hidden case sets visibility, so an allowed button keeps its layout's
                // visibility and just gains a click listener.
                if (!displayRenameButton) {
                    viewHolder.renameRoomImageView.setVisibility(View.GONE);
                } else {
                    viewHolder.renameRoomImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Rename and delete open the same RoomDialogFragment, told apart by
                            // the first argument (1 here, 2 for delete), along with the channel id
                            // and current name.
                            RoomDialogFragment.newInstance(1, mChannel.getId(), mChannel.getName())
                                    .show(mActivity.getSupportFragmentManager(), "dialog");
                        }
                    });
                }

                if (!displayDeleteButton) {
                    viewHolder.deleteRoomImageView.setVisibility(View.GONE);
                } else {
                    viewHolder.deleteRoomImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RoomDialogFragment.newInstance(2, mChannel.getId(), mChannel.getName())
                                    .show(mActivity.getSupportFragmentManager(), "dialog");
                        }
                    });
                }

                viewHolder.fileBrowserListButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, SharedFilesActivity.class);

                        intent.putExtra("CHANNEL_ID", mChannel.getId());
                        // Started for a result with code 850, so
                        // ChannelDetailsActivity.onActivityResult can close the details screen
                        // when this activity returns 851.
                        mActivity.startActivityForResult(intent, 850);
                    }
                });

                viewHolder.addPeopleListButton.setVisibility(mChannel.getPermission("can_invite_members") ? View.VISIBLE : View.GONE);
                viewHolder.addPeopleListButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, AddPeopleActivity.class);

                        intent.putExtra("CHANNEL_ID", mChannel.getId());
                        // Same request code as the files screen, so an 851 result from adding
                        // people also closes the details screen.
                        mActivity.startActivityForResult(intent, 850);
                    }
                });

                viewHolder.leaveRoomListButton.setVisibility(mChannel.getPermission("can_leave_channel") ? View.VISIBLE : View.GONE);

                viewHolder.leaveRoomListButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isPublic returns a nullable Boolean. A public channel is left at once,
                        // while a null or false value is treated as private and asks for
                        // confirmation first.
                        if (mChannel.isPublic() != null && mChannel.isPublic()) {
                            leaveRoom();
                        } else {
                            showLeaveRoomDialog();
                        }
                    }
                });
            }
        } else if (holder instanceof UserViewHolder) {
            // Members start at position 1, so position 1 shows mMembersList index 0.
            final Member member = mMembersList.get(position - 1);
            final UserViewHolder userViewHolder = (UserViewHolder) holder;
            // The last member gets the closing panel background; with 3 members, position 3 maps
            // to index 2, which equals size - 1.
            if ((position - 1) == (mMembersList.size() - 1)) {
                userViewHolder.layout.setBackgroundResource(R.drawable.bg_channel_details_panel_last_selector_vdep);
            } else {
                userViewHolder.layout.setBackgroundResource(R.drawable.bg_channel_details_panel_intermediate_selector_vdep);
            }

            // A recycled holder gets every field and its click listener replaced, so the profile
            // opened is always that of the member now shown.
            MessageDisplayUtils.loadAvatar(member.getAvatarUrl(), userViewHolder.avatarImage);
            UserStatusUtils.setUserStatusIcon(userViewHolder.onlineBadge, member.getStatus());
            userViewHolder.nameText.setText(member.getDisplayName());
            userViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent userProfileIntent = new Intent(mActivity, UserProfileActivity.class);
                    userProfileIntent.putExtra("USER_ID", member.getId());
                    mActivity.startActivity(userProfileIntent);
                }
            });

        } else {
            // Reached only if holder type and position disagree, for example a HeaderViewHolder
            // bound away from position 0.
            CLog.e(TAG, "Should never happen!");
        }
    }

    /**
     * Shows a dialog which asks the user whether or not they want to leave the current conversation
     * before actually doing so.
     */
    private void showLeaveRoomDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.DialogTheme);
        builder.setPositiveButton(mActivity.getString(R.string.leave_private_group_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The leave request starts first, and the dialog closes at once while the request
                // is still running.
                leaveRoom();
                dialog.dismiss();
            }
        });
        // Back presses and outside taps do not close the dialog; only the two buttons do.
        builder.setCancelable(false);
        builder.setNegativeButton(mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog undimmed.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // An AlertDialog creates its buttons only when shown, so the red color for the positive
        // button is applied in the show listener and not right after create.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(mActivity.getResources().getColor(R.color.google_red));
            }
        });
        dialog.setTitle(mActivity.getString(R.string.leave_private_group_title));
        // The string resource is formatted with the channel name and then parsed as HTML, so
        // markup in it is rendered.
        dialog.setMessage(Html.fromHtml(mActivity.getString(R.string.leave_private_group_message, mChannel.getName())));
        dialog.show();
    }

    /**
     * Leaves the current conversation and makes the appropriate calls to the server to do so.
     */
    private void leaveRoom() {
        // The outcome arrives in the callback; on failure the server's message is preferred over
        // the generic error text.
        WelsaBexAPIClient.getInstance().leaveRoom(mChannel.getId(), response -> {
            if (response.getError() != null) {
                if (response.getServerErrorMessage() != null) {
                    Toast.makeText(mActivity, response.getServerErrorMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, R.string.error_leaving_room, Toast.LENGTH_SHORT).show();
                }
            } else {
                Intent mainActivityIntent = new Intent(mActivity, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK discards the whole current task, this screen
                // and the channel screen beneath it included, and starts MainActivity alone,
                // without a transition.
                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                mActivity.startActivity(mainActivityIntent);
            }
        }, null);
    }

    @Override
    public int getItemCount() {
        // With no members loaded yet, the list holds only the header.
        return mMembersList.size() + 1; // Extra item for the header.
    }

    /**
     * Only stores the value; the header text changes only after the adapter is notified, as
     * ChannelDetailsFragment does right after calling this.
     */
    public void setTotalMembers(int count) {
        this.mTotalMembers = count;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_USER;
        }
    }

    /**
     * View holder for the header.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public final TextView roomNameTextView;
        public final TextView roomDescriptionTextView;
        public final ImageView renameRoomImageView;
        public final ImageView deleteRoomImageView;
        public final TextView peopleInRoomTextView;
        public final ListButton fileBrowserListButton;
        public final ListButton addPeopleListButton;
        public final ListButton leaveRoomListButton;

        /**
         * Looks up the header's views once; each cast must match the view type in
         * widget_channel_details_header.
         */
        public HeaderViewHolder(View view) {
            super(view);

            roomNameTextView = (TextView) ButterKnife.findById(view, R.id.room_name_text_view);
            roomDescriptionTextView = (TextView) ButterKnife.findById(view, R.id.room_description_text_view);
            renameRoomImageView = (ImageView) ButterKnife.findById(view, R.id.rename_room_button);
            deleteRoomImageView = (ImageView) ButterKnife.findById(view, R.id.delete_room_button);
            peopleInRoomTextView = (TextView) ButterKnife.findById(view, R.id.people_in_room_title_text_view);
            fileBrowserListButton = (ListButton) ButterKnife.findById(view, R.id.file_browser_list_button);
            addPeopleListButton = (ListButton) ButterKnife.findById(view, R.id.add_people_list_button);
            leaveRoomListButton = (ListButton) ButterKnife.findById(view, R.id.leave_room_list_button);
        }

    }

    /**
     * Holds the views of one member row; layout is both the row's background and its click target.
     */
    public static class UserViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout layout;
        public final SimpleDraweeView avatarImage;
        public final View onlineBadge;
        public final TextView nameText;

        public UserViewHolder(View view) {
            super(view);

            layout = (RelativeLayout) ButterKnife.findById(view, R.id.widget_user_info_big_layout);
            avatarImage = (SimpleDraweeView) ButterKnife.findById(view, R.id.user_avatar);
            onlineBadge = ButterKnife.findById(view, R.id.online_badge);
            nameText = (TextView) ButterKnife.findById(view, R.id.user_name_text_view);
        }

    }
}
