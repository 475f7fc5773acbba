/*
 * Turns a channel-search response into the mention suggestion list. Results are split by type into
 * users and channels, and each is wrapped in a list item whose click handler inserts that mention
 * through the channel activity. Users always come before channels in the combined list, which is
 * returned wrapped in MentionsAutoCompleteLists.
 */
package com.welsabex.android.autocomplete.mentioning;

import android.text.Editable;

import androidx.recyclerview.widget.RecyclerView;

import com.welsabex.android.api.models.Channel;
import com.welsabex.android.api.models.SearchChannelsResponse;
import com.welsabex.android.api.models.User;
import com.welsabex.android.autocomplete.mentioning.adapters.MentioningUsersListItem;
import com.welsabex.android.autocomplete.mentioning.model.MentionsAutoCompleteLists;
import com.welsabex.android.channels.ChannelActivity;

import java.util.ArrayList;

public class MentionsAutoCompleteHelper {

    /**
     * Results that are neither User nor Channel are dropped, and order within each kind is kept;
     * for example, results [userA, channel1, userB] give [userA, userB, channel1].
     */
    public static MentionsAutoCompleteLists getMentionsAutoCompleteLists(ChannelActivity channelActivity, SearchChannelsResponse searchChannelsResponse, Editable editText, int cursorPosition, String searchTerm) {

        ArrayList<User> users = new ArrayList<>();
        ArrayList<Channel> channels = new ArrayList<>();

        for (final Object item : searchChannelsResponse.getResults()) {
            if (item instanceof User) {
                User user = (User) item;
                if (user != null) {
                    users.add(user);
                }
            } else if (item instanceof Channel) {
                Channel channel = (Channel) item;
                if (channel != null) {
                    channels.add(channel);
                }
            }
        }

        ArrayList<Object> usersPlusThisRoom = new ArrayList<>();
        usersPlusThisRoom.addAll(addUserMentionClickListener(channelActivity, editText, cursorPosition, searchTerm, users));
        usersPlusThisRoom.addAll(addRoomMentionClickListener(channelActivity, editText, cursorPosition, searchTerm, channels));

        return new MentionsAutoCompleteLists(usersPlusThisRoom);
    }

    /**
     * Each listener captures the editable, cursor position and search term as they were when the
     * list was built, so a click inserts the mention at that position with that term.
     */
    private static ArrayList<Object> addUserMentionClickListener(final ChannelActivity channelActivity, Editable editText, int cursorPosition, String searchTerm, ArrayList<User> users) {
        ArrayList<Object> userItems = new ArrayList<>();

        if (users.size() > 0) {
            for (final User user1 : users) {
                userItems.add(new MentioningUsersListItem.User(user1, (RecyclerView.ViewHolder viewHolder) -> channelActivity.addUserMention(editText, cursorPosition, searchTerm, user1)));
            }
        }

        return userItems;
    }

    /**
     * Mirrors the user case for channels and routes clicks to addRoomMention; an empty list yields
     * an empty result.
     */
    private static ArrayList<Object> addRoomMentionClickListener(final ChannelActivity channelActivity, Editable editText, int cursorPosition, String searchTerm, ArrayList<Channel> channels) {
        ArrayList<Object> channelItems = new ArrayList<>();

        if (channels.size() > 0) {
            for (final Channel channel1 : channels) {
                channelItems.add(new MentioningUsersListItem.Room(channel1, (RecyclerView.ViewHolder viewHolder) -> channelActivity.addRoomMention(editText, cursorPosition, searchTerm, channel1)));
            }
        }

        return channelItems;
    }

}
