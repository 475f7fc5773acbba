/*
 * Builds the body for "calls" / "alive" from optional channel_id, call_id and session_key entries.
 * It has the same shape as the hangup and reject bodies but a different action string.
 */
package com.welsabex.android.api.retrofit;

import java.util.HashMap;

public class CallKeepAliveBody extends LongPollingBody {

    private CallKeepAliveBody(Object... params) {
        super("calls", "alive", params);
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
         * build passes this Builder's own map rather than a new one, so setter calls made after
         * build change that same map object.
         */
        public CallKeepAliveBody build() {
            return new CallKeepAliveBody(paramsMap);
        }
    }
}
