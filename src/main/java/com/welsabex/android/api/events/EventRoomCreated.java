package com.welsabex.android.api.events;

import com.welsabex.android.api.models.Channel;

/**
 * Event indicating that a room was requested to be created.
 */
public class EventRoomCreated extends EventResponse<Channel> {
}
