/*
 * Builds the "channels"/"get_bulk_history" request that asks for the latest non-deleted message of
 * each given channel.
 */
package com.welsabex.android.api.retrofit;

import java.util.ArrayList;
import java.util.HashMap;

public class LoadLastMessageOfEachRoomUserIsMemberOf extends LongPollingBody {

    private LoadLastMessageOfEachRoomUserIsMemberOf(Object... args) {
        super("channels", "get_bulk_history", args);
    }

    public static class Builder {
        private final ArrayList<Integer> channelIds;
        private final HashMap<String, Object> paramsMap;

        public Builder(ArrayList<Integer> channelIds) {
            this.channelIds = channelIds;
            this.paramsMap = new HashMap<>();
            // These fixed options ask for one message per channel, excluding deleted ones. The
            // result map in the API expects this shape.
            this.paramsMap.put("limit", 1);
            this.paramsMap.put("include_deleted", false);
        }

        public LoadLastMessageOfEachRoomUserIsMemberOf build() {
            // Passing the array together with the map keeps it a single element, so args are [[1,
            // 2], {"limit": 1, "include_deleted": false}].
            return new LoadLastMessageOfEachRoomUserIsMemberOf(this.channelIds.toArray(), this.paramsMap);
        }

    }

}
