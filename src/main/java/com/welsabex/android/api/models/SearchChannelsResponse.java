package com.welsabex.android.api.models;

import java.util.ArrayList;

/**
 * Result of a search over rooms and users. SearchChannelsResponseDeserializer fills it, keeping
 * the server's order, so results holds Channel and User objects mixed in one list.
 */
public class SearchChannelsResponse {

    private String query;
    /**
     * Channel and User objects; null when the server sent no results.
     */
    private ArrayList<Object> results;
    /**
     * Count of all matches, which can exceed the size of results.
     */
    private int totalMatchesCount;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public ArrayList<Object> getResults() {
        return results;
    }

    public void setResults(ArrayList<Object> results) {
        this.results = results;
    }

    public int getTotalMatchesCount() {
        return totalMatchesCount;
    }

    public void setTotalMatchesCount(int totalMatchesCount) {
        this.totalMatchesCount = totalMatchesCount;
    }
}
