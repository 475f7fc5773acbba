/*
 * Builds the "channels"/"join_multiple" request that joins several channels in one call.
 */
package com.welsabex.android.api.retrofit;

import java.util.List;

public class JoinMultipleRoomsBody extends LongPollingBody {
    private JoinMultipleRoomsBody(Object... args) {
        super("channels", "join_multiple", args);
    }

    public static class Builder {
        private final List<Integer> channelIds;

        public Builder(List<Integer> channelIds) {
            this.channelIds = channelIds;
        }

        public JoinMultipleRoomsBody build() {
            // The list is the only argument, so args serialize as a nested array, for example [[3,
            // 8]].
            return new JoinMultipleRoomsBody(channelIds);
        }
    }

}
