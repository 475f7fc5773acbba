/*
 * Builds the "channels"/"join" request for a single channel.
 */
package com.welsabex.android.api.retrofit;

public class JoinRoomBody extends LongPollingBody {

    private JoinRoomBody(Object... args) {
        super("channels", "join", args);
    }


    public static class Builder {
        private final int channelId;

        public Builder(int channelId) {
            this.channelId = channelId;
        }

        public JoinRoomBody build() {
            // The int is boxed, giving args [channelId].
            return new JoinRoomBody(channelId);
        }
    }

}
