/*
 * Builds the body for the "calls" / "call" request, whose only optional entry is channel_id.
 */
package com.welsabex.android.api.retrofit;

import java.util.HashMap;

public class CallCallingBody extends LongPollingBody {

    private CallCallingBody(Object... params) {
        super("calls", "call", params);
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
         * If channelId was never called, an empty map is passed; the int is stored boxed as an
         * Integer.
         */
        public CallCallingBody build() {
            return new CallCallingBody(paramsMap);
        }
    }
}
