/*
 * Builds the "search"/"search_channels" request. It always sends four positional args, with
 * defaults filled in.
 */
package com.welsabex.android.api.retrofit;

import java.util.HashMap;

public class SearchChannelsBody extends LongPollingBody {
    public static final int DEFAULT_LIMIT = 25;

    public SearchChannelsBody(Object... args) {
        super("search", "search_channels", args);
    }

    public static class Builder {
        private final int organizationId;
        private final HashMap<String, Object> paramsMap = new HashMap<>();

        public Builder(int organizationId) {
            this.organizationId = organizationId;

            // Defaults apply until overridden: empty text, meaning no filter text, and limit 25.
            paramsMap.put("search_text", "");
            paramsMap.put("limit", DEFAULT_LIMIT);
        }

        public Builder searchText(String searchText) {
            paramsMap.put("search_text", searchText);

            return this;
        }

        public Builder limit(int limit) {
            paramsMap.put("limit", limit);

            return this;
        }

        /**
         * Optional. If it is never set, the fourth arg is null rather than missing.
         */
        public Builder currentChannel(int currentChannel) {
            paramsMap.put("current_channel", currentChannel);

            return this;
        }

        public SearchChannelsBody build() {
            // For example, Builder(7).searchText("dev").build() gives args [7, "dev", 25, null].
            return new SearchChannelsBody(
                organizationId,
                paramsMap.get("search_text"),
                paramsMap.get("limit"),
                paramsMap.get("current_channel"));
        }
    }
}
