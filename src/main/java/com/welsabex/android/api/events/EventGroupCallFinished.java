package com.welsabex.android.api.events;

import com.welsabex.android.api.models.Channel;
import com.welsabex.android.api.models.GrapeCall;

/**
 * Event indicating that a group call has ended.
 */
public class EventGroupCallFinished {

    public Channel channel;
    public GrapeCall grapeCall;

    /**
     * Constructor
     *
     * @param channel
     * @param call
     */
    public EventGroupCallFinished(Channel channel, GrapeCall call) {
        this.channel = channel;
        this.grapeCall = call;
    }
}
