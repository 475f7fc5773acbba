package com.welsabex.android.api.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of one call as the server reports it: the channel it runs in, the ids of the users
 * taking part and its state ("finished" once it is over).
 */
public class GrapeCall {
    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("channel")
    private int channelId;

    /**
     * User ids of the call's members.
     */
    @Expose
    @SerializedName("members")
    private List<Integer> members;

    @Expose
    @SerializedName("state")
    private String state;

    /**
     * The most users the call may hold.
     */
    @Expose
    @SerializedName("max_members")
    private int maxCount;

    public String getId() {
        return id;
    }

    public int getChannelId() {
        return channelId;
    }

    public List<Integer> getMembers() {
        return members;
    }

    public String getState() {
        return state;
    }

    public int getMaxCount() {
        return maxCount;
    }
}
