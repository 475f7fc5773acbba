/*
 * Builds the body for the "calls" / "join" request: the Builder fills a map with channel_id and
 * call_id, and build passes that map to the superclass.
 */
package com.welsabex.android.api.retrofit;

import java.util.HashMap;

public class CallAnswerBody extends LongPollingBody {

    private CallAnswerBody(Object... params) {
        super("calls", "join", params);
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

        /**
         * The map is not an Object[], so Java wraps it as the single element of params. A key
         * whose setter was never called is absent, and calling a setter twice keeps the last
         * value.
         */
        public CallAnswerBody build() {
            return new CallAnswerBody(paramsMap);
        }
    }
}
