/*
 * Builds the body for "users" / "get_user" from two positional ints.
 */
package com.welsabex.android.api.retrofit;

public class GetUserBody extends LongPollingBody {

    private GetUserBody(Object... params) {
        super("users", "get_user", params);
    }

    public static class Builder {

        private final int organizationId;
        private final int userId;

        public Builder(int organizationId, int userId) {
            this.organizationId = organizationId;
            this.userId = userId;
        }

        /**
         * params is [organizationId, userId]; because both are int, swapping them still compiles.
         */
        public GetUserBody build() {
            return new GetUserBody(organizationId, userId);
        }
    }
}
