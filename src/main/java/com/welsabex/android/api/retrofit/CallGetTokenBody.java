/*
 * Builds the body for "calls" / "get_token" from an optional channel_id.
 */
package com.welsabex.android.api.retrofit;

import java.util.HashMap;

public class CallGetTokenBody extends LongPollingBody {

    private CallGetTokenBody(Object... params) {
        super("calls", "get_token", params);
    }

    public static class Builder {

        private final HashMap<String, Object> paramsMap;

        public Builder() {
            this.paramsMap = new HashMap<>();
        }

        public Builder channelId(int channelId) {
            paramsMap.put("channel_id", channelId);
            return this;
        }

        /**
         * If channelId was never called, the map is empty and the body is built anyway, because
         * nothing here requires the key.
         */
        public CallGetTokenBody build() {
            return new CallGetTokenBody(paramsMap);
        }
    }
}
