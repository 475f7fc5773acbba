/*
 * Holds one page of member results read by Gson: a total count, the members, and a loosely typed
 * next_page cursor. The cursor stays a raw JsonElement so a missing, null or non-object value
 * still parses. getNextPageLimit and getNextPageAfter both go through getNextPageObject and return
 * null when no usable next page exists.
 */
package com.welsabex.android.channels.messages.models;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import javax.annotation.Nullable;

public class ListMemberResponse {
    @Expose
    @SerializedName("total")
    private int total;
    @Expose
    @SerializedName("results")
    private ArrayList<Member> results;
    @Expose
    @SerializedName("next_page")
    @Nullable
    private JsonElement nextPage;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public ArrayList<Member> getResults() {
        return results;
    }

    public void setResults(ArrayList<Member> results) {
        this.results = results;
    }

    /**
     * Returns Integer so that null can mean no next page or no limit key in it.
     */
    public Integer getNextPageLimit() {
        JsonObject nextPageJsonObject = getNextPageObject();

        if (nextPageJsonObject != null && nextPageJsonObject.get("limit") != null) {
            return nextPageJsonObject.get("limit").getAsInt();
        } else {
            return null;
        }
    }

    public String getNextPageAfter() {
        JsonObject nextPageJsonObject = getNextPageObject();

        if (nextPageJsonObject != null && nextPageJsonObject.get("after") != null) {
            return nextPageJsonObject.get("after").getAsString();
        } else {
            return null;
        }
    }

    /**
     * Absent or JSON null yields null quietly; any other non-object value, such as a string or
     * array, makes getAsJsonObject throw IllegalStateException, which is reported to Crashlytics
     * and also treated as no next page.
     */
    private JsonObject getNextPageObject() {
        JsonObject nextPageJsonObject;
        if (nextPage == null || nextPage.isJsonNull()) {
            nextPageJsonObject = null;
        } else {
            try {
                nextPageJsonObject = nextPage.getAsJsonObject();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                nextPageJsonObject = null;
            }
        }
        return nextPageJsonObject;
    }


    @Override
    public String toString() {
        return "ListMemberResponse{" +
                "total=" + total +
                ", results=" + results +
                ", nextPage=" + nextPage +
                '}';
    }
}
