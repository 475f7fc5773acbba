package com.welsabex.android.api.events;

import com.welsabex.android.api.models.Channel;

/**
 * Event indicating that a group call has begun.
 *
 */
public class EventGroupCallStarted {

    public Channel channel;

    /**
     * Constructor
     *
     * @param channel
     */
    public EventGroupCallStarted(Channel channel) {
        this.channel = channel;
    }
}
