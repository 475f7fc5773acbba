/*
 * Builds the body for "calls" / "cancel" from up to three map entries (channel_id, call_id and
 * session_key), each set by its own chainable Builder method.
 */
package com.welsabex.android.api.retrofit;

import java.util.HashMap;

public class CallCancelBody extends LongPollingBody {

    private CallCancelBody(Object... params) {
        super("calls", "cancel", params);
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

        public Builder callId(String callId) {
            paramsMap.put("call_id", callId);
            return this;
        }

        public Builder sessionKey(String sessionKey) {
            paramsMap.put("session_key", sessionKey);
            return this;
        }

        /**
         * Passes the map as the single varargs element. Nothing here checks that any of the three
         * keys was set, so a partial map is passed as is.
         */
        public CallCancelBody build() {
            return new CallCancelBody(paramsMap);
        }
    }
}
