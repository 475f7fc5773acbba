/*
 * Shows a list of Members shared with the caller and changes it only through four methods, each of
 * which edits the list and then redraws every row. A cancel tap asks the callback to stop one
 * member's ringing by id and leaves the list as it is.
 */
package com.welsabex.android.jitsi;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.facebook.drawee.view.SimpleDraweeView;
import com.welsabex.android.R;
import com.welsabex.android.channels.messages.models.Member;
import com.welsabex.android.utils.MessageDisplayUtils;

import java.util.Collections;
import java.util.List;

/**
 * The strip over a group call of the people invited who are still ringing. Where the user may add
 * people to the call, each one has a cancel button that stops their ringing.
 */
public class InvitedMemberAdapter extends RecyclerView.Adapter<InvitedMemberAdapter.InvitedMemberViewHolder> {

    /**
     * Asked to cancel the ringing of the given users.
     */
    public interface ICancelInviteCallBack {
        /**
         * Receives a one-element list from a row's cancel button.
         */
        void cancelInvite(List<Integer> userIds);
    }

    /**
     * The caller's own list is kept, so it must be mutable: every change method edits it in place.
     */
    private final List<Member> mInvitedMembers;
    /**
     * Applies to every row alike and is fixed when the adapter is built.
     */
    private final boolean mCanCancel;
    private final ICancelInviteCallBack mCancelInviteCallBack;

    public InvitedMemberAdapter(List<Member> invitedMembers, boolean canCancel, ICancelInviteCallBack cancelInviteCallBack) {
        this.mInvitedMembers = invitedMembers;
        this.mCanCancel = canCancel;
        this.mCancelInviteCallBack = cancelInviteCallBack;
    }

    public void addInvitedMembers(List<Member> members) {
        // Duplicates are not filtered, so adding a member already shown gives them a second row.
        mInvitedMembers.addAll(members);
        notifyDataSetChanged();
    }

    public void replaceInvitedMembers(List<Member> members) {
        mInvitedMembers.clear();
        mInvitedMembers.addAll(members);
        notifyDataSetChanged();
    }

    public void removeInvitedMembers(List<Member> members) {
        // removeAll matches by Member id and drops every row of each given member, duplicates
        // included.
        mInvitedMembers.removeAll(members);
        notifyDataSetChanged();
    }

    /**
     * Members are equal by id, so this removes the member's row whichever object stands for them.
     */
    public void removeInvitedMember(Member member) {
        // remove(Object) drops only the first matching row, so a member added twice keeps one row.
        mInvitedMembers.remove(member);
        notifyDataSetChanged();
    }

    @Override
    public InvitedMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_call_invited_member_item, parent, false);
        return new InvitedMemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(InvitedMemberViewHolder holder, int position) {
        final Member member = mInvitedMembers.get(position);

        MessageDisplayUtils.loadAvatar(member.getAvatarUrl(), holder.avatarImage);
        holder.nameText.setText(member.getDisplayName());
        // The listener below is set even when the button is hidden, where it cannot be tapped.
        holder.cancelButton.setVisibility(mCanCancel ? View.VISIBLE : View.GONE);
        // The row stays until the server's missed event for this user removes it.
        InstrumentationCallbacks.setOnClickListenerCalled(holder.cancelButton, v ->
                mCancelInviteCallBack.cancelInvite(Collections.singletonList(member.getId())));
    }

    @Override
    public int getItemCount() {
        return mInvitedMembers.size();
    }

    public static class InvitedMemberViewHolder extends RecyclerView.ViewHolder {

        public final SimpleDraweeView avatarImage;
        public final TextView nameText;
        public final ImageView cancelButton;

        public InvitedMemberViewHolder(View view) {
            super(view);

            // Each id must exist in widget_call_invited_member_item, since binding uses every
            // field without a null check.
            avatarImage = ButterKnife.findById(view, R.id.invited_member_avatar);
            nameText = ButterKnife.findById(view, R.id.invited_member_name);
            cancelButton = ButterKnife.findById(view, R.id.invited_member_cancel);
        }
    }
}
