/*
 * Builds the autocomplete search request, sent as "search"/"autocomplete" with five positional
 * arguments, through a builder or a preset factory.
 */
package com.welsabex.android.api.retrofit;

public class GrapeSearchBody extends LongPollingBody {

    private GrapeSearchBody(Object... args) {
        super("search", "autocomplete", args);
    }

    /**
     * Preset with an empty search term: 25 results, external entries included, showAll off.
     */
    public static GrapeSearchBody createGrapeSearchServicesBody(int organizationId) {
        return new GrapeSearchBody.Builder("", organizationId)
                .showAll(false)
                .numberOfResults(25)
                .includeExternal(true)
                .build();
    }

    public static class Builder {
        private final String searchTerm;
        private final int organizationId;
        private boolean showAll = false;
        /**
         * Default result count when numberOfResults is never called; the services preset overrides
         * it with 25.
         */
        private int numberOfResults = 15;
        private boolean includeExternal = false;

        public Builder(String searchTerm, int organizationId) {
            this.searchTerm = searchTerm;
            this.organizationId = organizationId;
        }

        public Builder showAll(boolean showAll) {
            this.showAll = showAll;
            return this;
        }

        public Builder numberOfResults(int numberOfResults) {
            this.numberOfResults = numberOfResults;
            return this;
        }

        public Builder includeExternal(boolean includeExternal) {
            this.includeExternal = includeExternal;
            return this;
        }

        public GrapeSearchBody build() {
            // The server reads args by position: [searchTerm, organizationId, showAll,
            // numberOfResults, includeExternal]. Reordering these silently changes their meaning.
            return new GrapeSearchBody(searchTerm, organizationId, showAll, numberOfResults, includeExternal);
        }
    }

}
