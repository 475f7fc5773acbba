/*
 * Holds one search response as two Gson-bound lists, the available services and the matching
 * results; toString prints each list, or null when that list is absent.
 */
package com.welsabex.android.autocomplete.grapesearch.api;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class GrapeSearchResponse {
    @Expose
    public ArrayList<GrapeSearchService> services;
    @Expose
    public ArrayList<GrapeSearchResult> results;

    @Override
    public String toString() {
        return "SmartCompleteResponse{" +
            "services=" + (services == null ? null : services.toString()) +
            ", results=" + (results == null ? null : results.toString()) +
            '}';
    }
}
