/*
 * Builds the body for "rooms" / "get_rooms": the organization id comes first, followed by a map of
 * optional membership, page, page_size and query entries.
 */
package com.welsabex.android.api.retrofit;

import java.util.HashMap;

public class GetRoomsBody extends LongPollingBody {

    private GetRoomsBody(Object... params) {
        super("rooms", "get_rooms", params);
    }

    public static class Builder {

        private final HashMap<String, Object> paramsMap;
        private final int organizationId;

        public Builder(int organizationId) {
            this.paramsMap = new HashMap<>();
            this.organizationId = organizationId;
        }

        public Builder membership(boolean membership) {
            paramsMap.put("membership", membership);
            return this;
        }

        /**
         * page and pageSize are stored as given with no range check, and the map keeps them under
         * separate keys.
         */
        public Builder page(int page) {
            paramsMap.put("page", page);
            return this;
        }

        public Builder pageSize(int pageSize) {
            paramsMap.put("page_size", pageSize);
            return this;
        }

        /**
         * A null query is stored as a null value, unlike the null-guarded time setters of the
         * history body.
         */
        public Builder query(String query) {
            paramsMap.put("query", query);
            return this;
        }

        public GetRoomsBody build() {
            return new GetRoomsBody(organizationId, paramsMap);
        }
    }
}
