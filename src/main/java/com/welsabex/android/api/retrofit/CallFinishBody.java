/*
 * Builds the body for "calls" / "hangup" from the same three optional entries as the cancel body:
 * channel_id, call_id and session_key.
 */
package com.welsabex.android.api.retrofit;

import java.util.HashMap;

public class CallFinishBody extends LongPollingBody {

    private CallFinishBody(Object... params) {
        super("calls", "hangup", params);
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
         * The map travels as the only element of params. Calling the setters in any order gives
         * the same map, and a repeated setter keeps its last value.
         */
        public CallFinishBody build() {
            return new CallFinishBody(paramsMap);
        }
    }
}
