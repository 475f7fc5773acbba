/*
 * Server reply to joining several channels at once, split into the channel ids that were joined
 * and those that were not.
 */
package com.welsabex.android.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class JoinMultipleRoomsResponse {

    @Expose
    @SerializedName("not_joined")
    public ArrayList<Integer> notJoinedChannels;

    @Expose
    @SerializedName("joined")
    public ArrayList<Integer> joinedChannels;

}
