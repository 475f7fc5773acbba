package com.welsabex.android.api.events;

/**
 * Event indicating that a room was requested to be renamed.
 */
public class EventRoomRenamed extends EventResponse<Object> {
}
