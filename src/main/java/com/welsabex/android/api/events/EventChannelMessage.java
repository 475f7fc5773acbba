package com.welsabex.android.api.events;

import com.welsabex.android.channels.messages.models.ChannelMessage;

/**
 * Event indicating that a message was sent to a channel.
 *
 */

public class EventChannelMessage extends EventResponse<ChannelMessage> {

}
