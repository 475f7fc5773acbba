/*
 * Immutable event carrying a newly received ChannelMessage plus a flag telling listeners whether
 * it came from the server.
 */
package com.welsabex.android.channels.messages.events;

import com.welsabex.android.channels.messages.models.ChannelMessage;

/**
 * A new message is received
 */

public class NewMessageEvent {
    public final ChannelMessage message;
    public final boolean fromServer;
    public NewMessageEvent(ChannelMessage message, boolean fromServer){
        this.message = message;
        this.fromServer = fromServer;
    }
}
