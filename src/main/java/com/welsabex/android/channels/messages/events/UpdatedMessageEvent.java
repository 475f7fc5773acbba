/*
 * Immutable event carrying one ChannelMessage in a public final field to announce it was updated.
 */
package com.welsabex.android.channels.messages.events;

import com.welsabex.android.channels.messages.models.ChannelMessage;

public class UpdatedMessageEvent {
    public final ChannelMessage channelMessage;
    public UpdatedMessageEvent(ChannelMessage message) {
        channelMessage = message;
    }
}
