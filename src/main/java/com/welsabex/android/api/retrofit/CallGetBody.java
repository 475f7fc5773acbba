/*
 * Builds the body for "calls" / "get", keyed by a single optional call_id.
 */
package com.welsabex.android.api.retrofit;

import java.util.HashMap;

public class CallGetBody extends LongPollingBody {

    private CallGetBody(Object... params) {
        super("calls", "get", params);
    }

    public static class Builder {

        private final HashMap<String, Object> paramsMap;

        public Builder() {
            this.paramsMap = new HashMap<>();
        }

        public Builder callId(String callId) {
            paramsMap.put("call_id", callId);
            return this;
        }

        /**
         * Without a callId call the map is empty, and that empty map is still passed as the one
         * varargs element.
         */
        public CallGetBody build() {
            return new CallGetBody(paramsMap);
        }
    }
}
