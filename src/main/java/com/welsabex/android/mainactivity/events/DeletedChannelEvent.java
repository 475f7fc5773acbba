/*
 * Carries a channel deletion as an event. The nested object is filled from JSON, where the deleted
 * channel's id arrives under the key "channel" and the time stays a raw string.
 */
package com.welsabex.android.mainactivity.events;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeletedChannelEvent {

    public final DeletedChannelObject deletedChannelObject;

    public DeletedChannelEvent(DeletedChannelObject deletedChannelObject) {
        this.deletedChannelObject = deletedChannelObject;
    }

    public static class DeletedChannelObject {
        @Expose
        public String time;
        @Expose
        @SerializedName("channel")
        public int channelId;
    }
}
