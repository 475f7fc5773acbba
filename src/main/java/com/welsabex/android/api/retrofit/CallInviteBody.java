/*
 * Builds the body for "calls" / "invite". Both entries come through the Builder constructor, so
 * neither can be left out.
 */
package com.welsabex.android.api.retrofit;

import java.util.ArrayList;
import java.util.HashMap;

public class CallInviteBody extends LongPollingBody {

    private CallInviteBody(Object... params) {
        super("calls", "invite", params);
    }

    public static class Builder {

        private final HashMap<String, Object> paramsMap;

        /**
         * The list goes under "users" and the id under "call_id". Either may be null, and HashMap
         * stores it as a null value.
         */
        public Builder(String callId, ArrayList<Integer> userId) {
            this.paramsMap = new HashMap<>();
            paramsMap.put("users", userId);
            paramsMap.put("call_id", callId);
        }

        public CallInviteBody build() {
            return new CallInviteBody(paramsMap);
        }
    }
}
