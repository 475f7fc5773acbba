/*
 * Wraps a channel update as an event. The nested object, parsed from JSON, carries the event time
 * as a string and the channel's new Channel model.
 */
package com.welsabex.android.mainactivity.events;

import com.welsabex.android.api.models.Channel;
import com.google.gson.annotations.Expose;

public class UpdatedChannelEvent {

    public final UpdatedChannelObject updatedChannelObject;

    public UpdatedChannelEvent(UpdatedChannelObject updatedChannelObject) {
        this.updatedChannelObject = updatedChannelObject;
    }

    public static class UpdatedChannelObject {
        @Expose
        public String time;
        @Expose
        public Channel channel;
    }
}
