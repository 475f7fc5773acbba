/*
 * Has the same shape as the general overview body but targets "channels" / "get_pinned_overview"
 * and has no exclude_pinned option. The organization id comes first, then a map with limit and
 * older_then.
 */
package com.welsabex.android.api.retrofit;

import com.google.gson.JsonArray;

import java.util.HashMap;

public class GetPinnedOverviewBody extends LongPollingBody {

    private GetPinnedOverviewBody(Object... params) {
        super("channels", "get_pinned_overview", params);
    }

    public static class Builder {

        private final HashMap<String, Object> paramsMap;
        private final int organizationId;

        public Builder(int organizationId) {
            this.paramsMap = new HashMap<>();
            this.organizationId = organizationId;
        }

        public Builder maxChannels(int maxChannels) {
            paramsMap.put("limit", maxChannels);
            return this;
        }

        /**
         * Builds a fresh JsonArray of exactly [lastMessageTimeStamp, lastMessageId] on each call
         * and replaces any earlier "older_then" entry.
         */
        public Builder lastMessage(String lastMessageTimeStamp, String lastMessageId) {
            JsonArray old = new JsonArray();
            old.add(lastMessageTimeStamp);
            old.add(lastMessageId);
            paramsMap.put("older_then", old);
            return this;
        }

        public GetPinnedOverviewBody build() {
            return new GetPinnedOverviewBody(organizationId, paramsMap);
        }
    }
}
