/*
 * Builds the body for "calls" / "get_calls", where the Builder constructor requires
 * organization_id instead of taking it through a setter.
 */
package com.welsabex.android.api.retrofit;

import java.util.HashMap;

public class CallGetCallsBody extends LongPollingBody {

    private CallGetCallsBody(Object... params) {
        super("calls", "get_calls", params);
    }

    public static class Builder {

        private final HashMap<String, Object> paramsMap;

        /**
         * Putting the id here means every built body carries organization_id.
         */
        public Builder(int organizationId) {
            this.paramsMap = new HashMap<>();
            paramsMap.put("organization_id", organizationId);
        }

        public CallGetCallsBody build() {
            return new CallGetCallsBody(paramsMap);
        }
    }
}
