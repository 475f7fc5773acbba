/*
 * Builds the body for "calls" / "reject" from optional channel_id, call_id and session_key
 * entries, set through chainable Builder methods.
 */
package com.welsabex.android.api.retrofit;

import java.util.HashMap;

public class CallRejectBody extends LongPollingBody {

    private CallRejectBody(Object... params) {
        super("calls", "reject", params);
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
         * Each key appears only if its setter ran. For example, callId("a").callId("b") leaves
         * call_id as "b".
         */
        public CallRejectBody build() {
            return new CallRejectBody(paramsMap);
        }
    }
}
