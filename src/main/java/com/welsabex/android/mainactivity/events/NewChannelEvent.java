/*
 * Wraps a newly created channel as an event. The nested object, parsed from JSON, holds the event
 * time string, the full Channel model and the id of the user given under "user".
 */
package com.welsabex.android.mainactivity.events;

import com.welsabex.android.api.models.Channel;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NewChannelEvent {

    public final NewChannelObject newChannelObject;

    public NewChannelEvent(NewChannelObject newChannelObject) {
        this.newChannelObject = newChannelObject;
    }

    public static class NewChannelObject {
        @Expose
        public String time;
        @Expose
        public Channel channel;
        @Expose
        @SerializedName("user")
        public int userId;
    }
}
