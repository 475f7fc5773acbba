/*
 * Builds the body for "channels" / "get_history": params is the channel id followed by a map of
 * optional filters.
 */
package com.welsabex.android.api.retrofit;

import java.util.HashMap;

public class GetHistoryBody extends LongPollingBody {

    private GetHistoryBody(Object... params) {
        super("channels", "get_history", params);
    }

    public static class Builder {

        private final HashMap<String, Object> paramsMap;
        /**
         * Kept outside the map because it is sent positionally ahead of it.
         */
        private final int channelId;

        public Builder(int channelId) {
            this.paramsMap = new HashMap<>();
            this.channelId = channelId;
        }

        public Builder includeDeleted(boolean includeDeleted) {
            paramsMap.put("include_deleted", includeDeleted);
            return this;
        }

        /**
         * A null argument is skipped, so it never clears a value set earlier:
         * timeFrom("t1").timeFrom(null) still sends "t1".
         */
        public Builder timeFrom(String timeFrom) {
            if (timeFrom != null) {
                paramsMap.put("time_from", timeFrom);
            }
            return this;
        }

        public Builder timeTo(String timeTo) {
            if (timeTo != null) {
                paramsMap.put("time_to", timeTo);
            }
            return this;
        }

        /**
         * Unlike the time setters, this has no guard, so any int is stored, including zero or a
         * negative value.
         */
        public Builder limit(int limit) {
            paramsMap.put("limit", limit);
            return this;
        }

        public GetHistoryBody build() {
            // params is [channelId, map], and the map is empty if no setter ran.
            return new GetHistoryBody(channelId, paramsMap);
        }
    }
}
