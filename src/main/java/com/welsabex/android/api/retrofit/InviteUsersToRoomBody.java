/*
 * Builds the "channels"/"invite" request that adds users to a channel by username.
 */
package com.welsabex.android.api.retrofit;

import java.util.ArrayList;

public class InviteUsersToRoomBody extends LongPollingBody {
    private InviteUsersToRoomBody(Object... args) {
        super("channels", "invite", args);
    }

    public static class Builder {
        private final int channelId;
        private final Object[] userUsernames;

        public Builder(int channelId, ArrayList<String> usernames) {
            this.channelId = channelId;
            // toArray copies the names at construction, so later changes to the list are not sent;
            // a null list throws here.
            this.userUsernames = usernames.toArray();
        }

        public InviteUsersToRoomBody build() {
            // The array is one varargs element, so args nest as [channelId, ["alice", "bob"]].
            return new InviteUsersToRoomBody(channelId, userUsernames);
        }
    }

}
