package com.welsabex.android.api.events;

import com.welsabex.android.channels.messages.models.ChannelMessage;

import java.util.ArrayList;

/**
 * Event indicating that a channel history was requested.
 *
 */
public class EventChannelHistory extends EventResponse<ArrayList<ChannelMessage>> {
}
