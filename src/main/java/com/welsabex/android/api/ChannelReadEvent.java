/*
 * Carries one channel-read payload, whose nested object Gson fills from the JSON keys channel,
 * message, user and time.
 */
package com.welsabex.android.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChannelReadEvent {

    public final ChannelReadObject channelReadObject;

    public ChannelReadEvent(ChannelReadObject channelReadObject) {
        this.channelReadObject = channelReadObject;
    }

    public static class ChannelReadObject {

        @Expose
        @SerializedName("channel")
        public int channelId;

        @Expose
        @SerializedName("message")
        public String messageId;

        @Expose
        @SerializedName("user")
        public int userId;

        @Expose
        public String time;

    }
}
