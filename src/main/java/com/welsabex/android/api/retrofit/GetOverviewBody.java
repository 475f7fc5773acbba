/*
 * Builds the body for "channels" / "get_overview": params is the organization id followed by a map
 * of options, including a paging marker built as a Gson JsonArray.
 */
package com.welsabex.android.api.retrofit;

import com.google.gson.JsonArray;

import java.util.HashMap;

public class GetOverviewBody extends LongPollingBody {

    private GetOverviewBody(Object... params) {
        super("channels", "get_overview", params);
    }

    public static class Builder {

        private final HashMap<String, Object> paramsMap;
        private final int organizationId;

        public Builder(int organizationId) {
            this.paramsMap = new HashMap<>();
            this.organizationId = organizationId;
        }

        public Builder excludePinned(boolean excludePinned) {
            paramsMap.put("exclude_pinned", excludePinned);
            return this;
        }

        /**
         * The value is stored under the key "limit".
         */
        public Builder maxChannels(int maxChannels) {
            paramsMap.put("limit", maxChannels);
            return this;
        }

        /**
         * Stores a two-element JsonArray [timestamp, id] under "older_then", keeping the two
         * arguments in that order. A second call replaces the first marker.
         */
        public Builder lastMessage(String lastMessageTimeStamp, String lastMessageId) {
            JsonArray old = new JsonArray();
            old.add(lastMessageTimeStamp);
            old.add(lastMessageId);
            paramsMap.put("older_then", old);
            return this;
        }

        /**
         * Gives [organizationId, map]; with no setters called, the map is empty.
         */
        public GetOverviewBody build() {
            return new GetOverviewBody(organizationId, paramsMap);
        }
    }
}
