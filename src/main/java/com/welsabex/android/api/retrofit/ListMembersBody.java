/*
 * Builds the "rooms"/"list_members" request: a room id plus an options object whose keys appear
 * only when their setter is called.
 */
package com.welsabex.android.api.retrofit;

import java.util.HashMap;

public class ListMembersBody extends LongPollingBody {
    public static final int DEFAULT_RESULTS_LIMIT = 25;

    private ListMembersBody(Object... args) {
        super("rooms", "list_members", args);
    }

    public static class Builder {
        private final int roomId;
        private final HashMap<String, Object> paramsMap = new HashMap<>();

        public Builder(int roomId) {
            this.roomId = roomId;
        }

        /**
         * A null limit falls back to 25. If limit() is never called, no "limit" key is sent at
         * all.
         */
        public Builder limit(Integer limit) {
            paramsMap.put("limit", limit != null ? limit : DEFAULT_RESULTS_LIMIT);
            return this;
        }

        public Builder after(String after) {
            // A null cursor leaves "after" out instead of sending null.
            if (after != null) {
                paramsMap.put("after", after);
            }
            return this;
        }

        public ListMembersBody build() {
            // Args are [roomId, {options}]. The builder's own map is passed along, so calling a
            // setter after build also changes that body.
            return new ListMembersBody(roomId, paramsMap);
        }
    }
}
