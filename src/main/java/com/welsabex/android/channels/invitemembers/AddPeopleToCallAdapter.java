/*
 * Binds each Member of a list shared with the caller to a row with avatar, status badge, name and
 * checkbox, and reports every user toggle to the listener, which keeps the selection. Each row's
 * checked state is read back from SelectablePeople's username set on every bind, so the adapter
 * holds no selection of its own and the listener must update that set before rows are bound again.
 * For a call invite, a pick past the call limit from the chat config is refused, reported through
 * the callback and undone on the checkbox.
 */
package com.welsabex.android.channels.invitemembers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.facebook.drawee.view.SimpleDraweeView;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.models.ChatConfig;
import com.welsabex.android.api.models.GrapecallConfig;
import com.welsabex.android.channels.messages.models.Member;
import com.welsabex.android.utils.MessageDisplayUtils;
import com.welsabex.android.utils.UserStatusUtils;

import java.util.ArrayList;

/**
 * Lists people with a checkbox each, for adding them to a room or inviting them to a call. The
 * checked state of a row comes from the SelectablePeople screen's usernames; every toggle is
 * reported to the listener, which keeps that selection.
 */
public class AddPeopleToCallAdapter extends RecyclerView.Adapter<AddPeopleToCallAdapter.PersonViewHolder> {

    /**
     * Reports one person checked or unchecked.
     */
    public interface OnMemberCheckedChangeListener {
        /**
         * Called after the checkbox changed, with its new state; under a call invite a refused
         * check is never reported as checked.
         */
        void onMemberCheckedChanged(Member member, boolean isChecked);
    }

    /**
     * Read on every bind and every check; the adapter only reads its username set and never
     * changes it.
     */
    private final SelectablePeople mSelectablePeople;
    private final ArrayList<Member> mMembers;
    private final OnMemberCheckedChangeListener mOnMemberCheckedChangeListener;
    /**
     * When false, no limit on picks applies.
     */
    private final boolean mIsCallInvite;
    private final AddPeopleAdapterCallback mCallback;

    /**
     * @param members      the list shown; the adapter keeps this same list, so the caller changes
     *                     it and then notifies the adapter
     * @param isCallInvite true for a call invite, where no more people can be picked than a call
     *                     holds; a refused pick is reported through callback
     */
    public AddPeopleToCallAdapter(SelectablePeople selectablePeople, ArrayList<Member> members,
                                  OnMemberCheckedChangeListener onMemberCheckedChangeListener,
                                  boolean isCallInvite, AddPeopleAdapterCallback callback) {
        this.mSelectablePeople = selectablePeople;
        this.mMembers = members;
        this.mOnMemberCheckedChangeListener = onMemberCheckedChangeListener;
        this.mIsCallInvite = isCallInvite;
        this.mCallback = callback;
    }

    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_add_people_list_item, parent, false);
        return new PersonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PersonViewHolder holder, int position) {
        // Position indexes the shared list directly, so the caller must notify the adapter after
        // changing the list, or a bind can read a stale or out-of-range row.
        final Member member = mMembers.get(position);

        MessageDisplayUtils.loadAvatar(member.getAvatarUrl(), holder.avatarImage);
        UserStatusUtils.setUserStatusIcon(holder.onlineBadge, member.getStatus());
        holder.nameText.setText(member.getDisplayName());

        // Detached before setChecked, so restoring a recycled row's state reports nothing.
        holder.checkBox.setOnCheckedChangeListener(null);
        // Matched by username, not by Member object, so a fresh Member returned by a new search
        // still shows as checked.
        holder.checkBox.setChecked(mSelectablePeople.getSelectedUsersHashSet().contains(member.getUsername()));
        holder.checkBox.setOnCheckedChangeListener((checkBox, isChecked) -> {
            // The set size is checked before the listener adds this person: with a limit of 5, the
            // fifth check (4 picked) passes, and a sixth (5 picked) is refused.
            if (isChecked && mIsCallInvite && mSelectablePeople.getSelectedUsersHashSet().size() >= getMaxUsersCall()) {
                mCallback.addingFailed(checkBox.getContext().getString(R.string.call_max_members_cant_add));
                // Unchecking reports the person as unchecked, which removes nothing from the
                // selection.
                checkBox.setChecked(false);
                return;
            }
            mOnMemberCheckedChangeListener.onMemberCheckedChanged(member, isChecked);
        });
        // A tap anywhere on the row toggles the checkbox, which reports through the listener above.
        InstrumentationCallbacks.setOnClickListenerCalled(holder.layout, v -> holder.checkBox.setChecked(!holder.checkBox.isChecked()));
    }

    @Override
    public int getItemCount() {
        return mMembers.size();
    }

    /**
     * The most people a call holds, from the chat config, or the config's default before one is
     * loaded.
     */
    private int getMaxUsersCall() {
        // Read on each check, so a config loaded after the list opened applies to later picks.
        ChatConfig chatConfig = WelsaBexAPI.getInstance().getChatConfig();
        return chatConfig != null && chatConfig.getGrapecallConfig() != null ?
                chatConfig.getGrapecallConfig().getMaxUsersCall() : GrapecallConfig.DEFAULT_MAX_USERS;
    }

    /**
     * Holds the row's views, looked up once when the row is created.
     */
    public static class PersonViewHolder extends RecyclerView.ViewHolder {

        public final View layout;
        public final SimpleDraweeView avatarImage;
        public final View onlineBadge;
        public final TextView nameText;
        public final CheckBox checkBox;

        public PersonViewHolder(View view) {
            super(view);

            // Each id must exist in widget_add_people_list_item, since onBindViewHolder uses every
            // field without a null check.
            layout = ButterKnife.findById(view, R.id.add_people_layout);
            avatarImage = ButterKnife.findById(view, R.id.user_avatar);
            onlineBadge = ButterKnife.findById(view, R.id.online_badge);
            nameText = ButterKnife.findById(view, R.id.user_name_text_view);
            checkBox = ButterKnife.findById(view, R.id.add_people_checkbox);
        }
    }
}
