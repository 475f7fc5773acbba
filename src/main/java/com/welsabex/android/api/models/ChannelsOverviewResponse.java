/*
 * Gson holder for a channel-list response: the JSON "channels" array maps to the channels field,
 * which getChannels returns directly.
 */
package com.welsabex.android.api.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ChannelsOverviewResponse {


    @Expose
    @SerializedName("channels")
    private ArrayList<Channel> channels;

    public ChannelsOverviewResponse(ArrayList<Channel> channels) {
        this.channels = channels;
    }

    public ArrayList<Channel> getChannels() {
        return channels;
    }
}
