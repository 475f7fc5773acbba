/*
 * Wraps a parsed channel pin change as one event object. The nested classes mirror the JSON
 * payload, and each Changed entry pairs a channel id with its pin value for one organization.
 */
package com.welsabex.android.mainactivity.events;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChannelPinUpdatedEvent {

    public final ChannelPinUpdatedObject channelPinUpdatedObject;

    public ChannelPinUpdatedEvent(ChannelPinUpdatedObject channelPinUpdatedObject) {
        this.channelPinUpdatedObject = channelPinUpdatedObject;
    }

    public static class ChannelPinUpdatedObject {
        @Expose
        public String time;
        @Expose
        @SerializedName("organization_id")
        public int organizationId;
        @Expose
        @SerializedName("changed")
        public Changed[] changed;

        public static class Changed {
            @Expose
            @SerializedName("channel_id")
            public int channelId;
            @Expose
            @SerializedName("pin")
            public Integer pin;
        }
    }
}
