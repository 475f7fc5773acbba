/*
 * Carries one typing-indicator payload read by Gson from JSON: a user, a channel, the typing flag,
 * a time and optional user details.
 */
package com.welsabex.android.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import javax.annotation.Nullable;

public class ChannelTypingEvent {

    public final ChannelTypingObject channelTypingObject;

    public ChannelTypingEvent(ChannelTypingObject channelTypingObject) {
        this.channelTypingObject = channelTypingObject;
    }

    public static class ChannelTypingObject {

        @Expose
        @SerializedName("channel")
        public int channelId;

        @Expose
        @SerializedName("user")
        public int userId;

        /**
         * May be null, so readers must check it before they use the name or the avatar.
         */
        @Expose
        @SerializedName("user_data")
        @Nullable
        public UserData userData;

        @Expose
        public String time;

        @Expose
        public boolean typing;

    }
}
