/*
 * Gson model for user search results: the echoed query under "q", matching members under
 * "results", and a match count under "total".
 */
package com.welsabex.android.api.retrofit;

import com.welsabex.android.channels.messages.models.Member;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SearchUsersResponse {

    @SerializedName("q")
    @Expose
    private String query;

    @SerializedName("results")
    @Expose
    private ArrayList<Member> results;

    /**
     * This is a primitive int, so it reads 0 when "total" is absent. A missing "results" leaves
     * the list null.
     */
    @SerializedName("total")
    @Expose
    private int totalMatchesCount;

    public String getQuery() {
        return query;
    }

    public ArrayList<Member> getResults() {
        return results;
    }

    public int getTotalMatchesCount() {
        return totalMatchesCount;
    }
}
