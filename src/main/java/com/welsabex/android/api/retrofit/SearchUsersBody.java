/*
 * Builds the "search"/"search_users" request. The number of args depends on whether a current
 * channel is given.
 */
package com.welsabex.android.api.retrofit;

public class SearchUsersBody extends LongPollingBody {
    private SearchUsersBody(Object... args) {
        super("search", "search_users", args);
    }

    public static class Builder {
        private final int organizationId;
        private final String searchText;
        private final int limit;
        private Integer currentChannel;

        public Builder(final int organizationId, String searchText) {
            // The shorter constructors delegate here with a limit of 25.
            this(organizationId, searchText, 25, null);
        }

        public Builder(final int organizationId, String searchText, Integer currentChannel) {
            this(organizationId, searchText, 25, currentChannel);
        }

        public Builder(final int organizationId, String searchText, int limit, Integer currentChannel) {
            this.organizationId = organizationId;
            this.searchText = searchText;
            this.limit = limit;
            this.currentChannel = currentChannel;
        }

        public SearchUsersBody build() {
            // Unlike SearchChannelsBody, a missing channel drops the fourth arg entirely. For
            // example, (7, "ann") gives [7, "ann", 25], while with channel 4 it gives [7, "ann",
            // 25, 4].
            if (currentChannel != null) {
                return new SearchUsersBody(organizationId, searchText, limit, currentChannel);
            }
            return new SearchUsersBody(organizationId, searchText, limit);
        }
    }
}
