package com.welsabex.android.api.events;

/**
 * Event indicating that a room join was requested.
 */
public class EventRoomJoined extends EventResponse<Object> {
}
