/*
 * Builds the body for "search" / "search_channels" from four positional values: organization id,
 * search term, result count and current channel.
 */
package com.welsabex.android.api.retrofit;

public class GrapeMentionsBody extends LongPollingBody {

    private GrapeMentionsBody(Object... params) {
        super("search", "search_channels", params);
    }

    /**
     * Shortcut that builds with an empty search term and the Builder defaults.
     */
    public static GrapeMentionsBody createGrapeMentionsBody(int organizationId){
        return new Builder("", organizationId).build();
    }

    public static class Builder {

        private final String searchTerm;
        private final int organizationId;
        /**
         * Defaults to 25 when numberOfResults is not called.
         */
        private int numberOfResults = 25;
        /**
         * Stays 0, the int default, unless currentChannel is called.
         */
        private int currentChannel;

        public Builder(String searchTerm, int organizationId) {
            this.searchTerm = searchTerm;
            this.organizationId = organizationId;
        }

        public Builder numberOfResults(int numberOfResults) {
            this.numberOfResults = numberOfResults;
            return this;
        }

        public Builder currentChannel(int channelId) {
            this.currentChannel = channelId;
            return this;
        }

        public GrapeMentionsBody build() {
            // Order is [organizationId, searchTerm, numberOfResults, currentChannel]; for example,
            // new Builder("dev", 4).build() gives [4, "dev", 25, 0].
            return new GrapeMentionsBody(organizationId, searchTerm, numberOfResults, currentChannel);
        }
    }
}
