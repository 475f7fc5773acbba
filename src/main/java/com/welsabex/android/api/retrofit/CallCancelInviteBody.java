/*
 * Builds the body for "calls" / "cancel_invitation": the Builder maps a list of user ids to
 * "users", alongside call_id, manual and session_key.
 */
package com.welsabex.android.api.retrofit;

import java.util.HashMap;
import java.util.List;

public class CallCancelInviteBody extends LongPollingBody {

    private CallCancelInviteBody(Object... params) {
        super("calls", "cancel_invitation", params);
    }

    public static class Builder {

        private final HashMap<String, Object> paramsMap;

        public Builder() {
            this.paramsMap = new HashMap<>();
        }

        /**
         * A null list is stored as a null value under "users", since HashMap accepts null values.
         */
        public Builder userIds(List<Integer> userIds) {
            paramsMap.put("users", userIds);
            return this;
        }

        public Builder callId(String callId) {
            paramsMap.put("call_id", callId);
            return this;
        }

        /**
         * Stored as a boxed Boolean. When this is never called, "manual" is left out of the map
         * rather than set to false.
         */
        public Builder manual(boolean manual) {
            paramsMap.put("manual", manual);
            return this;
        }

        public Builder sessionKey(String sessionKey) {
            paramsMap.put("session_key", sessionKey);
            return this;
        }

        /**
         * Like the other map-based bodies, the map becomes the one element of params.
         */
        public CallCancelInviteBody build() {
            return new CallCancelInviteBody(paramsMap);
        }
    }
}
