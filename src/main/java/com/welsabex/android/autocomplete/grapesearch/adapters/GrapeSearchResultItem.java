/*
 * Row models for the grape search results list: a Header with a title, an Entry wrapping one
 * search result plus a separator flag, and three empty marker classes that
 * GrapeSearchResultsAdapter tells apart with instanceof checks.
 */
package com.welsabex.android.autocomplete.grapesearch.adapters;

import com.welsabex.android.autocomplete.grapesearch.api.GrapeSearchResult;

public class GrapeSearchResultItem {

    public static class Header {

        public final String title;

        public Header(String title) {
            this.title = title;
        }

    }

    public static class Entry {

        public final GrapeSearchResult mGrapeSearchResult;
        public Boolean showSeparator;


        public Entry(GrapeSearchResult mGrapeSearchResult, Boolean showSeparator) {
            this.mGrapeSearchResult = mGrapeSearchResult;
            this.showSeparator = showSeparator;
        }

    }

    public static class AwaitingInputItem {

    }

    public static class NoResultsItem {

    }

    public static class LoadingItem {

    }

}
