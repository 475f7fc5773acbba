/*
 * Builds the body for "calls" / "search_users" with search_text, channel_id and limit, all set by
 * the Builder constructors.
 */
package com.welsabex.android.api.retrofit;

import java.util.HashMap;

public class CallSearchUserBody extends LongPollingBody {

    private CallSearchUserBody(Object... params) {
        super("calls", "search_users", params);
    }

    public static class Builder {

        private final HashMap<String, Object> paramsMap;

        /**
         * channelId is a boxed Integer, so null is accepted and stored as a null value under
         * channel_id rather than the key being left out.
         */
        public Builder(String searchText, int limit, Integer channelId) {
            this.paramsMap = new HashMap<>();
            paramsMap.put("search_text", searchText);
            paramsMap.put("channel_id", channelId);
            paramsMap.put("limit", limit);
        }

        /**
         * Defaults limit to 25: new Builder("ann", 7) yields search_text "ann", channel_id 7 and
         * limit 25.
         */
        public Builder(String searchText, Integer channelId) {
            this(searchText, 25, channelId);
        }

        public CallSearchUserBody build() {
            return new CallSearchUserBody(paramsMap);
        }
    }
}
