/*
 * Builds the "channels"/"leave" request for a single channel.
 */
package com.welsabex.android.api.retrofit;

public class LeaveRoomBody extends LongPollingBody {
    private LeaveRoomBody(Object... args) {
        super("channels", "leave", args);
    }

    public static class Builder {
        private final int channelId;

        public Builder(int channelId) {
            this.channelId = channelId;
        }

        public LeaveRoomBody build() {
            // The int is boxed, giving args [channelId].
            return new LeaveRoomBody(channelId);
        }
    }
}
