/*
 * An event that carries only the id of the channel whose last message changed.
 */
package com.welsabex.android.api;

public class LastMessageChangedEvent {

    public final int channelId;

    public LastMessageChangedEvent(int channelId) {
        this.channelId = channelId;
    }
}
