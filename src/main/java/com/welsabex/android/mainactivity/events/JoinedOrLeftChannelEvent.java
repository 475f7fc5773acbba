/*
 * One event type covers both joining and leaving a channel. The mJoined flag tells which happened,
 * and the nested object, filled from JSON, gives the channel id, the user id and the channel's
 * full data.
 */
package com.welsabex.android.mainactivity.events;

import com.welsabex.android.api.models.Channel;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JoinedOrLeftChannelEvent {

    public final boolean mJoined;
    public final JoinedOrLeftChannelObject mJoinedOrLeftChannelObject;

    public JoinedOrLeftChannelEvent(boolean joined, JoinedOrLeftChannelObject joinedOrLeftChannelObject) {
        this.mJoined = joined;
        this.mJoinedOrLeftChannelObject = joinedOrLeftChannelObject;
    }

    public static class JoinedOrLeftChannelObject {
        @Expose
        public String time;
        @Expose
        @SerializedName("channel")
        public int channelId;
        @Expose
        @SerializedName("user")
        public int userId;
        /**
         * Full Channel model read from "channel_data"; Gson leaves it null when the payload lacks
         * that key.
         */
        @Expose
        @SerializedName("channel_data")
        public Channel channel;
    }
}
