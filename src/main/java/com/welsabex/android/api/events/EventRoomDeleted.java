package com.welsabex.android.api.events;

/**
 * Event indicating that a room was requested to be deleted.
 */
public class EventRoomDeleted extends EventResponse<Object> {
}
