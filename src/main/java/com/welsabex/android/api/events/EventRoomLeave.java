package com.welsabex.android.api.events;

/**
 * Event indicating that a room leave was requested.
 */
public class EventRoomLeave extends EventResponse<Object> {
}
