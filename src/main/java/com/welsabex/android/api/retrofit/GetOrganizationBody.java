/*
 * Builds the body for "organizations" / "get_organization": params is the organization id followed
 * by a map of optional return_users and return_channels flags.
 */
package com.welsabex.android.api.retrofit;

import java.util.HashMap;

public class GetOrganizationBody extends LongPollingBody {

    private GetOrganizationBody(Object... params) {
        super("organizations", "get_organization", params);
    }

    public static class Builder {

        private final HashMap<String, Object> paramsMap;
        private final int organizationId;

        public Builder(int organizationId) {
            this.paramsMap = new HashMap<>();
            this.organizationId = organizationId;
        }

        /**
         * If this is never called, the key is absent from the map rather than false.
         */
        public Builder returnUsers(boolean returnUsers) {
            paramsMap.put("return_users", returnUsers);
            return this;
        }

        public Builder returnChannels(boolean returnChannels) {
            paramsMap.put("return_channels", returnChannels);
            return this;
        }

        /**
         * Produces [organizationId, map]; for example, new Builder(3).returnUsers(true) gives [3,
         * {return_users=true}].
         */
        public GetOrganizationBody build() {
            return new GetOrganizationBody(organizationId, paramsMap);
        }
    }
}
